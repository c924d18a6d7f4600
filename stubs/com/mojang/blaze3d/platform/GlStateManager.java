/*
 * Stand-in for the host's com.mojang.blaze3d.platform.GlStateManager: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /** No GL context in the stand-in: every texture reads as 0 by 0. */
    public static int _getTexLevelParameter(int target, int level, int parameter) { return 0; }

    public enum SourceFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_COLOR, ONE_MINUS_DST_COLOR }

    public enum DestFactor { ZERO, ONE, SRC_COLOR, ONE_MINUS_SRC_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }
}
