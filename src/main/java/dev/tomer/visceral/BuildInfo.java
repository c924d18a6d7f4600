/*
 * Compile-time constants for the build (release flag, loader, Minecraft version, render
 * generation), read as plain static fields with no runtime logic.
 */
package dev.tomer.visceral;

/**
 * The build's shape. These never change at runtime.
 */
public final class BuildInfo {
    /** Whether this is a release build. */
    public static final boolean RELEASE = true;
    /** The mod loader this jar was built for. */
    public static final String LOADER = "forge";
    /** The Minecraft version this jar was built for. */
    public static final String MINECRAFT = "1.21.1";
    /** The render generation. */
    public static final String RENDER_GEN = "classic";

    private BuildInfo() {}
}
