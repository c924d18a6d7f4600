/*
 * Stand-in for the host's com.mojang.authlib.properties.Property: only the members the mod calls.
 */
package com.mojang.authlib.properties;

public class Property {
}
