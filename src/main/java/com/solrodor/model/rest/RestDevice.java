/*
 * A Retrofit interface that creates, updates and deletes the user's device on the backend. The
 * device travels in a one-key JSON envelope in both directions, and delete's answer is the raw
 * Response with no body parsed.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Device;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface RestDevice {

    @POST("/devices")
    void create(@Body Wrapper device, Callback<Wrapper> callback);

    @PUT("/devices/{id}")
    void update(@Path("id") String id, @Body Wrapper device, Callback<Wrapper> callback);

    /**
     * Id "0" deletes whatever device the user has on the server.
     */
    @DELETE("/devices/{id}")
    void delete(@Path("id") String id, Callback<Response> callback);

    /**
     * Gson writes and reads it as {"device": {...}}.
     */
    class Wrapper {
        private Device device;

        public Wrapper(Device device) {
            this.device = device;
        }

        public Device getDevice() {
            return device;
        }
    }
}
