/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.drill.DrillBlock: only the
 * members the mod calls. A mechanical drill, bit out along its facing.
 */
package com.simibubi.create.content.kinetics.drill;

import net.minecraft.world.level.block.Block;

public class DrillBlock extends Block {
    public DrillBlock(Properties properties) { super(properties); }
}
