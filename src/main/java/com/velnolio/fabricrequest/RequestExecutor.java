package com.velnolio.fabricrequest;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the HTTP client + thread pool of the library.
 * All requests are executed asynchronously in this private pool,
 * so network I/O never takes place on the Minecraft client/server
 * thread (no freeze, no tick-timeout).
 */
public final class RequestExecutor {

    private static final Logger LOG = LoggerFactory.getLogger("FabricRequest");

    private final ExecutorService pool;
    private final HttpClient client;

    public RequestExecutor(FabricRequestConfig config) {
        AtomicInteger idx = new AtomicInteger(1);
        ThreadFactory factory = runnable -> {
            Thread t = new Thread(runnable, "FabricRequest-Worker-" + idx.getAndIncrement());
            // Daemon threads do not keep the JVM alive if shutdown never runs.
            t.setDaemon(true);
            return t;
        };

        // newFixedThreadPool rejects sizes below 1.
        this.pool = Executors.newFixedThreadPool(Math.max(1, config.threadPoolSize), factory);

        // The client runs its async work on this pool, so response mapping and callbacks execute
        // on these workers.
        this.client = HttpClient.newBuilder()
                .executor(pool)
                .connectTimeout(Duration.ofMillis(config.defaultConnectTimeoutMs))
                .followRedirects(config.followRedirects
                        ? HttpClient.Redirect.NORMAL
                        : HttpClient.Redirect.NEVER)
                .build();
    }

    public HttpClient client() {
        return client;
    }

    public ExecutorService pool() {
        return pool;
    }

    /** Graceful shutdown of the worker pool. */
    public void shutdown() {
        pool.shutdown();
        try {
            // Waits up to 5 seconds for running tasks, then interrupts them.
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // The interrupt flag is restored so the calling thread still sees it.
            Thread.currentThread().interrupt();
        }
        LOG.info("[FabricRequest] Executor shut down.");
    }
}
