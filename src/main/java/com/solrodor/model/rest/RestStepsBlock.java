/*
 * A Retrofit interface for the user's step blocks: it sends one, fetches recent ones, or fetches
 * those whose count differs from the app's. Retrofit leaves a null query value out of the URL, so
 * get with a null days sends only tz.
 */
package com.solrodor.model.rest;

import com.solrodor.model.StepsBlock;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface RestStepsBlock {

    /**
     * In both directions the block sits in a {"stepsBlock": ...} envelope, and the answer's block
     * is read back from the same envelope.
     */
    @POST("/steps_blocks")
    void create(@Body Wrapper stepsBlock, Callback<Wrapper> callback);

    /**
     * The blocks of the last {@code days} days in time zone {@code tz}; all blocks when days is null.
     */
    @GET("/steps_blocks")
    void get(@Query("days") Integer days, @Query("tz") String tz, Callback<StepsBlockList> callback);

    /**
     * The blocks from {@code from} on, unless their step count equals {@code reference}, the count the app holds.
     */
    @GET("/steps_blocks/missing")
    void getMissing(@Query("from") Date from, @Query("reference") int reference, @Query("tz") String tz,
                    Callback<StepsBlockList> callback);

    class Wrapper {
        private StepsBlock stepsBlock;

        public Wrapper(StepsBlock stepsBlock) {
            this.stepsBlock = stepsBlock;
        }

        public StepsBlock getStepsBlock() {
            return stepsBlock;
        }
    }

    /**
     * The list is null when the answer has no "stepsBlocks" key.
     */
    class StepsBlockList {
        private List<StepsBlock> stepsBlocks;

        public List<StepsBlock> getStepsBlocks() {
            return stepsBlocks;
        }
    }
}
