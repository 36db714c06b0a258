/*
 * A Retrofit interface for older steps summed by day, complementing the per-block history of
 * RestStepsBlock. days is a primitive int, so it is always sent.
 */
package com.solrodor.model.rest;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestStepsConsolidation {

    /**
     * Daily sums (day start in time zone {@code tz}) of the days before the last {@code days} days,
     * whose blocks RestStepsBlock.get(days, ...) hands out one by one.
     */
    @GET("/steps_consolidations")
    void get(@Query("days") int days, @Query("tz") String tz, Callback<StepsConsolidationList> callback);

    /**
     * One day's sum. The date is read by RestModel's date adapter, so a date-only value means
     * midnight UTC, and count is null when the answer leaves it out.
     */
    class StepsConsolidation {
        private Date date;
        private Integer count;

        public Date getDate() {
            return date;
        }

        public Integer getCount() {
            return count;
        }
    }

    class StepsConsolidationList {
        private List<StepsConsolidation> stepsConsolidations;

        public List<StepsConsolidation> getStepsConsolidations() {
            return stepsConsolidations;
        }
    }
}
