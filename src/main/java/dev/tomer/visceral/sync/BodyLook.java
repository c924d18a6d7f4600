/*
 * Cuts a dead mob's saved NBT down to the tags not listed as entity state, checks its size, and
 * later merges that subset onto another entity's own data before loading it back. of() produces
 * the look and apply() consumes it. Both pass through keep(), so a look is filtered again before
 * it is applied. Any failure is logged, and nothing is applied.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.LogOnce;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The look of a dead mob: its saved NBT minus the tags that describe the entity rather than
 * its appearance, so a stand-in can be dressed like the corpse.
 */
public final class BodyLook {

    private BodyLook() {
    }

    /** Largest serialized look kept; a bigger one is dropped. */
    public static final int MAX_BYTES = 4096;

    /**
     * Saved tags that are not part of the look. Anything not listed here is kept.
     */
    static final Set<String> NOT_LOOK = Set.of(
            "Pos", "Motion", "Rotation", "UUID", "Health", "DeathTime", "HurtTime",
            "HurtByTimestamp", "FallDistance", "FallFlying", "Fire", "Air", "OnGround",
            "Invulnerable", "PortalCooldown", "AbsorptionAmount", "Brain", "Attributes", "ActiveEffects",
            "Inventory", "Offers", "Gossips", "Xp", "LastRestock", "LastGossipDecay", "RestocksToday",
            "Passengers", "Leash",
            "ArmorItems", "HandItems", "ArmorDropChances", "HandDropChances",
            "ForgeCaps", "ForgeData", "NeoForgeData", "neoforge:attachments",
            "Items", "Tags",
            "NoAI", "PersistenceRequired", "CanPickUpLoot", "LeftHanded", "Silent",
            "NoGravity", "Glowing", "TicksFrozen", "HasVisualFire",
            "InLove", "LoveCause", "Age", "ForcedAge", "Owner", "Trusting", "Sitting",
            "AngerTime", "AngryAt", "DeathLootTable", "DeathLootTableSeed",
            "bukkit", "Paper", "Spigot");

    /** A copy of {@code all} without the tags in {@link #NOT_LOOK}. */
    static CompoundTag keep(CompoundTag all) {
        // Keys match by exact top-level name only, so a nested compound under a kept key is copied
        // whole. Each value is copied, so later edits to the look do not touch the source tag.
        CompoundTag look = new CompoundTag();
        for (String key : all.getAllKeys()) {
            if (NOT_LOOK.contains(key)) {
                continue;
            }
            look.put(key, all.get(key).copy());
        }
        return look;
    }

    /**
     * Lays a look over the stand-in's own saved data and loads the result back into it.
     */
    public static void apply(LivingEntity body, @Nullable CompoundTag look) {
        if (look == null || look.isEmpty()) {
            return;
        }
        try {
            CompoundTag own = body.saveWithoutId(new CompoundTag());
            // keep() runs again here, so a look that arrives from elsewhere cannot bring stripped
            // tags back.
            own.merge(keep(look));
            body.load(own);
        } catch (RuntimeException e) {
            // a bad look leaves the stand-in undressed, nothing worse
            LogOnce.warn("dressing a dead body's stand-in", e);
        }
    }

    /**
     * Returns null for a player, for a look left with no tags after filtering, for one over
     * MAX_BYTES, and when saving throws. Any non-null result is non-empty and within the size
     * limit.
     */
    @Nullable
    public static CompoundTag of(LivingEntity dead) {
        // players are not dressed through this
        if (dead instanceof Player) {
            return null;
        }
        try {
            CompoundTag look = keep(dead.saveWithoutId(new CompoundTag()));
            return !look.isEmpty() && bytes(look) <= MAX_BYTES ? look : null;
        } catch (RuntimeException e) {
            LogOnce.warn("reading a dead body's look", e);
            return null;
        }
    }

    /**
     * The uncompressed NBT size of a tag, or {@link Integer#MAX_VALUE} if it cannot be written.
     */
    static int bytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(out));
            // This is the size of plain NbtIo.write output, before any compression. An IOException
            // maps to MAX_VALUE, so the size check in of() rejects the tag.
            return out.size();
        } catch (IOException e) {
            return Integer.MAX_VALUE;
        }
    }
}
