/*
 * Stand-in for the host's com.mojang.blaze3d.platform.Window: only the members the mod calls.
 */
package com.mojang.blaze3d.platform;

/** The game window's size and GUI scale; the stand-in opens no real window, so its handle is 0. */
public class Window {
    private final int width;
    private final int height;
    private double guiScale = 1.0;

    public Window(int width, int height) { this.width = width; this.height = height; }

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}
