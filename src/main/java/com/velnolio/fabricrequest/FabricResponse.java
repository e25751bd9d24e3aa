package com.velnolio.fabricrequest;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Immutable response of a request. Any HTTP status, errors included,
 * comes back as a response; only transport errors fail a request.
 *
 * @param statusCode the HTTP status code
 * @param body       the whole body as received
 * @param headers    the response headers as the server sent them
 * @param uri        the final URI, after redirects
 * @param duration   the time from the start of {@code execute()}
 */
public record FabricResponse(int statusCode, byte[] body, Map<String, List<String>> headers, URI uri,
        Duration duration) {
}
