/*
 * A request body that Gson sends as a JSON object with the single key "code".
 */
package com.solrodor.model.rest;

public class AnalyzeQRRequest {
    private String code;

    public AnalyzeQRRequest(String code) {
        this.code = code;
    }
}
