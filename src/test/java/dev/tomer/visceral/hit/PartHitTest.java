package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.net.LiveShapePacket;
import dev.tomer.visceral.sleep.SleepDart;
import dev.tomer.visceral.sleep.SleepRegistry;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PartHitTest {
    @Test
    void anArrowsHitOnALyingPlayerLandsOnThePartBoxItCrosses() {
        ServerLevel level = Started.level();
        ServerPlayer archer = Joined.player("Archer"), lying = Joined.player("Lying");
        archer.setPos(-300, 0, 300);
        lying.setPos(-300, 0, 310);
        assertTrue(Knockdowns.downPlayerFor(lying, 200));
        // The downed player's client reports his body lying along x, a torso box on the ground.
        assertTrue(LiveShapePacket.serve(lying, new LiveShapePacket(lying.getId(), List.of(
                new HitShapes.Box(BodyRegion.TORSO, 0.3F, 0.15F, 0.0F, 0.35F, 0.15F, 0.25F, 0, 0, 0, 1)))));
        SleepDart arrow = new SleepDart(SleepRegistry.ARROW_ENTITY.get(), archer, level, null);
        level.addFreshEntity(arrow);
        // Dropping onto the body, the dart enters the standing box above the torso box it then crosses.
        Vec3 from = new Vec3(-300, 2.5, 308), to = new Vec3(-299.7, -0.5, 311);
        AABB area = new AABB(from, to).inflate(1.0);
        EntityHitResult game = ProjectileUtil.getEntityHitResult(level, arrow, from, to, area, Entity::isAlive);
        assertSame(lying, game.getEntity());
        assertTrue(game.getLocation().y > 1.0);
        // As ProjectileHitPartsMixin hands the game's hit on at the return of its search.
        EntityHitResult hit = HitShapes.refine(level, arrow, from, to, area, Entity::isAlive, game, 0.3F);
        assertSame(lying, hit.getEntity());
        assertEquals(0.3, hit.getLocation().y, 1e-6);
    }
}
