/*
 * Stand-in for the host's net.minecraftforge.event.ForgeEventFactory: only the members the mod calls.
 * Each posts its event on the game bus and reads the answer back.
 */
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.eventbus.api.Event;

public class ForgeEventFactory {
    /** A player's item broke in use; nothing in this stand-in listens for it. */
    public static void onPlayerDestroyItem(Player player, ItemStack stack, InteractionHand hand) {
    }

    public static void onLivingConvert(LivingEntity from, LivingEntity to) {
        MinecraftForge.EVENT_BUS.post(new LivingConversionEvent.Post(from, to));
    }

    /** A listener's ALLOW or DENY decides; DEFAULT leaves the mobGriefing game rule. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        EntityMobGriefingEvent event = new EntityMobGriefingEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
        Event.Result result = event.getResult();
        return result == Event.Result.DEFAULT ? level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) : result == Event.Result.ALLOW;
    }

    /** True when the entity may destroy the block. */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !MinecraftForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos, state));
    }

    /** True when a listener turned the impact from its default course. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(projectile, ray);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT;
    }
}
