/*
 * Stand-in for the host's net.minecraft.world.entity.player.Abilities: only the members the mod calls.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setFlyingSpeed(float speed) { flyingSpeed = speed; }
}
