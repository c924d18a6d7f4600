/*
 * Stand-in for the host's net.minecraft.client.Camera: only the members the mod calls.
 */
package net.minecraft.client;

public class Camera {
}
