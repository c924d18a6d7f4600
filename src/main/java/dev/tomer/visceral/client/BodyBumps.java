/*
 * Decides which nearby entities a dead body reacts to on contact, and the speed range in which
 * that contact counts. bumps filters out the body itself, spectators, loose items, orbs,
 * projectiles, parts, entities the Create compatibility layer ignores, and players who are lunging
 * or holding this body. moving bounds the speed on both ends.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.Parts;
import dev.tomer.visceral.compat.create.CreateCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/** What a body is allowed to bump into. */
final class BodyBumps {

    /** Slowest speed that still counts as bumping. */
    static final double MIN_SPEED = 0.6;

    /** Fastest speed that still counts as bumping. */
    static final double MAX_SPEED = 50.0;

    private BodyBumps() {
    }

    /** Worth bumping: not the body itself, not a spectator, not loose items, projectiles or parts. */
    static boolean bumps(Entity e, Entity dead) {
        // Checked first, because the body is among the entities it could find around itself.
        if (e == dead || e.isSpectator()) return false;
        if (e instanceof ItemEntity || e instanceof ExperienceOrb || e instanceof Projectile) return false;
        // A lunging player, or one holding this body, is left alone.
        if (e instanceof Player && (CarnivoreClient.lunging(e) || CarnivoreClient.ownHolds(e, dead))) return false;
        return !Parts.isPart(e) && !CreateCompat.ignoredByBodies(e);
    }

    /** Whether the speed lies in the range where bumping applies. */
    static boolean moving(double speed) {
        // Both ends are inclusive, so exactly 0.6 or 50.0 still counts.
        return speed >= MIN_SPEED && speed <= MAX_SPEED;
    }
}
