/*
 * A Retrofit interface that fetches one event's theme by the event's id, placed in the URL path.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Theme;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface RestTheme {

    @GET("/events/{eventId}/theme")
    void get(@Path("eventId") int eventId, Callback<Theme> callback);
}
