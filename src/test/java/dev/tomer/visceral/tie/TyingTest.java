/*
 * Tests tying with a lead through TieActionPacket, and struggling free. A START action on a downed
 * mob begins tying a spot, which finishes after 30 ticks and spends the lead; damage to the player
 * tying cancels the attempt, and a standing mob is refused. A tied player is freed by repeated
 * struggle presses, which drop the lead. A LEAD action on a mob with tied hands takes its end, and
 * a second LEAD action lets the end go.
 */
package dev.tomer.visceral.tie;

import static dev.tomer.visceral.ServerTicks.player;
import static dev.tomer.visceral.ServerTicks.send;
import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.StrugglePacket;
import dev.tomer.visceral.net.TieActionPacket;
import dev.tomer.visceral.tie.TieRules.Spot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.junit.jupiter.api.Test;

class TyingTest {
    private final ServerLevel level = Started.level();

    /**
     * Every zombie stands at x -1999, one block from the player at -2000, and the tests separate
     * them along z.
     */
    private Zombie zombie(double z, boolean downed) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(-1999, 0, z);
        level.addFreshEntity(zombie);
        if (downed) Knockdowns.down(zombie, 400, null, 0.0);
        return zombie;
    }

    private static ServerPlayer withLead() {
        ServerPlayer p = player(-2000, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        return p;
    }

    /**
     * The spot goes as a byte; the asserts below show that 0 means HANDS and 1 means LEGS.
     */
    private static void act(ServerPlayer p, byte action, int target, int spot) {
        send(p, new TieActionPacket(action, target, (byte) spot), TieActionPacket::handle);
    }

    @Test
    void aLeadWorkedThirtyTicksOnADownedMobTiesItsHandsAndIsSpent() {
        ServerPlayer p = withLead();
        Zombie z = zombie(0, true);
        act(p, TieActionPacket.START, z.getId(), 0);
        assertEquals(Spot.HANDS, Ties.tying(p));
        // Twenty-nine ticks leave the hands untied; the 30th completes the tie, spends the lead
        // and ends the tying.
        tick(29, p, z);
        assertFalse(Ties.handsTied(z));
        tick(1, p, z);
        assertTrue(Ties.handsTied(z));
        assertFalse(Ties.legsTied(z));
        assertTrue(p.getMainHandItem().isEmpty());
        assertNull(Ties.tying(p));
    }

    @Test
    void takingDamageWhileTyingSpendsTheAttemptAndAStandingMobIsRefused() {
        ServerPlayer p = withLead();
        Zombie z = zombie(0, true);
        act(p, TieActionPacket.START, z.getId(), 1);
        assertEquals(Spot.LEGS, Ties.tying(p));
        // A hurt event on the player cancels the tying, so 30 more ticks tie nothing.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(p, level.damageSources().generic(), 1.0f));
        assertNull(Ties.tying(p));
        tick(30, p, z);
        assertFalse(Ties.legsTied(z));

        // A standing zombie at z 1 is refused, and the lead is not spent.
        act(p, TieActionPacket.START, zombie(1, false).getId(), 0);
        assertNull(Ties.tying(p));
        assertEquals(1, p.getMainHandItem().getCount());
    }

    @Test
    void aTiedPlayerStrugglesFreeAndDropsTheLead() {
        ServerPlayer p = player(-1995, 0);
        // Ties the player's legs directly, without going through START.
        Ties.tie(p, Spot.LEGS, null);
        assertTrue(Ties.legsTied(p));
        // The client's press; the network guard lets only a few through a second, so the rest go
        // straight to what the packet calls. Full credit comes five ticks or more after the last
        // press, none under three; legs need 300.
        send(p, new StrugglePacket(), StrugglePacket::handle);
        // One press through the packet wears the legs by 5.
        assertEquals(5, Ties.worn(p, Spot.LEGS));
        tick(2, p);
        // A press only 2 ticks after the last one earns nothing, and struggle returns false.
        assertFalse(Ties.struggle(p));
        // If each full press adds 5, as the first one did, 58 presses 5 ticks apart bring the
        // total to 5 + 58 × 5 = 295, short of 300, so the legs stay tied.
        for (int press = 1; press < 59; press++) {
            tick(5, p);
            assertTrue(Ties.struggle(p));
        }
        assertTrue(Ties.legsTied(p));
        tick(5, p);
        // This press reaches 300, which frees the legs and drops the lead nearby.
        Ties.struggle(p);
        assertFalse(Ties.legsTied(p));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(2))
                .stream().anyMatch(i -> i.getItem().is(Items.LEAD)));
    }

    @Test
    void aLeadTakesTheEndOfTiedHandsAndASecondAskLetsItGo() {
        ServerPlayer p = withLead();
        Zombie z = zombie(2, true);
        // Before the hands are tied, a LEAD action takes no end.
        act(p, TieActionPacket.LEAD, z.getId(), 0);
        assertFalse(Ties.holdsEnd(p, z));
        Ties.tie(z, Spot.HANDS, null);
        act(p, TieActionPacket.LEAD, z.getId(), 0);
        assertTrue(Ties.holdsEnd(p, z));
        // A second LEAD request by the same holder lets the end go.
        act(p, TieActionPacket.LEAD, z.getId(), 0);
        assertFalse(Ties.holdsEnd(p, z));
    }
}
