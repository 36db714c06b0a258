/*
 * A Retrofit interface for an event's rankings by event name. Gson unpacks the list from the
 * answer's "rankings" key, and the getter returns null when that key is missing.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Ranking;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestRanking {

    @GET("/rankings")
    void queryForEvent(@Query("event") String eventName, Callback<RankingsList> callback);

    class RankingsList {
        private List<Ranking> rankings;

        public List<Ranking> getRankings() {
            return rankings;
        }
    }
}
