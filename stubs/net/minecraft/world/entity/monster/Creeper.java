/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Creeper: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
    private int swell, oldSwell, swellDir;

    public void setSwellDir(int dir) { swellDir = dir; }
    /**
     * Always 0 here: nothing advances swell, unlike Minecraft's tick.
     */
    public float getSwelling(float partialTick) { return Mth.lerp(partialTick, oldSwell, swell) / 28.0F; }
}
