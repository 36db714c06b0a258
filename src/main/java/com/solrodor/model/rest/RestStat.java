/*
 * A Retrofit interface for an event's statistics by event name; the answer's "stat" object arrives
 * through StatsList, which holds a single Stat.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Stat;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestStat {

    @GET("/stats")
    void get(@Query("event") String eventName, Callback<StatsList> callback);

    class StatsList {
        private Stat stat;

        public Stat getStat() {
            return stat;
        }
    }
}
