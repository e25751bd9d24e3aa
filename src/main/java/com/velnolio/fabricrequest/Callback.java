package com.velnolio.fabricrequest;

/**
 * Callback for asynchronous requests.
 * Invoked off the client/server thread.
 */
public interface Callback {

    /** Called with a completed response (any HTTP status, including errors). */
    void onSuccess(FabricResponse response);

    /** Called when the request failed (connection, DNS, timeout, security, ...). */
    void onFailure(Throwable throwable);
}
