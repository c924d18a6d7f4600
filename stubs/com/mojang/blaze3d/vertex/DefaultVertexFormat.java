/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
