/*
 * Decides whether two entities are joined by a player's hold. The server asks MobGrabs and
 * CarnivoreBite, and the client asks the replaceable client predicate, in both argument orders.
 * stillAiTick uses the mob-only checks to freeze a held mob's movement for one AI tick and tells
 * the caller to skip its own AI.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.hit.MobGrabs;

import java.util.function.BiPredicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Whether an entity is held at a carnivore player's mouth or pulled by a
 * player, and freezing the AI of a mob that is held.
 *
 * On the server {@link MobGrabs} and {@link CarnivoreBite} answer; on the
 * client {@link #client} is asked instead, and by default answers false.
 */
public final class MouthHold {

    private MouthHold() {
    }

    /** Client-side check for a held pair; false unless replaced. */
    public static volatile BiPredicate<Entity, Entity> client = (a, b) -> false;

    /** True when one of a and b is a player holding or pulling the other,
     *  in either direction. */
    public static boolean apart(Entity a, Entity b) {
        // Pairs where neither entity is a player are rejected before any hold is looked up.
        if (a == null || b == null || !(a instanceof Player || b instanceof Player)) {
            return false;
        }
        if (a.level().isClientSide()) {
            return client.test(a, b) || client.test(b, a);
        }
        // keeps covers the carnivore mouth, pull and takedown cases, and handOn covers a pull by
        // any player.
        return keeps(a, b) || keeps(b, a) || handOn(a, b) || handOn(b, a);
    }

    /** (by, e): by is a player pulling e. */
    static boolean handOn(Entity by, Entity e) {
        return by instanceof Player p && MobGrabs.pulledBy(e, p);
    }

    /** (eater, e): eater is a carnivore player holding e in its mouth,
     *  pulling it, or having taken it down. */
    static boolean keeps(Entity eater, Entity e) {
        return eater instanceof Player p && CarnivoreBite.carnivore(p)
                && (CarnivoreBite.inMouthOf(p, e)
                || MobGrabs.pulledBy(e, p) || MobGrabs.takenDownBy(e, p));
    }

    /** A mob held still in a mouth or pulled by a carnivore. */
    public static boolean kept(Mob mob) {
        // Unlike keeps, this names no player; it asks only whether the mob itself is held.
        return CarnivoreBite.mouthStill(mob) || MobGrabs.pulledByCarnivore(mob);
    }

    /** Freezes a held mob's movement for this AI tick. True when the mob is
     *  held and the caller should skip its own AI; false otherwise. */
    public static boolean stillAiTick(Mob mob) {
        if (!kept(mob)) {
            return false;
        }
        // Clearing the path, every movement input, speed and jumping leaves nothing to move the
        // mob this tick.
        mob.getNavigation().stop();
        mob.setXxa(0f);
        mob.setYya(0f);
        mob.setZza(0f);
        mob.setSpeed(0f);
        mob.setJumping(false);
        // Cancel upward motion while on the ground.
        Vec3 v = mob.getDeltaMovement();
        // Horizontal and downward motion are left alone, so only a hop off the ground is
        // cancelled.
        if (v.y > 0 && mob.onGround()) {
            mob.setDeltaMovement(v.x, 0, v.z);
        }
        return true;
    }
}
