/*
 * Stand-in for the host's net.minecraft.world.entity.MobType: only the members the mod calls.
 */
package net.minecraft.world.entity;

public class MobType {
    public static final MobType UNDEFINED = new MobType();
    public static final MobType ARTHROPOD = new MobType();
}
