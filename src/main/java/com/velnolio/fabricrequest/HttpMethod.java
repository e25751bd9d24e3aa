package com.velnolio.fabricrequest;

/**
 * Supported HTTP methods for the request builder.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS;

    /** @return true if this method is allowed to have a request body. */
    public boolean allowsBody() {
        // GET and HEAD return false, and the builder sends neither of them with a body.
        return this == POST || this == PUT || this == PATCH || this == OPTIONS
                || this == DELETE;
    }
}
