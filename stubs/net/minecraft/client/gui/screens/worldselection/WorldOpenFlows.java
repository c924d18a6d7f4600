/*
 * Stand-in for the host's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: only the members the mod calls.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Creates and opens worlds through the host's integrated server; the stand-in has none, so no world opens. */
public class WorldOpenFlows {
    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) { }
}
