/*
 * Stand-in for the host's net.minecraft.util.datafix.DataFixers. The host's data fixer rewrites data saved by older
 * versions; the stand-in has no older versions to read, and hands data back as it came.
 */
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override public <T> Dynamic<T> update(com.mojang.datafixers.DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) { return input; }
    };

    public static DataFixer getDataFixer() { return FIXER; }
}
