package com.velnolio.fabricrequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configurable settings for the FabricRequest library.
 * Stored as JSON ({@code config/fabricrequest.json}).
 */
public final class FabricRequestConfig {

    private static final Logger LOG = LoggerFactory.getLogger("FabricRequest");
    /**
     * Pretty printing keeps the written file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Master switch: if false, all outgoing requests are blocked. */
    public boolean enabled = true;

    /** Number of worker threads in the request pool. */
    public int threadPoolSize = 8;

    /** Default total request timeout in milliseconds. */
    public long defaultTimeoutMs = 15_000;

    /** Default connect timeout in milliseconds. */
    public long defaultConnectTimeoutMs = 8_000;

    /** Whether redirects (3xx) should be followed. */
    public boolean followRedirects = true;

    /** Default User-Agent (overridable per request). */
    public String userAgent = "FabricRequest/1.0 (+Minecraft)";

    /**
     * Allowed hosts (hostname/domain patterns, e.g. "api.example.com"
     * or "*.example.com"). If the list is empty, ALL hosts are allowed.
     * Format without scheme and port.
     */
    public List<String> allowlist = new ArrayList<>();

    /** Blocked hosts. This list always takes precedence over the allowlist. */
    public List<String> blocklist = new ArrayList<>();

    /** Block requests to private/local networks (SSRF protection). */
    public boolean blockPrivateNetworks = false;

    /** Log every outgoing request (useful for debugging). */
    public boolean logRequests = false;

    /**
     * Loads the config from disk. If it does not exist, a default version is
     * written. Invalid entries fall back to safe defaults.
     */
    public static FabricRequestConfig load(Path path) {
        try {
            if (Files.exists(path)) {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                // Fields missing from the JSON keep their initializer values. An empty file parses
                // to null, which is handled below.
                FabricRequestConfig cfg = GSON.fromJson(json, FabricRequestConfig.class);
                if (cfg == null) {
                    cfg = new FabricRequestConfig();
                }
                // Sanitizing before the save means the rewritten file holds the clamped values.
                cfg.sanitize();
                // Write back to include newly added defaults.
                cfg.save(path);
                return cfg;
            }

            FabricRequestConfig cfg = new FabricRequestConfig();
            cfg.save(path);
            return cfg;
        } catch (Exception e) {
            // On a read or parse error the file on disk is left as it is and only the in-memory
            // config uses defaults.
            LOG.warn("[FabricRequest] Failed to load config, using defaults: {}", e.toString());
            return new FabricRequestConfig();
        }
    }

    /** Writes the current config to disk. */
    public void save(Path path) {
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // A write failure is only logged, and load still returns the in-memory config.
            Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warn("[FabricRequest] Failed to save config: {}", e.toString());
        }
    }

    /** Normalizes values and ensures defensive defaults. */
    private void sanitize() {
        // Pool size is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
        if (threadPoolSize < 1) {
            threadPoolSize = 1;
        }
        if (threadPoolSize > 64) {
            threadPoolSize = 64;
        }
        // Timeouts have only lower bounds: 1000 ms total and 500 ms connect. Large values pass
        // unchanged.
        if (defaultTimeoutMs < 1000) {
            defaultTimeoutMs = 1000;
        }
        if (defaultConnectTimeoutMs < 500) {
            defaultConnectTimeoutMs = 500;
        }
        // An explicit null in the JSON sets the field to null, so the lists are restored here.
        if (allowlist == null) {
            allowlist = new ArrayList<>();
        }
        if (blocklist == null) {
            blocklist = new ArrayList<>();
        }
        if (userAgent == null || userAgent.isBlank()) {
            userAgent = "FabricRequest/1.0 (+Minecraft)";
        }
    }
}
