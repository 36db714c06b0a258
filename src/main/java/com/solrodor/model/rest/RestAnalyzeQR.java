/*
 * A Retrofit interface that posts a ticket code to the backend and hands the answer, parsed as a
 * PersonalRanking, to the callback on the main thread.
 */
package com.solrodor.model.rest;

import com.solrodor.model.PersonalRanking;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface RestAnalyzeQR {

    @POST("/analyze_qr")
    void performRequest(@Body AnalyzeQRRequest request, Callback<PersonalRanking> callback);
}
