/*
 * Keeps a dead body's things with it, on the server side only. The death handler copies the body's
 * worn gear into the weak WORN map and sends it to nearby clients. The drops handler then removes
 * that entry and either hands it, with the drops, to MobLoot for mobs that don't keep loot, or
 * builds a LootBag, fills it from the drops and trims the drops to what the bag couldn't hold.
 * Gear reaches the bag only when the death handler ran before the drops handler for that entity;
 * otherwise the map yields null. Players' bags are remembered in LATEST for the respawn message,
 * and client requests to open or move a bag are checked against distance, reach and a safe landing
 * spot.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.Humans;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a dead body's things with it.
 *
 * <p>{@link #onDeath} records what the body wore, {@link #onDrops} moves the drops of a body
 * that keeps its loot into a {@link LootBag}, and the remaining handlers deal with opening,
 * moving and announcing that bag.
 */
public final class Loot {

    /**
     * Each player's most recent bag, held <b>weakly</b> so this map never keeps a bag alive.
     * Never persisted.
     */
    private static final Map<UUID, java.lang.ref.WeakReference<dev.tomer.visceral.loot.LootBag>> LATEST =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only static members, so the class is never instantiated.
     */
    private Loot() {}

    /**
     * Whether a dead body keeps its things. For a player that is when the loaded grave mods leave
     * them to the body; for anything else, when it is a human.
     */
    static boolean keepsLoot(LivingEntity dead) {
        if (dead instanceof Player) {
            // A player's case depends only on the loaded grave mods and never on the player
            // themselves.
            return dev.tomer.visceral.loot.GraveMods.playerThings(dev.tomer.visceral.loot.GraveMods.loaded(), true)
                    == dev.tomer.visceral.loot.GraveMods.Keeper.BODY;
        }
        return Humans.isHuman(dead);
    }

    // Copies what the body wore, sends it to everyone tracking the body and keeps it for the drops.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity dead = event.getEntity();
        // Only the server snapshots gear and sends it, so clients never fill WORN.
        if (dead.level().isClientSide()) return;
        dev.tomer.visceral.LogOnce.guard("what a body wore as it died", () -> {
            // The array is indexed by slot ordinal, so its order matches EquipmentSlot.values()
            // for whoever reads it.
            ItemStack[] worn = new ItemStack[net.minecraft.world.entity.EquipmentSlot.values().length];
            for (net.minecraft.world.entity.EquipmentSlot s : net.minecraft.world.entity.EquipmentSlot.values()) {
                // Copies are taken so that later changes to the entity's own stacks, such as drops
                // being made, leave the snapshot as it was at death.
                worn[s.ordinal()] = dead.getItemBySlot(s).copy();
            }
            // Grave mods may adjust what the body is shown wearing.
            worn = dev.tomer.visceral.loot.GraveMods.bodyGear(dead, worn);
            // Clients receive the entity id together with the gear, possibly as adjusted by grave
            // mods.
            dev.tomer.visceral.net.VisceralNetwork.sendToTrackers(
                    dead, new dev.tomer.visceral.net.DeathGearPacket(dead.getId(), worn));
            // It is stored only after the send succeeds. If anything inside the guard throws,
            // there is no entry and the drops handler gets null.
            WORN.put(dead, worn);
        });
    }

    // Gear each body wore when it died, keyed weakly by the entity.
    private static final Map<net.minecraft.world.entity.LivingEntity, ItemStack[]> WORN =
            dev.tomer.visceral.EntityKeys.weakMap();

    /**
     * Range in blocks, the same 24-block limit that onBody applies to both the player-to-bag and
     * the player-to-point distance.
     */
    static final double MOVER_RANGE = 24.0;

    /**
     * Reach in blocks, the same 5.5 limit that inReach compares against.
     */
    static final double LOOT_REACH = 5.5;

    /**
     * How far short of the target a blocked ray may stop and still count as clear; squared, that
     * is 0.5625.
     */
    static final double WALL_SLACK = 0.75;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        net.minecraft.world.entity.LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) return;

        // Removing the entry here keeps a mob's snapshot from lingering once its drops are
        // handled; worn may be null.
        if (dead instanceof Mob mob && !keepsLoot(dead)) {
            // A mob that doesn't keep loot in a bag keeps the gear it died in with its body.
            ItemStack[] worn = WORN.remove(dead);
            dev.tomer.visceral.LogOnce.guard("keeping a mob's gear with its body",
                    () -> MobLoot.onDrops(mob, event, worn));
            return;
        }

        // With bags turned off in config, player and human drops fall as usual.
        if (!dev.tomer.visceral.config.VisceralConfig.COMMON.lootBags.get()) return;

        // Another grave mod may own these drops; leave them to it.
        if (!keepsLoot(dead)) return;
        // No drops means no bag is spawned at all.
        if (event.getDrops().isEmpty()) return;

        LootBag bag;
        java.util.List<ItemEntity> moved = new java.util.ArrayList<>();
        java.util.List<ItemStack> remaining = new java.util.ArrayList<>();
        try {
            // Creation may yield null, and then nothing changes.
            bag = Entities.create(VisceralEntities.LOOT_BAG.get(), dead.level());
            if (bag == null) return;
            // The worn gear may be null if the death handler stored nothing for this body.
            bag.setup(dead, dead.position(), WORN.remove(dead));

            // Offer each drop to the bag and remember what it could not take.
            for (ItemEntity drop : event.getDrops()) {
                // The bag is offered a copy, so the real drop stays whole until the bag is safely
                // in the world.
                ItemStack leftover = bag.add(drop.getItem().copy());
                moved.add(drop);
                remaining.add(leftover);
            }

            // Both early returns come before any drop is touched, so an empty bag or one the level
            // rejected leaves every drop as it was.
            if (bag.isEmpty()) return;                        // nothing was stored — they drop as usual
            // If the bag never made it into the world, the drops stay as they are.
            if (!dead.level().addFreshEntity(bag)) return;
        } catch (RuntimeException e) {
            // On any failure the drops are left untouched, so nothing is lost.
            dev.tomer.visceral.LogOnce.warn("keeping a dead player's things with their body (they dropped as usual)", e);
            return;
        }

        // Only players get an entry, which replaces any earlier bag of theirs.
        if (dead instanceof Player) LATEST.put(dead.getUUID(), new java.lang.ref.WeakReference<>(bag));

        // Cancel the drops the bag took whole; shrink the rest to what it left behind.
        for (int i = 0; i < moved.size(); i++) {
            // moved and remaining are filled in step, so index i pairs a drop with what the bag
            // left of it.
            ItemEntity drop = moved.get(i);
            ItemStack leftover = remaining.get(i);
            if (leftover.isEmpty()) event.getDrops().remove(drop);   // all moved -> cancel it
            else {
                // For example, a 64-item drop of which the bag took 40 stays in the world as a
                // 24-item stack.
                drop.setItem(leftover);
            }
        }
    }

    /**
     * A player's request about a bag: with {@code open} set, open it for them; otherwise move it
     * to {@code at}, if both the player and that point are near and the point is safe.
     */
    public static void onBody(ServerPlayer player, int bagId, net.minecraft.world.phys.Vec3 at, boolean open) {
        // The id comes from the client, so anything that is not a live LootBag is ignored.
        net.minecraft.world.entity.Entity e = player.level().getEntity(bagId);
        if (!(e instanceof LootBag bag) || !bag.isAlive()
                || !Double.isFinite(at.x + at.y + at.z)) return;   // NaN or infinite coordinates pass no check
        if (open) {
            if (!bag.openFor(player)) {
                // Only living, non-spectating players are told why it didn't open.
                if (player.isAlive() && !player.isSpectator())
                    player.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable("visceral.loot.out_of_reach"), true);
            }
            return;
        }
        // Squared distances are compared, so both limits are 576, strictly less than.
        if (player.distanceToSqr(bag) >= MOVER_RANGE * MOVER_RANGE) return;
        if (player.distanceToSqr(at) >= MOVER_RANGE * MOVER_RANGE) return;
        // The move happens only after both distance checks and the safety check pass.
        if (!safeFor(player.level(), at)) return;
        bag.moveToBody(at);
    }

    /** Is this a sane place for a body: above the world's bottom, loaded, with no lava, fire or
     *  magma around it, and ground or water within a few blocks below. */
    static boolean safeFor(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 at) {
        // Coordinates are floored, so a y of 64.9 checks the block at y 64.
        net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(at);
        // A point at the world's minimum y is refused as well, not only points below it.
        if (feet.getY() <= Entities.minY(level)) return false;   // below the world
        if (!level.isLoaded(feet)) return false;
        // No lava, fire or magma in the surrounding 3x3x3.
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                feet.offset(-1, -1, -1), feet.offset(1, 1, 1)))
        {
            net.minecraft.world.level.block.state.BlockState cell = level.getBlockState(p);
            // The scan covers 27 cells, including the feet cell itself.
            if (cell.getFluidState().is(net.minecraft.tags.FluidTags.LAVA))
                return false;
            if (cell.is(net.minecraft.tags.BlockTags.FIRE)
                    || cell.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK))
                return false;
        }

        // Walk down until the first solid block or water; lava on the way is unsafe.
        int dropReach = 4;
        net.minecraft.core.BlockPos.MutableBlockPos probe = feet.mutable();
        // At most dropReach + 1 = 5 cells are checked, starting at the feet. With feet at y 70, a
        // floor at 66 is found, but one at 65 is not, and the point is refused.
        for (int fall = 0; fall <= dropReach && probe.getY() > Entities.minY(level); fall++) {
            net.minecraft.world.level.block.state.BlockState cell = level.getBlockState(probe);
            if (cell.getFluidState().is(net.minecraft.tags.FluidTags.LAVA))
                return false;
            if (!cell.getCollisionShape(level, probe).isEmpty()
                    || cell.getFluidState().is(net.minecraft.tags.FluidTags.WATER))
                return true;     // reached the floor (or water) at a safe depth
            probe.move(0, -1, 0);
        }
        return false;            // nothing solid within reach
    }

    /**
     * Tells a respawning player about their latest bag, if it is still there and not empty.
     * Leaving the End is not a death, so it says nothing then.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only server players are handled.
        if (event.isEndConquered() || !(event.getEntity() instanceof ServerPlayer p)) return;
        dev.tomer.visceral.LogOnce.guard("telling a player where their things are", () -> {
            // Removing the entry means a bag is announced at most once, on the first respawn after
            // it was recorded.
            java.lang.ref.WeakReference<LootBag> ref = LATEST.remove(p.getUUID());
            LootBag bag = ref == null ? null : ref.get();
            if (bag == null || !bag.isAlive() || bag.isEmpty()) return;
            p.sendSystemMessage(bag.summary());
        });
    }

    /**
     * Whether the player can reach this bag: alive, not spectating, close enough, and nothing
     * solid in the way.
     */
    static boolean inReach(net.minecraft.world.entity.player.Player player, LootBag bag) {
        return inReach(player, bag.position());
    }

    /** Reach to an arbitrary point. */
    static boolean inReach(net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.Vec3 at) {
        // 5.5 squared is 30.25; a point exactly at that distance still counts.
        if (!player.isAlive() || player.isSpectator()
                || player.distanceToSqr(at) > LOOT_REACH * LOOT_REACH) return false;
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        // The ray aims 0.2 above the point, so a floor block directly under a bag on the ground
        // doesn't block it.
        net.minecraft.world.phys.Vec3 target = at.add(0, 0.2, 0);
        // Only block collision shapes count as cover; fluids and entities don't.
        net.minecraft.world.phys.BlockHitResult r = player.level().clip(new net.minecraft.world.level.ClipContext(
                eye, target, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        // A ray that hits a block just before the target still counts, through clearTo's slack.
        return clearTo(r.getType() == net.minecraft.world.phys.HitResult.Type.MISS,
                r.getLocation(), target);
    }

    /**
     * Clear if the ray missed every block, or stopped within {@link #WALL_SLACK} of the target.
     */
    public static boolean clearTo(boolean missed, net.minecraft.world.phys.Vec3 stop,
            net.minecraft.world.phys.Vec3 to) {
        // For example, a ray stopping 0.7 short gives 0.49 ≤ 0.5625 and is clear, while one
        // stopping 0.8 short gives 0.64 and is blocked.
        return missed || stop.distanceToSqr(to) <= WALL_SLACK * WALL_SLACK;
    }
}
