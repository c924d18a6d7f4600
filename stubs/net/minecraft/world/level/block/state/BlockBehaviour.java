/*
 * Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour: what a block is made of, only the
 * members the mod calls.
 */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }
    public Properties properties() { return properties; }

    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        public boolean air, solid = true, hasCollision = true, lootTable = true, randomlyTicking, occlusion = true;
        public float destroyTime, explosionResistance, friction = 0.6F;
        /**
         * Defaults to stone's map color, where the host's default is no color.
         */
        public MapColor mapColor = MapColor.STONE;
        public SoundType sound = SoundType.STONE;
        public FluidState fluid = FluidState.EMPTY;
        public ToIntFunction<BlockState> light = s -> 0;
        public StatePredicate suffocating = (s, l, p) -> s.isSolid(), viewBlocking = (s, l, p) -> s.isSolid();

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, p = new Properties();
            p.air = from.air; p.solid = from.solid; p.hasCollision = from.hasCollision; p.lootTable = from.lootTable;
            p.randomlyTicking = from.randomlyTicking; p.occlusion = from.occlusion; p.destroyTime = from.destroyTime;
            p.explosionResistance = from.explosionResistance; p.sound = from.sound; p.fluid = from.fluid; p.light = from.light;
            p.suffocating = from.suffocating; p.viewBlocking = from.viewBlocking; p.friction = from.friction; p.mapColor = from.mapColor;
            return p;
        }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties sound(SoundType s) { sound = s; return this; }
        public Properties noOcclusion() { occlusion = false; return this; }
        /**
         * Clears solid and leaves occlusion alone, where the host's version turns off collision
         * and occlusion.
         */
        public Properties noCollission() { hasCollision = false; solid = false; return this; }
        public Properties noLootTable() { lootTable = false; return this; }
        public Properties randomTicks() { randomlyTicking = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { light = f; return this; }
        public Properties isSuffocating(StatePredicate p) { suffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { viewBlocking = p; return this; }
        /**
         * Marking a block replaceable only clears solid here; the host keeps a separate
         * replaceable flag.
         */
        public Properties replaceable() { solid = false; return this; }
        public Properties air() { air = true; solid = false; hasCollision = false; return this; }
        public Properties liquid() { solid = false; hasCollision = false; return this; }
    }
}
