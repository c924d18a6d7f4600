/*
 * Covers arrows stuck in bodies. A sleep dart owned by an archer is made to hit a zombie by
 * posting a projectile impact event, and is then removed from the world. The archer can still grip
 * and pull it by its id; the pull reports flesh, and the arrow item lands in the archer's first
 * slot. An unowned dart that hits a creative player leaves nothing stuck in him.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.sleep.SleepDart;
import dev.tomer.visceral.sleep.SleepRegistry;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import org.junit.jupiter.api.Test;

class ArrowPullsTest {
    @Test
    void anArrowPulledOutOfABodyGoesBackToItsArcher() {
        ServerLevel level = Started.level();
        ServerPlayer archer = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "archer"));
        archer.setPos(40, 0, 0);
        level.getServer().getPlayerList().placeNewPlayer(new Connection(), archer);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(40, 0, 2);
        level.addFreshEntity(zombie);
        SleepDart arrow = new SleepDart(SleepRegistry.ARROW_ENTITY.get(), archer, level, null);
        level.addFreshEntity(arrow);
        Vec3 at = zombie.position().add(0, 1, 0);
        // The impact is posted straight on the Forge bus, so the stuck arrow is recorded by
        // handling the event, not by any flight.
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(zombie, at)));
        // The entity is gone from here on. The pull below still works from the id alone, so the
        // record outlives the entity.
        arrow.discard();

        // The hit point serves as both points passed to grip and pull.
        archer.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        assertTrue(ArrowPulls.grip(archer, arrow.getId(), zombie.getId(), at, at));
        assertEquals(ArrowPulls.Result.FROM_FLESH, ArrowPulls.pull(archer, arrow.getId(), zombie.getId(), at, at));
        // Slot 0 is the first hotbar slot, and the pulled arrow comes back as the sleeping-arrow
        // item.
        assertEquals(SleepRegistry.SLEEPING_ARROW.get(), archer.getInventory().getItem(0).getItem());
    }

    @Test
    void anArrowThatHitsACreativePlayerBouncesOffAndIsNotStuckInHim() {
        ServerLevel level = Started.level();
        ServerPlayer builder = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "builder"));
        builder.setPos(50, 0, 0);
        builder.setGameMode(GameType.CREATIVE);
        // This constructor gives the dart no owner, unlike the archer's dart above.
        SleepDart arrow = new SleepDart(SleepRegistry.ARROW_ENTITY.get(), level);
        level.addFreshEntity(arrow);
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(builder, builder.position().add(0, 1, 0))));
        // The builder is never added to the level; the check is only that nothing is recorded as
        // stuck in him.
        assertTrue(ArrowPulls.stuckIn(builder).isEmpty());
    }
}
