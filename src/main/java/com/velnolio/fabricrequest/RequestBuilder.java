package com.velnolio.fabricrequest;

import com.google.gson.Gson;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent request builder.
 *
 * <pre>
 * FabricRequest.post("https://api.example.com/data")
 *         .header("Authorization", "Bearer ...")
 *         .bodyJson(payload)
 *         .timeout(Duration.ofSeconds(10))
 *         .enqueue(callback);
 * </pre>
 */
public final class RequestBuilder {

    private static final Logger LOG = LoggerFactory.getLogger("FabricRequest");
    private static final Gson GSON = new Gson();

    private final RequestExecutor executor;
    private final FabricRequestConfig config;

    private String url;
    private HttpMethod method = HttpMethod.GET;
    /**
     * Insertion order is kept, so entries go out in the order added. A repeated key replaces the
     * earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private byte[] body;
    private String contentType;
    private Duration timeout;

    public RequestBuilder(RequestExecutor executor, FabricRequestConfig config) {
        this.executor = executor;
        this.config = config;
    }

    // === Ziel & Methode =====================================================

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder method(HttpMethod method) {
        // Null resets to GET, because the switch in buildHttpRequest needs a non-null method.
        this.method = method == null ? HttpMethod.GET : method;
        return this;
    }

    // === Headers ============================================================

    public RequestBuilder header(String key, String value) {
        // A null key or value is dropped without notice.
        if (key != null && value != null) {
            this.headers.put(key, value);
        }
        return this;
    }

    public RequestBuilder headers(Map<String, String> map) {
        if (map != null) {
            this.headers.putAll(map);
        }
        return this;
    }

    public RequestBuilder query(String key, String value) {
        if (key != null) {
            // A null value becomes an empty string, giving "key=" in the query.
            this.queryParams.put(key, value == null ? "" : value);
        }
        return this;
    }

    public RequestBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public RequestBuilder userAgent(String userAgent) {
        if (userAgent != null) {
            // Stored as an ordinary header, so buildHttpRequest finds it and skips the configured
            // default.
            this.headers.put("User-Agent", userAgent);
        }
        return this;
    }

    // === Timeout & Body =====================================================

    public RequestBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public RequestBuilder body(String body) {
        // The body is encoded as UTF-8, and no Content-Type is set, unlike bodyJson and bodyForm.
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public RequestBuilder body(byte[] body) {
        this.body = body;
        return this;
    }

    /** Convenience: serializes an object to JSON and sets Content-Type. */
    public RequestBuilder bodyJson(Object object) {
        // A null object serializes to the JSON text null.
        this.body = GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
        // A contentType set before this call is kept.
        if (this.contentType == null) {
            this.contentType = "application/json; charset=utf-8";
        }
        return this;
    }

    /** Convenience: form data as application/x-www-form-urlencoded. */
    public RequestBuilder bodyForm(Map<String, String> form) {
        StringBuilder sb = new StringBuilder();
        // A null or empty map gives an empty body but still sets the form Content-Type. Example:
        // a=x y, b=null becomes "a=x+y&b=".
        if (form != null) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        this.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        if (this.contentType == null) {
            this.contentType = "application/x-www-form-urlencoded";
        }
        return this;
    }

    private static String encode(String s) {
        // Null becomes an empty string, and URLEncoder turns spaces into '+'.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    // === URI build & securitycheck ==========================================

    private URI buildUri() {
        if (url == null || url.isBlank()) {
            throw new FabricRequestException("Request URL is not set.");
        }

        StringBuilder sb = new StringBuilder(url);
        if (!queryParams.isEmpty()) {
            sb.append(url.contains("?") ? '&' : '?');
            boolean first = true;
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                if (!first) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
                first = false;
            }
        }

        try {
            // Malformed text makes URI.create throw IllegalArgumentException, which is wrapped so
            // callers see a single exception type.
            return URI.create(sb.toString());
        } catch (IllegalArgumentException e) {
            throw new FabricRequestException("Invalid URL: " + sb, e);
        }
    }

    /**
     * Enforces allowlist/blocklist, scheme, and SSRF protection.
     * Throws a {@link FabricRequestException} on violation.
     */
    private void securityCheck(URI uri) {
        // The flag is read on every request, so changing the public field affects the next
        // request.
        if (!config.enabled) {
            throw new FabricRequestException("FabricRequest is disabled in config.");
        }

        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            throw new FabricRequestException("Only http/https schemes are allowed: " + uri);
        }

        // getHost is null when URI cannot parse a server authority, for example a host containing
        // an underscore.
        String host = uri.getHost();
        if (host == null) {
            throw new FabricRequestException("Invalid host in URL: " + uri);
        }

        // Blocklist always wins.
        for (String b : config.blocklist) {
            if (matchesHost(host, b)) {
                throw new FabricRequestException("Host is blocked by config: " + host);
            }
        }

        // Allowlist: if set, only these hosts are allowed.
        if (!config.allowlist.isEmpty()) {
            boolean allowed = false;
            for (String a : config.allowlist) {
                if (matchesHost(host, a)) {
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                throw new FabricRequestException("Host is not in allowlist: " + host);
            }
        }

        // SSRF protection: block private/local networks.
        if (config.blockPrivateNetworks) {
            try {
                // A literal IP address is parsed without a lookup, while a name is resolved here
                // and every address it resolves to is checked.
                for (InetAddress addr : InetAddress.getAllByName(host)) {
                    // isSiteLocalAddress covers only the old fec0::/10 range, so the IPv6 private
                    // range fc00::/7 is checked by its first byte.
                    if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()
                            || addr.isAnyLocalAddress() || addr.isLinkLocalAddress()
                            || (addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc)) {
                        // This throw is not caught by the UnknownHostException handler and reaches
                        // execute() unchanged.
                        throw new FabricRequestException("Private/loopback address blocked: " + host);
                    }
                }
            } catch (UnknownHostException e) {
                throw new FabricRequestException("Cannot resolve host: " + host, e);
            }
        }
    }

    /** Matches host to an exact host pattern or a wildcard pattern (*.example.com). */
    private static boolean matchesHost(String host, String pattern) {
        // Null list entries match nothing.
        if (pattern == null) {
            return false;
        }
        // Matching ignores case and any spaces around the pattern.
        String p = pattern.trim().toLowerCase();
        String h = host.toLowerCase();
        if (p.startsWith("*.")) {
            String suffix = p.substring(1); // ".example.com" (also matches apex)
            // "*.example.com" matches "a.example.com" and "example.com" but not "badexample.com",
            // because the suffix keeps its leading dot.
            return h.endsWith(suffix) || h.equals(p.substring(2));
        }
        return h.equals(p);
    }

    // === HttpRequest build ==================================================

    private HttpRequest buildHttpRequest(URI uri) {
        HttpRequest.Builder rb = HttpRequest.newBuilder(uri);

        // Default User-Agent if not set by the caller.
        boolean hasUserAgent = false;
        for (String k : headers.keySet()) {
            // Names are compared ignoring case, so a caller's "user-agent" also suppresses the
            // default.
            if (k.equalsIgnoreCase("User-Agent")) {
                hasUserAgent = true;
                break;
            }
        }
        if (!hasUserAgent && config.userAgent != null) {
            rb.header("User-Agent", config.userAgent);
        }

        if (contentType != null) {
            rb.header("Content-Type", contentType);
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Restricted names such as Host or Connection make the JDK builder throw
            // IllegalArgumentException, which execute() wraps into a failed future. setHeader
            // replaces the Content-Type above, so a caller's own header goes out alone.
            rb.setHeader(e.getKey(), e.getValue());
        }

        // A per-request value overrides the config default (15000 ms unless configured).
        rb.timeout(timeout != null ? timeout : Duration.ofMillis(config.defaultTimeoutMs));

        // The publisher is built for every method but used only by the body-capable branches.
        HttpRequest.BodyPublisher publisher = body != null
                ? HttpRequest.BodyPublishers.ofByteArray(body)
                : HttpRequest.BodyPublishers.noBody();

        switch (method) {
            case GET:
                // Any body set on a GET request is dropped.
                rb.GET();
                break;
            case POST:
                rb.POST(publisher);
                break;
            case PUT:
                rb.PUT(publisher);
                break;
            case DELETE:
                // DELETE() takes no publisher, so a body requires the generic method() form.
                if (body != null) {
                    rb.method("DELETE", publisher);
                } else {
                    rb.DELETE();
                }
                break;
            case HEAD:
                // Any body set on a HEAD request is ignored.
                rb.method("HEAD", HttpRequest.BodyPublishers.noBody());
                break;
            case PATCH:
                rb.method("PATCH", publisher);
                break;
            case OPTIONS:
                rb.method("OPTIONS", publisher);
                break;
            // Reached only if a constant is added to HttpMethod without a case here.
            default:
                rb.GET();
                break;
        }

        return rb.build();
    }

    // === Ausführung =========================================================

    /**
     * Builds and sends the request ASYNCHRONOUSLY (background thread).
     * @return a {@link CompletableFuture} with the {@link FabricResponse}
     */
    public CompletableFuture<FabricResponse> execute() {
        // Taken before building and checks, so the reported duration includes the work done in
        // securityCheck.
        Instant start = Instant.now();
        try {
            URI uri = buildUri();
            // Runs synchronously on the calling thread, including the DNS lookup when
            // blockPrivateNetworks is on.
            securityCheck(uri);
            HttpRequest request = buildHttpRequest(uri);

            if (config.logRequests) {
                LOG.info("[FabricRequest] {} {}", method, uri);
            }

            // Responses of any status complete normally, and only transport errors fail the
            // future. The whole body is buffered as bytes.
            return executor.client().sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                    .thenApply(resp -> new FabricResponse(
                            resp.statusCode(),
                            resp.body(),
                            resp.headers().map(),
                            resp.uri(),
                            Duration.between(start, Instant.now())
                    ));
        } catch (FabricRequestException e) {
            // Errors before sending come back as a failed future instead of being thrown, so
            // callers handle one path.
            return CompletableFuture.failedFuture(e);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(
                    new FabricRequestException("Request failed: " + e.getMessage(), e));
        }
    }

    /**
     * Enqueues the request (async) and calls the callback on completion.
     * Does not block the calling thread.
     */
    public void enqueue(Callback callback) {
        // The callback runs on whichever thread completes the future: a worker, or the caller
        // itself when the future has already failed.
        execute().handle((response, error) -> {
            if (error != null) {
                // Failures from sendAsync arrive wrapped in CompletionException, while early
                // failures arrive unwrapped. Both reach onFailure as the original cause.
                Throwable cause = (error instanceof CompletionException && error.getCause() != null)
                        ? error.getCause() : error;
                callback.onFailure(cause);
            } else {
                callback.onSuccess(response);
            }
            return null;
        }).exceptionally(thrown -> {
            // An exception thrown by the callback would otherwise be lost with this unused future.
            LOG.error("[FabricRequest] Callback threw an exception.", thrown.getCause());
            return null;
        });
    }

    /**
     * Executes the request synchronously and BLOCKS the calling thread.
     *
     * <p><b>Warning:</b> Never call this from the Minecraft server/render thread,
     * otherwise the game will freeze. Use only in background tasks or
     * when the blocking is intentional and decoupled from the game thread.
     */
    public FabricResponse executeSync() {
        String threadName = Thread.currentThread().getName();
        // This name check only logs, and the call still blocks.
        if (threadName != null && (threadName.contains("Server thread")
                || threadName.contains("Render thread") || threadName.equals("main"))) {
            LOG.warn("[FabricRequest] executeSync() on '{}' blocks the game! Prefer execute().", threadName);
        }

        try {
            // join throws unchecked CompletionException. The cause is unwrapped and rewrapped so
            // callers always get FabricRequestException.
            return execute().join();
        } catch (Exception e) {
            Throwable cause = (e.getCause() != null) ? e.getCause() : e;
            throw new FabricRequestException("Synchronous request failed: " + cause.getMessage(), cause);
        }
    }
}
