/*
 * Stand-in for the Fabric Loader, which no registry here serves: only the members that this mod
 * calls. The real loader is the host at run time.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * The loader's view of the game: here, only where the config files lie.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    /** @return the loader */
    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** @return the folder {@code config} under the working directory, as in a game's run folder */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
