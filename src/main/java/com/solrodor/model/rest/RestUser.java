/*
 * A Retrofit interface for the user's account: sign-up and profile updates send the User as JSON,
 * while login and the password reset send form fields.
 */
package com.solrodor.model.rest;

import com.solrodor.model.User;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface RestUser {

    /**
     * Gson writes every non-null field of User, so password, passwordConfirmation and
     * activationCode are sent when set, though never stored.
     */
    @POST("/users")
    void create(@Body Wrapper user, Callback<Wrapper> callback);

    @PUT("/users/{id}")
    void update(@Path("id") String id, @Body Wrapper user, Callback<Wrapper> callback);

    @FormUrlEncoded
    @POST("/users/login")
    void login(@Field("email") String email, @Field("password") String password, Callback<Wrapper> callback);

    /**
     * The answer is handed over as the raw Response, and no body is parsed.
     */
    @FormUrlEncoded
    @POST("/users/password/token")
    void requestResetToken(@Field("email") String email, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/users/password/reset")
    void resetPassword(@Field("token") String token, @Field("password") String password,
                       @Field("passwordConfirmation") String passwordConfirmation, Callback<Response> callback);

    /**
     * Gson writes and reads it as {"user": {...}}.
     */
    class Wrapper {
        private User user;

        public Wrapper(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
