/*
 * Checks that player blows can cut a limb partway instead of taking it off. The first test offers
 * HitShapes a measured zombie shape and strikes two zombies with an iron sword at 30 damage, one
 * with limb loss off and one with it on. Only the second zombie's left arm must end cut at a level
 * strictly between LimbCut.LOST_AT and LimbCut.WHOLE, with no limb lost outright. The second test
 * forgets the offered shape, so HitShapes has no measured zombie shape, and expects a cleaver blow
 * on a raised zombie to leave the right leg partly cut. Limb loss is set back to false after every
 * blow.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.item.VisceralItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SeveringTest {
    /**
     * Builds a box for one region from a centre (x, y) with z at 0 and extents hx, hy; the depth
     * and the trailing arguments are the same for every box.
     */
    private static HitShapes.Box box(BodyRegion region, float x, float y, float hx, float hy) {
        return new HitShapes.Box(region, x, y, 0, hx, hy, 0.125f, 0, 0, 0, 1);
    }

    @Test
    void aSwordSlashAcrossAForearmCutsTheArmThereWithLimbLossOn() {
        ServerLevel level = Started.level();
        // The zombie's shape, as a trusted client measures and sends it.
        HitShapes.offerType(EntityType.ZOMBIE, List.of(box(BodyRegion.HEAD, 0, 1.75f, 0.25f, 0.25f),
            box(BodyRegion.TORSO, 0, 1.125f, 0.25f, 0.375f), box(BodyRegion.LEFT_ARM, 0.375f, 1.125f, 0.125f, 0.375f),
            box(BodyRegion.RIGHT_ARM, -0.375f, 1.125f, 0.125f, 0.375f), box(BodyRegion.LEFT_LEG, 0.125f, 0.375f, 0.125f, 0.375f),
            box(BodyRegion.RIGHT_LEG, -0.125f, 0.375f, 0.125f, 0.375f)), UUID.randomUUID(), true);
        // Both zombies take the same blow; only the limb-loss setting differs.
        Zombie whole = struck(level, false), cut = struck(level, true);
        // The cut arm must not count as lost.
        assertEquals(0, Combat.lostLimbs(cut));
        int at = Combat.cutLevel(cut, BodyRegion.LEFT_ARM);
        assertTrue(at > LimbCut.LOST_AT && at < LimbCut.WHOLE, "cut at " + at);
        // With limb loss off, the same slash leaves the arm whole.
        assertEquals(LimbCut.WHOLE, Combat.cutLevel(whole, BodyRegion.LEFT_ARM));
    }

    @Test
    void aCleaverChopOnTheLegOfAZombieNoClientMeasuredCutsItAgainstTheManShape() {
        ServerLevel level = Started.level();
        // HitShapes keeps offered shapes in static state shared by every test in the run, and test
        // order isn't fixed, so the shape from the other test is dropped here.
        HitShapes.forgetType(EntityType.ZOMBIE);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "butcher"));
        // x 3000 keeps this pair away from other tests' entities; the 0.12 offset puts the swing
        // just to the -x side of the zombie's centre.
        player.setPos(3000 - 0.12, 0, 0);
        // A positive pitch looks downward, so the swing descends toward the lower body.
        player.setXRot(35);
        level.addFreshEntity(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(VisceralItems.CLEAVER.get()));
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // On a step, so the blow meets its leg halfway down.
        zombie.setPos(3000, 0.8, 1.2);
        level.addFreshEntity(zombie);
        VisceralConfig.COMMON.limbLoss.set(true);
        try {
            zombie.hurt(level.damageSources().playerAttack(player), 30);
        } finally {
            VisceralConfig.COMMON.limbLoss.set(false);
        }
        // Only the right leg is checked; the blow must leave it partly cut, not lost and not
        // whole.
        int at = Combat.cutLevel(zombie, BodyRegion.RIGHT_LEG);
        assertTrue(at > LimbCut.LOST_AT && at < LimbCut.WHOLE, "cut at " + at);
    }

    /** A zombie struck by a player's heavy iron-sword slash low on its left arm, limb loss on or off. */
    private static Zombie struck(ServerLevel level, boolean limbLoss) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "swordsman"));
        // x 0.38 lines the player up with x 0.375, where the offered left-arm box is centred.
        player.setPos(0.38, 0, 0);
        player.setXRot(30);
        level.addFreshEntity(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(0, 0, 1.5);
        level.addFreshEntity(zombie);
        // The setting is applied just for this blow and reset in finally, so each call and later
        // test starts with limb loss off.
        VisceralConfig.COMMON.limbLoss.set(limbLoss);
        try {
            zombie.hurt(level.damageSources().playerAttack(player), 30);
        } finally {
            VisceralConfig.COMMON.limbLoss.set(false);
        }
        return zombie;
    }
}
