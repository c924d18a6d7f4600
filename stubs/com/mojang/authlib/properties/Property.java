/*
 * Stand-in for the host's com.mojang.authlib.properties.Property: a profile property (such as a skin) with its optional signature.
 */
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }
}
