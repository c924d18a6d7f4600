/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.LootParams: what a loot roll knows about the death.
 * The stand-in's loot tables are empty and read none of it.
 */
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    public static class Builder {
        public Builder(ServerLevel level) {}
        public <T> Builder withParameter(LootContextParam<T> p, T value) { return this; }
        public <T> Builder withOptionalParameter(LootContextParam<T> p, T value) { return this; }
        public Builder withLuck(float luck) { return this; }
        public LootParams create(LootContextParamSet set) { return new LootParams(); }
    }
}
