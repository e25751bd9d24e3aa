/*
 * Sends requests through execute(), enqueue() and executeSync() against the local echo server, and
 * checks that methods, headers, query, body and content type arrive as built. Every HTTP status
 * comes back as a response. A failure reaches the caller as the underlying cause for enqueue() and
 * inside a CompletionException for execute(). executeSync() throws a FabricRequestException that
 * wraps the cause. Config changes made here last only for the current test, because the base class
 * reloads the defaults before each test.
 */
package com.velnolio.fabricrequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Sending a request in each of its three ways, and composing it. */
class RequestBuilderTest extends ModTestBase {

    private static String text(FabricResponse response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** @return what the callback got: the response, or the cause of the failure */
    private static Object enqueue(RequestBuilder request) throws Exception {
        // Both callbacks complete one future, so the caller gets either the response or the
        // throwable. It does not need to know which callback ran.
        CompletableFuture<Object> result = new CompletableFuture<>();
        request.enqueue(new Callback() {
            @Override
            public void onSuccess(FabricResponse response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                result.complete(throwable);
            }
        });
        // The bounded wait fails the test with a TimeoutException instead of hanging if neither
        // callback fires.
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    void executeGivesTheResponseForAnyStatus() {
        FabricResponse response = FabricRequest.post(url("/echo")).body("hi").execute().join();
        assertEquals(200, response.statusCode());
        assertEquals("hi", text(response));
        assertEquals("POST", header(response, "Echo-Method"));
        assertEquals(URI.create(url("/echo")), response.uri());
        // Duration is measured from the start of execute(), so even a local round trip is above
        // zero.
        assertTrue(response.duration().toNanos() > 0);

        // A 404 completes normally and does not fail the future.
        assertEquals(404, FabricRequest.get(url("/missing")).execute().join().statusCode());
    }

    @Test
    void eachHelperSendsItsMethod() {
        Map<String, Function<String, RequestBuilder>> helpers = Map.of("GET", FabricRequest::get,
                "POST", FabricRequest::post, "PUT", FabricRequest::put, "DELETE", FabricRequest::delete,
                "PATCH", FabricRequest::patch, "HEAD", FabricRequest::head);
        helpers.forEach((method, helper) ->
                assertEquals(method, header(helper.apply(url("/echo")).execute().join(), "Echo-Method")));
        // OPTIONS has no helper of its own, so it is set through newRequest().method().
        assertEquals("OPTIONS", header(FabricRequest.newRequest().method(HttpMethod.OPTIONS).url(url("/echo"))
                .execute().join(), "Echo-Method"));
    }

    @Test
    void enqueueHandsOnTheResponseOrTheOriginalCause() throws Exception {
        assertEquals(200, ((FabricResponse) enqueue(FabricRequest.get(url("/echo")))).statusCode());

        // Blocking the server's host refuses the request with a FabricRequestException. The list
        // is cleared afterwards so that the next request reaches the closed port and fails with
        // the raw ConnectException.
        FabricRequest.config().blocklist.add("127.0.0.1");
        assertInstanceOf(FabricRequestException.class, enqueue(FabricRequest.get(url("/echo"))));
        FabricRequest.config().blocklist.clear();
        assertInstanceOf(ConnectException.class, enqueue(FabricRequest.get(closedPortUrl())));
    }

    @Test
    void executeSyncReturnsTheResponseOrThrows() throws Exception {
        assertEquals(200, FabricRequest.get(url("/echo")).executeSync().statusCode());
        String log = logOf(() -> {
            // A thread with this name counts as the game thread, and the warning goes to stderr,
            // which logOf captures.
            Thread gameThread = new Thread(() -> FabricRequest.get(url("/echo")).executeSync(), "Server thread");
            gameThread.start();
            try {
                gameThread.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(log.contains("executeSync() on 'Server thread' blocks the game!"), log);

        String closed = closedPortUrl();
        FabricRequestException e = assertThrows(FabricRequestException.class,
                () -> FabricRequest.get(closed).executeSync());
        // executeSync() rethrows the transport failure as the cause of a FabricRequestException.
        assertInstanceOf(ConnectException.class, e.getCause());
    }

    @Test
    void composedRequestArrivesAsBuilt() {
        FabricResponse response = FabricRequest.put(url("/echo?a=1"))
                .header("X-One", "1")
                .headers(Map.of("X-Two", "2"))
                .query("q", "a b&c")
                .query("empty", null)
                .userAgent("Custom/2")
                .bodyJson(Map.of("k", "v"))
                .execute().join();
        // The query already in the URL is kept, and new pairs are appended form-encoded, with a
        // space as "+" and "&" as "%26". A null value becomes an empty value, as in "empty=".
        assertEquals("a=1&q=a+b%26c&empty=", header(response, "Echo-Query"));
        // The JDK server normalizes request header names to an upper first letter and lower case
        // for the rest, so X-One is echoed as Echo-X-one.
        assertEquals("1", header(response, "Echo-X-one"));
        assertEquals("2", header(response, "Echo-X-two"));
        assertEquals("Custom/2", header(response, "Echo-User-agent"));
        assertEquals("application/json; charset=utf-8", header(response, "Echo-Content-type"));
        assertEquals("{\"k\":\"v\"}", text(response));

        // With no per-request user agent, the one from the live config is sent.
        FabricRequest.config().userAgent = "Configured/1";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "x y");
        form.put("b", null);
        response = FabricRequest.post(url("/echo")).bodyForm(form).execute().join();
        assertEquals("Configured/1", header(response, "Echo-User-agent"));
        assertEquals("application/x-www-form-urlencoded", header(response, "Echo-Content-type"));
        // Pairs are encoded in the map's insertion order, and a null value is sent as an empty
        // value.
        assertEquals("a=x+y&b=", text(response));

        // A content type set explicitly before bodyJson() is kept instead of the JSON default.
        response = FabricRequest.post(url("/echo")).contentType("text/plain").bodyJson(1).execute().join();
        assertEquals("text/plain", header(response, "Echo-Content-type"));
    }

    @Test
    void bodiesFollowTheMethod() {
        // The bytes include 0 and 255 so that any text decoding of the body would show up.
        byte[] bytes = {0, 1, 2, (byte) 255};
        assertArrayEquals(bytes, FabricRequest.patch(url("/echo")).body(bytes).execute().join().body());
        // A GET sends no body even when one is set, while a DELETE carries its body.
        assertEquals("", text(FabricRequest.get(url("/echo")).body("dropped").execute().join()));
        assertEquals("carried", text(FabricRequest.delete(url("/echo")).body("carried").execute().join()));
    }

    @Test
    void perRequestTimeoutFailsASlowAnswer() {
        // The 200 ms limit runs out long before /slow answers after one second.
        assertInstanceOf(HttpTimeoutException.class,
                failure(FabricRequest.get(url("/slow")).timeout(Duration.ofMillis(200))));
    }
}
