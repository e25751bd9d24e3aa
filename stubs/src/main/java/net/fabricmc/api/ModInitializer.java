/*
 * Stand-in for the Fabric Loader, which no registry here serves: only the member that this mod
 * calls. The real loader is the host at run time.
 */
package net.fabricmc.api;

/**
 * A mod's main entrypoint, named under {@code entrypoints.main} in {@code fabric.mod.json}.
 */
public interface ModInitializer {

    /** Called once by the loader when the mod is loaded. */
    void onInitialize();
}
