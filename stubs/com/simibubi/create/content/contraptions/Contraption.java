/*
 * Stand-in for the Create mod's com.simibubi.create.content.contraptions.Contraption: only the
 * members the mod calls. The blocks a contraption carries, by their position in its own coordinates.
 */
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class Contraption {
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() { return blocks; }
}
