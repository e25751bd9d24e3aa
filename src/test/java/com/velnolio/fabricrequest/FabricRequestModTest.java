/*
 * Checks loading the mod, its config file and its shutdown. Each test starts from a fresh load
 * with no config file, and configs are compared through their Gson JSON text, so every serialized
 * field counts.
 */
package com.velnolio.fabricrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.Gson;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.Game;

/** Loading the mod, its config file and its shutdown. */
class FabricRequestModTest extends ModTestBase {

    private static final Gson GSON = new Gson();

    private static String json(FabricRequestConfig config) {
        return GSON.toJson(config);
    }

    /**
     * Reads back what the mod itself wrote to the config file.
     */
    private static FabricRequestConfig written() throws Exception {
        return GSON.fromJson(Files.readString(CONFIG_FILE), FabricRequestConfig.class);
    }

    @Test
    void loadingWritesTheDefaultsAndServesRequests() throws Exception {
        assertEquals(json(new FabricRequestConfig()), json(written()));
        assertEquals(200, FabricRequest.get(url("/echo")).execute().join().statusCode());

        FabricRequestConfig inForce = FabricRequest.config();
        Game.loadMods();
        // Loading again without a shutdown keeps the same config instance in force.
        assertSame(inForce, FabricRequest.config());
    }

    @Test
    void outOfRangeValuesAreClampedAndWrittenBack() throws Exception {
        // Every value here is out of range, null or blank. The expected config differs from the
        // defaults only in the three clamped numbers, so the null lists and the blank user agent
        // must come back as their defaults.
        loadMod("{\"threadPoolSize\": 0, \"defaultTimeoutMs\": 10, \"defaultConnectTimeoutMs\": 10,"
                + " \"allowlist\": null, \"blocklist\": null, \"userAgent\": \" \"}");
        FabricRequestConfig expected = new FabricRequestConfig();
        expected.threadPoolSize = 1;
        expected.defaultTimeoutMs = 1000;
        expected.defaultConnectTimeoutMs = 500;
        assertEquals(json(expected), json(FabricRequest.config()));
        assertEquals(json(expected), json(written()));

        // A pool size above the top is clamped to 64.
        loadMod("{\"threadPoolSize\": 100}");
        assertEquals(64, FabricRequest.config().threadPoolSize);
    }

    @Test
    void brokenFileGivesTheDefaultsAndStaysUntouched() throws Exception {
        loadMod("{ broken");
        assertEquals(json(new FabricRequestConfig()), json(FabricRequest.config()));
        // A file that fails to parse is not overwritten.
        assertEquals("{ broken", Files.readString(CONFIG_FILE));
    }

    @Test
    void requestAfterShutdownStartsAFreshPool() {
        FabricRequest.shutdown();
        // Passing after shutdown shows the pool is rebuilt on demand.
        assertEquals(200, FabricRequest.get(url("/echo")).execute().join().statusCode());
    }
}
