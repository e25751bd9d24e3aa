/*
 * Checks the guards that run before any request is sent: the master switch, the URL scheme, the
 * host allowlist and blocklist, private networks, request logging and redirects. Each refusal
 * fails the future, and its message is compared word for word. Config changes last only for one
 * test, because the base class reloads the defaults before each test.
 */
package com.velnolio.fabricrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The guards on every outgoing request. */
class RequestGuardTest extends ModTestBase {

    /**
     * Gives the message of the cause that the failed future carries.
     */
    private static String refusal(RequestBuilder request) {
        return failure(request).getMessage();
    }

    @Test
    void masterSwitchRefusesEveryRequest() {
        FabricRequest.config().enabled = false;
        assertEquals("FabricRequest is disabled in config.", refusal(FabricRequest.get(url("/echo"))));
    }

    @Test
    void onlyHttpUrlsAreSent() {
        assertEquals("Only http/https schemes are allowed: ftp://127.0.0.1/a",
                refusal(FabricRequest.get("ftp://127.0.0.1/a")));
        assertEquals("Request URL is not set.", refusal(FabricRequest.get(null)));
    }

    @Test
    void blocklistWinsOverAllowlistAndPatternsMatchWholeLabels() {
        // "*.localhost" admits localhost itself but not badlocalhost, because a pattern matches
        // whole labels. a.blocked.localhost matches both lists and is refused, so the blocklist
        // wins.
        FabricRequest.config().allowlist = List.of("*.localhost");
        FabricRequest.config().blocklist = List.of("*.blocked.localhost");
        String port = ":" + server.getAddress().getPort();
        assertEquals(200, FabricRequest.get("http://localhost" + port + "/echo").execute().join().statusCode());
        assertEquals("Host is not in allowlist: badlocalhost",
                refusal(FabricRequest.get("http://badlocalhost" + port + "/echo")));
        assertEquals("Host is blocked by config: a.blocked.localhost",
                refusal(FabricRequest.get("http://a.blocked.localhost" + port + "/echo")));
    }

    @Test
    void privateNetworksAreRefusedWhenBlocked() {
        FabricRequest.config().blockPrivateNetworks = true;
        // Loopback is refused whether given as an IPv4 literal or as a name, and so is an IPv6
        // unique-local address. The message shows the host as written in the URL, brackets
        // included.
        assertEquals("Private/loopback address blocked: 127.0.0.1", refusal(FabricRequest.get(url("/echo"))));
        assertEquals("Private/loopback address blocked: localhost",
                refusal(FabricRequest.get("http://localhost:" + server.getAddress().getPort() + "/echo")));
        assertEquals("Private/loopback address blocked: [fd00::1]",
                refusal(FabricRequest.get("http://[fd00::1]/echo")));
    }

    @Test
    void requestsAreLoggedWhenConfigured() {
        // Logging is off by default, so nothing is printed until logRequests is set.
        assertFalse(logOf(() -> FabricRequest.get(url("/echo")).execute().join()).contains("[FabricRequest] GET"));
        FabricRequest.config().logRequests = true;
        assertTrue(logOf(() -> FabricRequest.get(url("/echo")).execute().join())
                .contains("[FabricRequest] GET " + url("/echo")));
    }

    @Test
    void redirectsAreFollowedAsConfigured() throws Exception {
        FabricResponse followed = FabricRequest.get(url("/redirect")).execute().join();
        assertEquals(200, followed.statusCode());
        // Redirects are followed by default, and the response URI is the final one.
        assertEquals(url("/echo"), followed.uri().toString());

        // Written to the file and reloaded, this setting makes the 302 itself come back as the
        // response.
        loadMod("{\"followRedirects\": false}");
        assertEquals(302, FabricRequest.get(url("/redirect")).execute().join().statusCode());
    }
}
