package com.cyvolio.common.httpclient;

import java.util.Map;

/**
 * An HTTP client that posts a form and hands the answer to a handler.
 */
public abstract class BaseHttpClient {

    /**
     * The callbacks of one post: onSuccess gets the status code and the raw reply body.
     */
    public interface ResponseHandler {
        void onSuccess(int statusCode, byte[] body);

        void onFailure(Throwable error);
    }

    public abstract void post(String url, Map<String, String> form, ResponseHandler handler);
}
