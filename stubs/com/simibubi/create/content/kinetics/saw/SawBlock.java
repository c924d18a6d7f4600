/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.saw.SawBlock: only the members
 * the mod calls. A mechanical saw, blade out along its facing.
 */
package com.simibubi.create.content.kinetics.saw;

import net.minecraft.world.level.block.Block;

public class SawBlock extends Block {
    public SawBlock(Properties properties) { super(properties); }
}
