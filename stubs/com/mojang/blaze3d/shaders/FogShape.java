/*
 * Stand-in for the host's com.mojang.blaze3d.shaders.FogShape: only the members the mod calls.
 */
package com.mojang.blaze3d.shaders;

public enum FogShape { SPHERE, CYLINDER }
