package com.velnolio.fabricrequest;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point and shared HTTP client library for Fabric mods.
 * Other mods can depend on this and simply call
 * {@code FabricRequest.get(url).enqueue(callback)} etc.
 *
 * All network I/O runs on a background thread pool and
 * never blocks the game/render/server thread.
 */
public final class FabricRequest {

    public static final String MOD_ID = "fabricrequest";
    public static final Logger LOGGER = LoggerFactory.getLogger("FabricRequest");

    private static volatile RequestExecutor executor;
    private static volatile FabricRequestConfig config;

    private FabricRequest() {
    }

    /** Initializes the library. Called once from {@code FabricRequestMod}. */
    public static synchronized void init() {
        // A repeated call, from the entrypoint or from ensureReady, keeps the existing config and
        // pool.
        if (executor != null) {
            return;
        }
        Path configPath = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json");
        // Config is assigned before executor because a non-null executor is what marks init as
        // done.
        config = FabricRequestConfig.load(configPath);
        executor = new RequestExecutor(config);
        LOGGER.info("[FabricRequest] Initialized (pool={}, timeout={}ms).",
                config.threadPoolSize, config.defaultTimeoutMs);
    }

    /** Shuts down the worker threads (called on JVM shutdown). */
    public static synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
            // Cleared so that a later ensureReady builds a fresh executor rather than handing out
            // the stopped pool.
            executor = null;
        }
    }

    /** @return the active config (initialized lazily). */
    public static FabricRequestConfig config() {
        ensureReady();
        return config;
    }

    private static RequestExecutor executor() {
        ensureReady();
        return executor;
    }

    private static void ensureReady() {
        if (executor == null) {
            // Fallback in case the host mod is not the entrypoint.
            init();
        }
    }

    // === Public API =========================================================

    /** Creates a new empty request builder. */
    public static RequestBuilder newRequest() {
        // executor() runs first and triggers init when needed, so config is already set when it is
        // read here.
        return new RequestBuilder(executor(), config);
    }

    /** Creates a GET request builder for the given URL. */
    public static RequestBuilder get(String url) {
        // These helpers differ only in the method. A null url is accepted here and only fails once
        // the request is executed.
        return newRequest().method(HttpMethod.GET).url(url);
    }

    public static RequestBuilder post(String url) {
        return newRequest().method(HttpMethod.POST).url(url);
    }

    public static RequestBuilder put(String url) {
        return newRequest().method(HttpMethod.PUT).url(url);
    }

    public static RequestBuilder delete(String url) {
        return newRequest().method(HttpMethod.DELETE).url(url);
    }

    public static RequestBuilder patch(String url) {
        return newRequest().method(HttpMethod.PATCH).url(url);
    }

    public static RequestBuilder head(String url) {
        return newRequest().method(HttpMethod.HEAD).url(url);
    }
}
