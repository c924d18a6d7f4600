/*
 * Tests tying a lead to a body with TetherPacket. A BodyTether rope is made only on a downed mob
 * or on one that has just died, and making it takes the lead from the hand. Held stretched for 30
 * ticks, the rope snaps and drops the lead. A rope on a dead body is let go by an empty-handed
 * swing, which returns the lead to the inventory. Each test works at its own x, so one test's rope
 * searches never see the other's entities.
 */
package dev.tomer.visceral.tether;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.TetherPacket;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BodyTetherTest {
    private final ServerLevel level = Started.level();

    private Zombie zombie(double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(x, 0, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Places a player at the given spot with one lead in the main hand, which tying takes.
     */
    private static ServerPlayer withLead(double x, double z) {
        ServerPlayer p = player(x, z);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        return p;
    }

    /**
     * Finds ropes within 3 blocks of the point on every axis.
     */
    private List<BodyTether> ropes(double x, double z) {
        return level.getEntitiesOfClass(BodyTether.class, new AABB(x - 3, -3, z - 3, x + 3, 3, z + 3));
    }

    private static void tie(ServerPlayer p, net.minecraft.world.entity.Entity body) {
        // Sends a tie request through the packet handler, as a client would, for the body at its
        // current position.
        send(p, TetherPacket.tie(body.getId(), -1, body.position(), new Vector3f(), false), TetherPacket::handle);
    }

    @Test
    void aRopeOnADownedMobSnapsWhenItsHolderKeepsItStretched() {
        ServerPlayer p = withLead(-2100, 0);
        Zombie z = zombie(-2099, 0);
        // The zombie is downed first; the second test shows that a standing mob takes no rope.
        Knockdowns.down(z, 400, null, 0.0);
        tie(p, z);
        BodyTether rope = ropes(-2099, 0).get(0);
        assertTrue(p.getMainHandItem().isEmpty());
        assertTrue(rope.isLiving());
        // Moving the holder to x -2070, 29 blocks from the zombie, keeps the rope stretched.
        p.setPos(-2070, 0, 0);
        // After 29 ticks the rope still holds; the 30th tick snaps it and leaves the lead as an
        // item near the zombie.
        tick(29, p, z);
        assertFalse(rope.isRemoved());
        tick(1, p, z);
        assertTrue(rope.isRemoved());
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, z.getBoundingBox().inflate(2))
                .stream().anyMatch(i -> i.getItem().is(Items.LEAD)));
    }

    @Test
    void aStandingMobTakesNoRopeButARecentDeathDoesAndAnEmptyHandLetsItGo() {
        ServerPlayer p = withLead(-2200, 0);
        tie(p, zombie(-2199, 0));
        // The standing zombie gets no rope and the lead stays in hand.
        assertTrue(ropes(-2199, 0).isEmpty());
        assertEquals(1, p.getMainHandItem().getCount());

        Zombie dead = zombie(-2200, 2);
        // The death event is posted before the entity is removed, so the tie still finds it by id
        // as a recent death.
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(dead, level.damageSources().generic()));
        dead.discard();
        tie(p, dead);
        BodyTether rope = ropes(-2200, 2).get(0);
        assertFalse(rope.isLiving());
        // Sixty ticks with the holder close by leave the dead body's rope in place.
        tick(60, p);
        assertFalse(rope.isRemoved());

        assertTrue(p.getMainHandItem().isEmpty());
        // An empty-handed swing at the rope is cancelled, removes the rope and puts exactly one
        // lead back in the inventory.
        AttackEntityEvent swing = new AttackEntityEvent(p, rope);
        MinecraftForge.EVENT_BUS.post(swing);
        assertTrue(swing.isCanceled());
        assertTrue(rope.isRemoved());
        assertEquals(1, p.getInventory().items.stream().filter(s -> s.is(Items.LEAD)).mapToInt(ItemStack::getCount).sum());
    }
}
