/*
 * A Retrofit interface that sends many step blocks in one request.
 */
package com.solrodor.model.rest;

import com.solrodor.model.StepsBlock;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestStepsBlockBatch {

    /**
     * The answer lists the stored blocks, with their ids, in the order of the request.
     */
    @POST("/steps_blocks/batch")
    void create(@Body Wrapper batch, Callback<ResponseWrapper> callback);

    class Wrapper {
        private List<StepsBlock> stepsBlocks;

        public Wrapper(List<StepsBlock> stepsBlocks) {
            this.stepsBlocks = stepsBlocks;
        }
    }

    /**
     * The answer's list is read from the key "stepsBlockCollections", not from the request's
     * "stepsBlocks"; it is null when that key is missing.
     */
    class ResponseWrapper {
        private List<StepsBlock> stepsBlockCollections;

        public List<StepsBlock> getStepsBlockCollections() {
            return stepsBlockCollections;
        }
    }
}
