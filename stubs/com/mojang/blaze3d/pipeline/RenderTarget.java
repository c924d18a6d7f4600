/*
 * Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget: only the members the mod calls.
 */
package com.mojang.blaze3d.pipeline;

/** The frame the game draws into; the stand-in draws nothing, so it only has a size. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
