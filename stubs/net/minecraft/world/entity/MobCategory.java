/*
 * Stand-in for the host's net.minecraft.world.entity.MobCategory: only the members the mod calls.
 */
package net.minecraft.world.entity;

import java.util.Locale;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;
    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
