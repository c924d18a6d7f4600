/*
 * Stand-in for the host's net.minecraft.gametest.framework.GameTestInfo: one game test: its
 * structure and where it stands.
 */
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;

/**
 * Unlike the host's, this is built from a name and two positions, with no test function, rotation
 * or level.
 */
public class GameTestInfo {
    private final String structureName;
    private final BlockPos structureBlockPos;
    private final BlockPos testOrigin;

    public GameTestInfo(String structureName, BlockPos structureBlockPos, BlockPos testOrigin) {
        this.structureName = structureName;
        this.structureBlockPos = structureBlockPos;
        this.testOrigin = testOrigin;
    }

    public String getStructureName() { return structureName; }
    public BlockPos getStructureBlockPos() { return structureBlockPos; }
    public BlockPos getTestOrigin() { return testOrigin; }
}
