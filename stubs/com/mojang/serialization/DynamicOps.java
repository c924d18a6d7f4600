/*
 * Stand-in for the host's com.mojang.serialization.DynamicOps: the operations of one data format.
 */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
