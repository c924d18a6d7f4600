/*
 * Stand-in for the host's com.mojang.blaze3d.vertex.MeshData: only the members the mod calls.
 */
package com.mojang.blaze3d.vertex;

public class MeshData {
}
