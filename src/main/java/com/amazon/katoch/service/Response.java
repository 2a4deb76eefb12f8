/*
 * Immutable result of one HTTP exchange, assembled through the nested Builder. As filled by
 * HttpRequestClient, a success sets body or parts and any other status sets errorBody. The status
 * helpers delegate to HttpStatus, except isNotModified, which compares against 304.
 */
package com.amazon.katoch.service;

import com.amazon.katoch.helper.HttpStatus;

import java.net.HttpURLConnection;

import java.util.ArrayList;
import java.util.List;

public final class Response {
    private final int statusCode;
    private final String body;
    private final List<String> parts;
    private final String errorBody;
    private final int retryAfter;

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }

    public List<String> getParts() {
        return this.parts;
    }

    public String getErrorBody() {
        return this.errorBody;
    }

    public int getRetryAfter() {
        return this.retryAfter;
    }

    private Response(int statusCode, String body, List<String> parts, String errorBody, int retryAfter) {
        this.statusCode = statusCode;
        this.body = body;
        this.parts = parts;
        this.errorBody = errorBody;
        this.retryAfter = retryAfter;
    }

    /**
     * Delegates to the retryable-status check, not to the negation of isSuccessful.
     */
    public boolean isError() {
        return HttpStatus.isRetryableStatus(this.statusCode);
    }

    public boolean isSuccessful() {
        return HttpStatus.isSuccessStatus(this.statusCode);
    }

    public boolean isNotModified() {
        return HttpURLConnection.HTTP_NOT_MODIFIED == this.statusCode;
    }

    /**
     * Never null here, because Builder starts parts as an empty list; a non-multipart reply gives
     * 0.
     */
    public int partCount() {
        return this.parts.size();
    }

    public static class Builder {
        private final int statusCode;
        private String body;
        private String errorBody;
        /**
         * The list is handed to Response as is, so parts added to the same builder after build
         * also appear in that Response.
         */
        private List<String> parts = new ArrayList<>();
        /**
         * Stays 0 unless set; HttpRequestClient always sets it from the Retry-After header.
         */
        private int retryAfter;

        Builder(int statusCode) {
            this.statusCode = statusCode;
        }

        Builder setBody(String body) {
            this.body = body;
            return this;
        }

        Builder setErrorBody(String errorBody) {
            this.errorBody = errorBody;
            return this;
        }

        Builder addPart(String partBody) {
            this.parts.add(partBody);
            return this;
        }

        public Builder setRetryAfter(int retryAfter) {
            this.retryAfter = retryAfter;
            return this;
        }

        public Response build() {
            return new Response(this.statusCode, this.body, this.parts, this.errorBody, this.retryAfter);
        }
    }
}
