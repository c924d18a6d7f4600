/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
