/*
 * Stand-in for the host's com.mojang.authlib.minecraft.MinecraftProfileTexture: a skin or cape address with its metadata.
 */
package com.mojang.authlib.minecraft;

import java.util.Map;

public class MinecraftProfileTexture {
    private final Map<String, String> metadata;

    public MinecraftProfileTexture(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getMetadata(String key) { return metadata == null ? null : metadata.get(key); }
}
