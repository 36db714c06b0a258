/*
 * A Retrofit interface for the current user's personal statistics; the request names no user
 * itself, so only RestModel's headers identify one.
 */
package com.solrodor.model.rest;

import com.solrodor.model.PersonalStat;

import retrofit.Callback;
import retrofit.http.GET;

public interface RestPersonalStat {

    @GET("/personal_stats")
    void get(Callback<PersonalStats> callback);

    class PersonalStats {
        private PersonalStat personalStats;

        public PersonalStat getPersonalStats() {
            return personalStats;
        }
    }
}
