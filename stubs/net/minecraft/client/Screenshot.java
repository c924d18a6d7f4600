/*
 * Stand-in for the host's net.minecraft.client.Screenshot: only the members the mod calls.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** The frame's pixels; the stand-in draws nothing, so the picture is blank. */
    public static NativeImage takeScreenshot(RenderTarget target) { return new NativeImage(target.width, target.height, true); }
}
