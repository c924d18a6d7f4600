/*
 * Stand-in for the host's com.mojang.serialization.Dynamic: a value with the operations that read it, as plain data.
 */
package com.mojang.serialization;

public record Dynamic<T>(DynamicOps<T> getOps, T getValue) {
}
