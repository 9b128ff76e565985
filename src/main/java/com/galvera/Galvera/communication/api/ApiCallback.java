/*
 * Exactly one of the two methods is called for each request.
 */
package com.galvera.Galvera.communication.api;

/**
 * Answer of an {@link ApiClient} request, delivered on the main thread.
 */
public interface ApiCallback {
    void onSuccess(String response);

    void onFailure(Exception error);
}
