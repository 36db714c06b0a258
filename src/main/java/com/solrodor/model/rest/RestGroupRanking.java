/*
 * A Retrofit interface that fetches an event's group rankings by event name.
 */
package com.solrodor.model.rest;

import com.solrodor.model.GroupRanking;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestGroupRanking {

    @GET("/group_rankings")
    void queryForEvent(@Query("event") String eventName, Callback<GroupRankingsList> callback);

    /**
     * Gson fills the list from the answer's "groupRankings" key, and the getter returns null when
     * that key is missing.
     */
    class GroupRankingsList {
        private List<GroupRanking> groupRankings;

        public List<GroupRanking> getGroupRankings() {
            return groupRankings;
        }
    }
}
