/*
 * Stand-in for the host's com.mojang.datafixers.DSL: names the kinds of saved data.
 */
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
