package com.velnolio.fabricrequest;

import net.fabricmc.api.ModInitializer;

/**
 * Main entrypoint of the FabricRequest library.
 * Initializes the config and executor and shuts them down cleanly
 * on JVM shutdown, so no worker threads linger.
 */
public final class FabricRequestMod implements ModInitializer {

    @Override
    public void onInitialize() {
        // Init is idempotent, so an earlier lazy init from another mod is kept as is.
        FabricRequest.init();

        // Clean shutdown of the worker pool when the JVM terminates.
        Runtime.getRuntime().addShutdownHook(new Thread(FabricRequest::shutdown, "FabricRequest-Shutdown"));

        FabricRequest.LOGGER.info("[FabricRequest] Ready. Other mods can now use the FabricRequest API.");
    }
}
