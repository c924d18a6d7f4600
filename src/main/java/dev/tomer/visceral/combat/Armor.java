/*
 * Resolves blows against worn armour on the server, either cell by cell or, in the simple mode,
 * only for bullets against tough pieces. A LivingAttackEvent enters meetBlow, which traces where
 * the blow met the body (spotOf, spotOnLine, struck), picks the cell over that spot (cellOn),
 * resolves it through ArmourCells, and writes the wear, marks, holes and stains back into the
 * item's data. The outcome is stored as a Result stamped with the entity and the game tick.
 * Handlers later in the same tick (onHurt, onKnockBack, forceScale, gore) read it, so resolution
 * has to happen in the attack event first. Tick-stamped per-entity maps let one shot that lands
 * twice in a tick be resolved, worn and answered only once, and the mode, attribute modifiers,
 * anvil repairs and vanilla durability loss are all kept in step with the cell state.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.combat.armour.ArmourAnswer;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.combat.armour.ArmourCoverage;
import dev.tomer.visceral.combat.armour.ArmourDebug;
import dev.tomer.visceral.combat.armour.ArmourHits;
import dev.tomer.visceral.combat.armour.ArmourKind;
import dev.tomer.visceral.combat.armour.ArmourMode;
import dev.tomer.visceral.combat.armour.Barding;
import dev.tomer.visceral.combat.armour.CoverSpot;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.FracturePointCompat;
import dev.tomer.visceral.compat.TaczHits;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.ImpulseCurve;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.hit.ShotDraw;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.hit.SwingDirection;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.loot.MobLoot;
import dev.tomer.visceral.mixin.LivingEntityAccessor;
import dev.tomer.visceral.net.ArmourHitPacket;
import dev.tomer.visceral.net.ArmourModePacket;
import dev.tomer.visceral.net.FlingPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.DamageMath;
import dev.tomer.visceral.platform.Gear;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.SoundRefs;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.ItemAttributeModifierEvent;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.platform.event.entity.player.AnvilRepairEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.sound.ServerSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Armour resolved per cell. A blow is met by the plate it lands on, wears that plate's cell,
 * leaves marks, holes and stains on the item, and only what gets through reaches the body.
 *
 * <p>Everything here runs on the server where the blow lands. The cell state is kept in the
 * item's own data, so it travels with the item to whatever client draws it.</p>
 */
public final class Armor {

    /**
     * Only static state and event handlers live here, so the class is never instantiated.
     */
    private Armor() {}

    /** an operator override of the configured mode; null uses the config */
    @Nullable private static volatile ArmourMode modeOverride;

    /** the mode the server last sent, or null where none was received */
    @Nullable private static volatile ArmourMode serverSays;

    /** records the mode the server sent, or clears it with null */
    public static void serverSays(@Nullable final ArmourMode found) {
        serverSays = found;
    }

    /**
     * overrides the configured mode, or clears the override
     *
     * @param found the mode to use, or null to go back to the config
     */
    public static void overrideMode(@Nullable final ArmourMode found) {
        modeOverride = found;
    }

    /** the override if one is set, otherwise the configured mode */
    public static ArmourMode mode() {
        // The volatile field is read once into a local, so an override cleared by another thread
        // between the null check and the return cannot make this method return null.
        final ArmourMode forced = modeOverride;
        return forced != null ? forced : VisceralConfig.COMMON.armourMode.get();
    }

    /** whether blows are resolved per armour cell */
    public static boolean detailed() {
        return mode() == ArmourMode.DETAILED;
    }

    /**
     * whether worn pieces are drawn with their cells. This is what the server said, where it
     * said anything, and otherwise what the local config says.
     *
     * @return whether pieces are drawn in detail, false while the config is not loaded
     */
    public static boolean drawsDetailed() {
        // Read once for the same reason as in mode(): the server's word is checked and used from
        // one snapshot.
        final ArmourMode said = serverSays;
        if (said != null) {
            return said == ArmourMode.DETAILED;
        }
        // If the config is read before it has loaded, it throws IllegalStateException, and the
        // catch turns that into "not detailed", so drawing code can call this early without
        // failing.
        try {
            return VisceralConfig.COMMON.armourMode.get() == ArmourMode.DETAILED;
        } catch (final IllegalStateException notLoaded) {
            return false;
        }
    }

    /** tells a joining player which mode the server uses */
    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players get the packet, and it carries mode(), so an operator override
        // is what a newcomer is told rather than the raw config value.
        if (event.getEntity() instanceof final ServerPlayer player) {
            VisceralNetwork.sendTo(player, new ArmourModePacket(mode()));
        }
    }

    /** what was last sent out, so it is sent out again only when it has actually changed */
    @Nullable private static ArmourMode told;

    /** every twenty ticks it looks to see whether the mode has changed, and says so if it has */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Runs once per second of game time: at the END phase of every tick whose count divides by
        // 20, such as ticks 40 and 60 but not 41. A mode change therefore reaches clients at most
        // about twenty ticks late.
        if (event.phase != TickEvent.Phase.END || event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        final ArmourMode now = mode();
        // The field told starts as null, so the first check after the server starts always
        // broadcasts, even to players onLogin has already told.
        if (now == told) {
            return;
        }
        told = now;
        // Every online player gets the new mode, so their drawing (drawsDetailed) switches
        // together with the server's resolution.
        for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            VisceralNetwork.sendTo(player, new ArmourModePacket(now));
        }
    }

    /** the worn piece that a body region takes its protection from */
    @Nullable
    public static EquipmentSlot slotFor(final BodyRegion region) {
        // This switch expression has no default branch, so adding a BodyRegion constant will not
        // compile until it is mapped here. Arms take their protection from the chest piece, and
        // both legs from the leggings.
        return switch (region) {
            case HEAD -> EquipmentSlot.HEAD;
            case TORSO, LEFT_ARM, RIGHT_ARM -> EquipmentSlot.CHEST;
            case LEFT_LEG, RIGHT_LEG -> EquipmentSlot.LEGS;
        };
    }

    /** whether an armour piece counts as metal rather than soft */
    public static boolean isMetal(final ItemStack stack) {
        // Anything that is not an ArmorItem is never metal here, whatever its material.
        if (!(stack.getItem() instanceof ArmorItem)) {
            return false;
        }
        // a piece the operator tiered goes by its tier
        if (configured(stack) != null) {
            // With a configured tier, every tier above LEATHER counts as metal, so a
            // leather-looking item the operator tiers as IRON is treated as metal.
            return tierOf(stack) != ArmourCells.Tier.LEATHER;
        }
        // Without a configured tier, only the SOFT kind that ArmourKind derives from the item id
        // and equip sound is non-metal.
        return kindOf(stack) != ArmourKind.SOFT;
    }

    /** what kind a piece is, from its item id and its equip sound */
    private static ArmourKind kindOf(final ItemStack stack) {
        // A missing registry key or equip sound becomes an empty string, so ArmourKind.of always
        // gets two non-null strings.
        final ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        final ResourceLocation equip = stack.getItem() instanceof ArmorItem ? Gear.equipSound(stack) : null;
        final String sound = equip == null ? "" : equip.getPath();
        return ArmourKind.of(key == null ? "" : key.getPath(), sound);
    }

    /**
     * the tier a piece meets a blow at: the configured tier, then the vanilla material, and for
     * other materials a tier worked out from its defence and toughness
     *
     * @param stack a worn piece
     * @return the tier a blow is met at on this piece
     */
    public static ArmourCells.Tier tierOf(final ItemStack stack) {
        // riding gear takes its configured tier, or failing that its own
        if (Barding.is(stack)) {
            // Riding gear is checked before the ArmorItem test, so it never falls through to the
            // LEATHER default below, even when it is not an ArmorItem.
            final ArmourCells.Tier forced = configured(stack);
            return forced != null ? forced : Barding.tierOf(stack);
        }
        if (!(stack.getItem() instanceof ArmorItem)) {
            // Any other non-armour stack is met at the weakest tier.
            return ArmourCells.Tier.LEATHER;
        }
        // an operator-configured tier wins
        final ArmourCells.Tier forced = configured(stack);
        if (forced != null) {
            return forced;
        }
        // Known vanilla materials map directly: leather, diamond and netherite to their own tiers,
        // and every other named material (chain, gold, iron, turtle) to IRON. Only OTHER goes on
        // to the computed tier below.
        final Gear.Material m = Gear.material(stack);
        if (m == Gear.Material.LEATHER) {
            return ArmourCells.Tier.LEATHER;
        }
        if (m == Gear.Material.NETHERITE) {
            return ArmourCells.Tier.NETHERITE;
        }
        if (m == Gear.Material.DIAMOND) {
            return ArmourCells.Tier.DIAMOND;
        }
        if (m != Gear.Material.OTHER) {
            return ArmourCells.Tier.IRON;
        }
        // other materials are tiered by their defence scaled to a chest piece, their toughness and
        // whether they resist fire
        final EquipmentSlot slot = Gear.armourSlot(stack);
        // Defence is scaled up to a chest-piece equivalent by dividing by the slot's chest share,
        // and the larger of that and the material's own chestplate defence is taken. With a share
        // of 0.5, for example, a helmet with defence 3 counts as 6. Attribute-added armour is
        // considered as well, in case the stack carries its armour only as modifiers.
        final double chest = Math.max(chestDefence(stack), Math.max(Gear.defense(stack),
            AttributeMods.added(stack, slot, Attributes.ARMOR)) / ArmourCells.chestShare(slot));
        final double toughness = Math.max(Gear.toughness(stack),
            AttributeMods.added(stack, slot, Attributes.ARMOR_TOUGHNESS));
        return ArmourCells.tierFor(chest, toughness, Stacks.fireResistant(stack));
    }

    /**
     * how hard a blow wears a piece's cells: turtle less, chain and gold more
     *
     * @param stack a worn piece
     * @return the multiple applied to a cell's loss
     */
    static double wearScale(final ItemStack stack) {
        // Stacks that are not armour wear at the plain rate.
        if (!(stack.getItem() instanceof ArmorItem)) {
            return 1;
        }
        // Turtle is checked before the kind, so a turtle piece gets 0.8 even if its id or sound
        // would classify it otherwise. A cell loss of 10 becomes 8 on turtle, 15 on chain and 20
        // on gold once callers round it.
        if (Gear.material(stack) == Gear.Material.TURTLE) {
            return 0.8;
        }
        return switch (kindOf(stack)) {
            case CHAIN -> 1.5;
            case GOLD -> 2;
            default -> 1;
        };
    }

    /** pieces the operator has settled the tier of, keyed by the item id written to the config */
    @Nullable
    private static ArmourCells.Tier configured(final ItemStack stack) {
        // An item without a registry key can never match a config line.
        final ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) {
            return null;
        }
        final String id = key.toString();
        // Each config line has the form "id=tier". Lines with no '=' or a leading '=' are skipped,
        // both sides are trimmed and the tier is upper-cased, so "minecraft:iron_helmet = diamond"
        // yields DIAMOND. The first line whose id matches decides: an unknown tier name on it
        // gives null at once, and later lines are not tried.
        for (final String line : VisceralConfig.COMMON.armourTiers.get()) {
            final int eq = line.indexOf('=');
            if (eq <= 0 || !line.substring(0, eq).trim().equals(id)) {
                continue;
            }
            try {
                return ArmourCells.Tier.valueOf(line.substring(eq + 1).trim().toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException bad) {
                return null;
            }
        }
        return null;
    }

    /** older keys that are removed from an item whenever its state is written */
    private static final String[] OLD_TAGS = {"VisceralWear", "VisceralHoles", "VisceralHoleSpots"};

    /**
     * the cell state of a piece. On a damageable piece other than netherite it is kept in line
     * with the durability.
     *
     * @param stack a worn piece
     * @param slot the slot it is worn in
     * @return its cell state
     */
    public static ArmourCells.State read(final ItemStack stack, final EquipmentSlot slot) {
        // The state is loaded even when the item has no cell data; State.load receives null then,
        // and the piece starts from its default cells.
        final var tag = ItemData.read(stack);
        final boolean has = tag != null && tag.contains("VisceralArmor");
        final ArmourCells.State s = ArmourCells.State.load(slot, has ? tag.getCompound("VisceralArmor") : null);
        // Netherite and non-damageable pieces keep their cells apart from durability, so no
        // reconciling happens for them.
        if (tierOf(stack) == ArmourCells.Tier.NETHERITE || !stack.isDamageableItem()) {
            return s;
        }
        if (has) {
            // the durability may have changed without the cells being written
            ArmourCells.reconcile(s, stack.getDamageValue(), stack.getMaxDamage());
        } else if (stack.getDamageValue() > 0) {
            // a piece already damaged before it had cells has them worn evenly to match
            s.wearEvenly(stack.getDamageValue() * 100d * s.integrity.length / stack.getMaxDamage());
        }
        return s;
    }

    /** writes the state back, removing it once the piece is pristine */
    public static void write(final ItemStack stack, final ArmourCells.State s) {
        // Older keys are removed on every write, so any item touched by this code ends up carrying
        // only the current key.
        ItemData.update(stack, tag -> {
            for (final String old : OLD_TAGS) {
                tag.remove(old);
            }
            // Dropping the key for a pristine state means a healed piece and a never-struck piece
            // look the same, and the ItemData.has checks in onAttributes and onRepaired skip both.
            if (s.pristine()) {
                tag.remove("VisceralArmor");
            } else {
                tag.put("VisceralArmor", s.save());
            }
        }); // a damageable piece other than netherite takes its durability from the cells
        // This runs after the cells are saved, so the durability bar always follows the cells.
        // Together with reconcile in read, cells and durability stay in step in both directions.
        if (stack.isDamageableItem() && tierOf(stack) != ArmourCells.Tier.NETHERITE) {
            stack.setDamageValue(ArmourCells.damageFor(s, stack.getMaxDamage()));
        }
    }

    /**
     * what one blow did to the armour, valid for the game tick it was resolved in
     *
     * @param time the game time the blow was resolved
     * @param source the blow
     * @param region where on the body the blow landed
     * @param cell the cell whose plate took it, or null where none did
     * @param outcome what the blow left for the flesh under it
     * @param spot the spot struck, or null where none was found
     */
    public record Result(long time, DamageSource source, @Nullable BodyRegion region,
                         @Nullable ArmourCells.Cell cell, ArmourCells.Outcome outcome,
                         @Nullable ArmourHits.Located spot) {}

    /**
     * Holds one Result per entity. A later blow resolved in the same tick replaces the earlier
     * one, and readers compare its time with the current game time, so old entries are ignored
     * rather than removed.
     */
    private static final Map<LivingEntity, Result> RESULTS = Collections.synchronizedMap(EntityKeys.weakMap());

    public static final double OTHER_PLATE_STOPS = 0.5;

    /**
     * the share of a blow's force that reaches the body
     *
     * @param target the stricken entity
     * @param source the blow, or null for any blow this tick
     * @return the share of the force, 1 where no result stands
     */
    public static double forceScale(final LivingEntity target, @Nullable final DamageSource source) {
        // Worked example: an outcome with force 0.6 makes a knockback of 1.0 into 0.6. The source
        // is matched by identity in result(), so a different DamageSource instance of the same
        // type finds nothing and yields 1.
        final Result r = result(target, source);
        return r == null ? 1 : r.outcome.force();
    }

    /** {@link #forceScale(LivingEntity, DamageSource)} for the flesh a blow left rather than the force it struck with */
    public static double fleshScale(final LivingEntity target, @Nullable final DamageSource source) {
        // With flesh 0.3, a 10-point blow reaches the body as 3. With no matching result this
        // tick, the full 1 is returned.
        final Result r = result(target, source);
        return r == null ? 1 : r.outcome.flesh();
    }

    /** the region a blow this tick was located on, if this blow is the one that was resolved */
    @Nullable
    public static BodyRegion locatedRegion(final LivingEntity target, final DamageSource source) {
        final Result r = result(target, source);
        return r == null ? null : r.region;
    }

    /**
     * the gore a blow this tick leaves on the body
     *
     * @param target the stricken entity
     * @return full gore or a bruise
     */
    public static ArmourCells.Gore gore(final LivingEntity target) {
        // Passes null as the source, so any blow resolved on this target this tick decides the
        // gore.
        final Result r = result(target, null);
        final ArmourCells.Gore g;
        if (r != null) {
            g = r.outcome.gore();
        } else {
            // a plate kept the blow out without a located result
            final Long covered = COVERED.get(target);
            // The COVERED entry is set in meetBlow when a plate kept a blow out without a located
            // spot, and it counts only within that same tick.
            g = covered != null && covered == target.level().getGameTime()
                ? ArmourCells.Gore.BRUISE : ArmourCells.Gore.FULL;
        }
        // another mod's plate may keep the blow to a bruise, by the share of it that was struck
        if (g == ArmourCells.Gore.FULL) {
            // This path can only soften FULL to BRUISE, never the other way. The other mod's
            // record must be from this tick, and FracturePointCompat decides from the current
            // region and the share of the struck part that was plate.
            final OtherPlate p = OTHER_PLATES.get(target);
            if (p != null && p.time() == target.level().getGameTime()
                    && FracturePointCompat.keepsToBruise(Combat.regionOf(target), p.share())) {
                return ArmourCells.Gore.BRUISE;
            }
        }
        return g;
    }

    /** another mod's plate struck this tick, and the share of it that was plate */
    private record OtherPlate(long time, double share) {}

    private static final Map<LivingEntity, OtherPlate> OTHER_PLATES = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * records that another mod's plate was struck this tick
     *
     * @param target what was struck
     * @param share how much of it was plate, clamped to 0..1; non-finite values are ignored
     */
    public static void otherPlate(final LivingEntity target, final double share) {
        // NaN and infinite shares are dropped, leaving whatever was recorded before. Otherwise the
        // share is clamped, so 1.4 is stored as 1 and -0.2 as 0.
        if (Double.isFinite(share)) {
            OTHER_PLATES.put(target, new OtherPlate(target.level().getGameTime(),
                Math.max(0, Math.min(1, share))));
        }
    }

    /** the tick a plate last kept a blow out without a located result */
    private static final Map<LivingEntity, Long> COVERED = Collections.synchronizedMap(EntityKeys.weakMap());

    /** the worn, intact cover over somewhere that was struck. */
    private record Cover(ItemStack piece, EquipmentSlot slot, BodyRegion region) {}

    /**
     * the intact piece worn over where a blow landed
     *
     * @param target who was struck
     * @param hit the blow
     * @return the cover, or null where the blow found nothing
     */
    @Nullable
    private static Cover coverOf(final LivingEntity target, final HitInfo hit) {
        // A blow without a point cannot be placed on the body, so it has no cover.
        if (hit.point() == null) {
            return null;
        }
        // riding gear is taken as covering the torso
        if (Barding.worn(target)) {
            // Any worn riding gear answers for the whole body as torso cover in the chest slot,
            // whatever the blow's actual point.
            return new Cover(Barding.of(target), EquipmentSlot.CHEST, BodyRegion.TORSO);
        }
        // a lying body is classified first and mapped to a slot; a standing one picks its slot
        // from where the hit landed
        final boolean lying = HitShapes.lying(target);
        // For a lying body the region comes first and the slot follows from it. For a standing
        // one, simpleSlot picks the slot (boots by height) and the region is classified only after
        // a piece has been found.
        BodyRegion region = lying ? BodyRegion.classify(target, hit) : null;
        final EquipmentSlot slot = !lying ? simpleSlot(target, hit)
            : region == null ? null : slotFor(region);
        final ItemStack worn = slot == null ? ItemStack.EMPTY : target.getItemBySlot(slot);
        // A piece within one point of breaking, such as 239 damage out of 240, counts as no cover
        // at all, just like an empty slot or a non-armour item.
        if (!(worn.getItem() instanceof ArmorItem) || (worn.isDamageableItem()
            && worn.getDamageValue() >= worn.getMaxDamage() - 1)) {
            return null;
        }
        if (region == null) {
            region = BodyRegion.classify(target, hit);
        }
        // A standing blow whose region cannot be classified gives no cover, even though a piece
        // sits in the slot.
        return region == null ? null : new Cover(worn, slot, region);
    }

    /** whether a blow resolved without a located spot went through, reused for the same shot this tick */
    private record Spotless(long time, int shot, boolean through) {}

    private static final Map<LivingEntity, Spotless> SPOTLESS = Collections.synchronizedMap(EntityKeys.weakMap());

    /** that outcome when the blow is the same shot already resolved this tick */
    @Nullable
    private static Spotless sameSpotless(final LivingEntity target, final DamageSource source, final long now) {
        // Reuse needs the same game tick, a known shot id, and a direct entity different from the
        // attacker. A melee hit, whose direct entity is the attacker, is therefore never reused;
        // only a projectile or other carried blow can repeat.
        final Spotless r = SPOTLESS.get(target);
        final int shot = shot(source);
        return r == null || r.time != now || shot == -1 || r.shot != shot
            || source.getDirectEntity() == source.getEntity() ? null : r;
    }

    /**
     * resolves a blow against a cover where no spot on the plate was located
     *
     * @param target who took it
     * @param level where
     * @param source the blow
     * @param hit where it came on them
     * @param cover the piece over where it landed
     * @param amount how much it was worth
     * @return whether it got through to the body
     */
    private static boolean plateTakes(final LivingEntity target, final ServerLevel level, final DamageSource source,
                                      final HitInfo hit, final Cover cover, final float amount) {
        final ItemStack worn = cover.piece();
        // Riding gear has no located cell on this path, so it is judged only by its remaining
        // durability and is not worn here; meetBlow wears it once per shot afterwards.
        if (Barding.is(worn)) {
            // riding gear is judged as a whole by its durability
            ArmourDebug.noSpot(source.getEntity(), target, true);
            return piercesWhole(worn, target, hit, source, amount);
        }
        // An armour-bypassing blow that TaczHits does not recognise as a round ends here as not
        // through, without reading or wearing any cell.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)
            && TaczHits.round(target, source.getDirectEntity(), true, amount) == null) {
            ArmourDebug.noSpot(source.getEntity(), target, true);
            return false;
        }
        final ArmourCells.Kind kind = kindOf(hit, source);
        // The damage is scaled by ShotDraw before strikeOf, which may replace it entirely with a
        // TaczHits round's own damage and piercing.
        final Strike strike = strikeOf(target, source, (float) (amount * ShotDraw.scale(source)));
        // which way the blow was coming
        Vec3 in = hit.direction() != null && hit.direction().lengthSqr() > 1.0E-8
            ? hit.direction() : target.getBoundingBox().getCenter().subtract(hit.point());
        in = in.lengthSqr() > 1.0E-8 ? in.normalize() : new Vec3(0, 0, 1);
        // These defaults hold only until a cell is found. The face, uv, point and normal are
        // replaced either by a located spot on the cover's region or, below, by a face worked out
        // from the blow's direction.
        ArmourCells.Cell cell = null;
        int face = 4;
        float u = 0;
        float v = 0;
        Vec3 at = hit.point();
        Vec3 normal = in.scale(-1);
        final ArmourHits.Located loc = ArmourHits.locate(target, hit.point(), null, in, false);
        // A located spot is used only when it falls on the cover's own region, so a trace that
        // lands on a neighbouring region cannot take a cell from the wrong piece.
        if (loc != null && loc.region() == cover.region()) {
            cell = ArmourCells.cellOf(cover.slot(), loc.region(), loc.n().x, loc.n().y, loc.n().z);
            if (cell != null) {
                face = loc.face();
                final float[] uv = loc.uv();
                u = uv[0];
                v = uv[1];
                at = loc.point();
                normal = loc.normal();
            }
        }
        // otherwise the face is taken from the blow's direction relative to the body
        if (cell == null) {
            // The incoming direction is turned into the body's frame using yBodyRot, and the face
            // it strikes against picks a cell on the cover's slot and region.
            face = CoverSpot.faceAgainst(CoverSpot.toBody(in.x, in.y, in.z, target.yBodyRot));
            cell = CoverSpot.cellOn(cover.slot(), cover.region(), face);
        }
        if (cell == null) {
            ArmourDebug.noSpot(source.getEntity(), target, true);
            return piercesWhole(worn, target, hit, source, amount);
        }
        // Tier and state are read from the piece itself. For a damageable piece, read has already
        // pulled its cells into line with its current durability.
        final ArmourCells.Tier tier = tierOf(worn);
        final ArmourCells.State s = read(worn, cover.slot());
        final int before = s.get(cell);
        final double dv = ImpulseCurve.deltaV(hit, 1, 100);
        // where the game does not wear the armour itself, the cell takes the wear here
        final boolean wears = !wornByGame(target);
        // Where the game wears the armour itself (players, and classes with their own hurtArmor),
        // resolve leaves the cell as is, because vanillaWear turns the game's durability loss into
        // cell wear. Otherwise resolveWearing takes the loss here, including the gameWear
        // equivalent of this blow.
        final ArmourCells.Outcome o = wears ? ArmourCells.resolveWearing(tier, before / 100d,
            strike.damage(), kind, strike.pierce(), gameWear(worn, s, amount))
            : ArmourCells.resolve(tier, before / 100d,
                                  strike.damage(), dv, kind, strike.pierce());
        final boolean through = o.gore() == ArmourCells.Gore.FULL;
        // Unbreakable tiers keep no marks, holes or stains, and nothing is written back.
        if (!tier.unbreakable()) {
            if (wears) {
                s.set(cell, before - o.loss());
            }
            s.addMark(ArmourCells.markOf(cell, face, u, v, strike.damage(), dv));
            // A hole is cut when this code did the wearing or when the blow went through; a
            // non-wearing blow that was stopped leaves only a mark.
            if (o.hole() > 0 && (wears || through)) {
                s.addHole(new ArmourCells.Hole(cell, face, u, v, o.hole()));
                if (through && Materials.bleeds(target)) {
                    // The stain is at least 0.08 across: a hole of 0.03 gives max(0.08, 0.066) =
                    // 0.08, and one of 0.05 gives 0.11.
                    s.addStain(new ArmourCells.Stain(cell, face, u, v,
                        Math.max(0.08F, o.hole() * 2.2F), 0.45F));
                }
            }
            write(worn, s);
        }
        final boolean stopped = stopped(o);
        // A blunt blow that was stopped and made no hole shows nothing. Every other outcome gets
        // particles and sounds, with a break shown when the cell went from above zero to zero.
        if (kind != ArmourCells.Kind.BLUNT || o.hole() > 0 || !stopped) {
            show(level, worn, at, o, before > 0 && s.get(cell) == 0, kind, stopped);
        }
        // a stopped sharp blow is answered: a bullet that left no hole, or a deflected arrow, ricochets
        if (stopped && kind != ArmourCells.Kind.BLUNT) {
            // A bullet is a ricochet only when it made no hole, and an arrow only when the outcome
            // deflected it. Other stopped sharp blows are answered without a ricochet.
            final boolean ricochet = kind == ArmourCells.Kind.BULLET && o.hole() <= 0
                || kind == ArmourCells.Kind.ARROW && o.deflect();
            answerBack(level, target, worn, at, normal, in, strike.damage(),
                ricochet, kind == ArmourCells.Kind.BULLET);
        }
        // The debug report receives the cell before and after, so an unchanged value shows that
        // the game, not this code, does the wearing.
        ArmourDebug.spotless(source.getEntity(), target, cell, before, s.get(cell),
            o, tier.name().toLowerCase(Locale.ROOT));
        return through;
    }

    /**
     * the cell points a blow's vanilla durability loss is worth on a piece
     *
     * @param worn the piece
     * @param s its cell state
     * @param amount how much the blow was worth
     * @return the loss to take off the cell, 1 on a piece without durability
     */
    static int gameWear(final ItemStack worn, final ArmourCells.State s,
                        final float amount) {
        // Vanilla wears a piece by about a quarter of the blow's damage, at least 1: a blow of 10
        // costs 2 durability and one of 3 costs 1.
        final int durability = Math.max(1, (int) (amount / 4));
        return worn.isDamageableItem() && worn.getMaxDamage() > 0
            ? gameWear(durability, s.integrity.length, worn.getMaxDamage()) : 1;
    }

    /**
     * the cell points a durability loss is worth on a piece of this many cells and this durability
     *
     * @param durability the durability lost
     * @param cells its cells
     * @param maxDamage its whole durability
     * @return points, between 1 and 100
     */
    static int gameWear(final int durability, final int cells, final int maxDamage) {
        // Worked example: 2 durability on an 8-cell piece with 240 maximum gives ceil(2 × 100 × 8
        // / 240) = ceil(6.67) = 7 cell points. The result is clamped to 1..100, and Math.max(1,
        // maxDamage) keeps a zero maximum from dividing by zero.
        return (int) Math.max(1, Math.min(100, Math.ceil(durability * 100d * cells / Math.max(1, maxDamage))));
    }

    /** per entity class, whether it declares its own hurtArmor */
    private static final Map<Class<?>, Boolean> WORN_BY_GAME = new ConcurrentHashMap<>();

    /** the runtime name of LivingEntity.hurtArmor, resolved once */
    @Nullable private static volatile String hurtArmorName;

    /**
     * whether the game wears the target's armour itself: players, and classes that declare their
     * own hurtArmor
     *
     * @param target wearing it
     * @return whether the game wears it
     */
    static boolean wornByGame(final LivingEntity target) {
        // Players always count. Any other class is checked by reflection once, and the answer is
        // cached per runtime class, so later blows on the same mob type cost only a map lookup.
        return target instanceof Player || WORN_BY_GAME
            .computeIfAbsent(target.getClass(), Armor::ownHurtArmor);
    }

    /** whether the class or a superclass below LivingEntity declares hurtArmor */
    private static boolean ownHurtArmor(final Class<?> c) {
        // The method name is found once through the platform's reflection helper, by the name
        // given, on LivingEntity. Any RuntimeException there falls back to the plain "hurtArmor",
        // and the result is kept in the volatile field for every later class.
        String name = hurtArmorName;
        if (name == null) {
            try {
                name = ObfuscationReflectionHelper
                    .findMethod(LivingEntity.class, "m_6472_", DamageSource.class, float.class).getName();
            } catch (final RuntimeException renamed) {
                // fall back to the mapped name
                name = "hurtArmor";
            }
            hurtArmorName = name;
        }
        // The walk stops before LivingEntity, so LivingEntity's own declaration never counts; only
        // an override in the class or in a superclass between it and LivingEntity makes this true.
        // LinkageError is caught because reflecting on a class's methods can fail to load types
        // they refer to, and that is treated as not declared.
        for (Class<?> k = c; k != null && k != LivingEntity.class && k != Object.class; k = k.getSuperclass()) {
            try {
                k.getDeclaredMethod(name, DamageSource.class, float.class);
                return true;
            } catch (final NoSuchMethodException | LinkageError notDeclared) {
                // not declared here, try the superclass
            }
        }
        return false;
    }

    /** the damage a blow strikes with and its armour piercing */
    record Strike(float damage, double pierce) {}

    /** an override of the configured piercing; null uses the config */
    @Nullable private static volatile Double piercingOverride;

    /** overrides the piercing setting, or clears the override with null */
    public static void overridePiercing(@Nullable final Double found) {
        piercingOverride = found;
    }

    /** how much a TaCZ round's armour piercing raises the piercing setting */
    static final double AP_GAIN = 1.5;

    /** the override if one is set, otherwise the configured piercing */
    static double piercingSetting() {
        // The volatile override is read once, so a concurrent clear cannot turn this into a null
        // unboxing.
        final Double forced = piercingOverride;
        return forced != null ? forced : VisceralConfig.COMMON.armourPiercing.get();
    }

    /**
     * the damage and piercing of a blow, taken from the TaCZ round where the blow is one
     *
     * @param target who took the blow
     * @param source the blow
     * @param felt the damage it deals
     * @return the damage and piercing to resolve it with
     */
    static Strike strikeOf(final LivingEntity target, final DamageSource source, final float felt) {
        // A round's armour piercing raises the setting proportionally. With setting 1.0 and armour
        // piercing 0.4, the piercing becomes 1 × (1 + 1.5 × 0.4) = 1.6, and the round's own damage
        // replaces the felt damage.
        final double setting = piercingSetting();
        final TaczHits.Round round = TaczHits.round(target, source.getDirectEntity(),
            source.is(DamageTypeTags.BYPASSES_ARMOR), felt);
        return round != null
            ? new Strike(round.damage(), setting * (1 + AP_GAIN * round.armourPiercing()))
            : new Strike(felt, setting);
    }

    /**
     * whether a blow pierces a piece judged as a whole by its durability
     *
     * @param piece the worn piece
     * @param target who would take it
     * @param hit where it met them
     * @param source the blow
     * @param amount its worth
     * @return whether the blow gets through to the body
     */
    private static boolean piercesWhole(final ItemStack piece, final LivingEntity target,
                                        final HitInfo hit, final DamageSource source, final float amount) {
        final ArmourCells.Kind kind = kindOf(hit, source);
        // blunt blows and explosions never pierce
        if (kind == ArmourCells.Kind.BLUNT || source.is(DamageTypeTags.IS_EXPLOSION)) {
            return false;
        }
        final Strike strike = strikeOf(target, source, (float) (amount * ShotDraw.scale(source)));
        // Wholeness is the fraction of durability left: 60 damage out of 240 gives 0.75, and a
        // piece without durability counts as whole.
        final double whole = !piece.isDamageableItem() || piece.getMaxDamage() <= 0 ? 1
            : 1 - piece.getDamageValue() / (double) piece.getMaxDamage();
        // The comparison is strict, so a blow whose power exactly equals the resistance is kept
        // out. keepsOut uses <= and so agrees on ties.
        return ArmourCells.power(strike.damage(), kind, strike.pierce())
            > ArmourCells.resistance(tierOf(piece), whole);
    }

    /**
     * whether a piece keeps a blow out, by the same power and resistance the cells are resolved with
     *
     * @param piece the worn piece
     * @param hit the blow
     * @return whether the piece keeps the blow out
     */
    public static boolean keepsOut(final ItemStack piece, final HitInfo hit) {
        // Callable from outside the attack path, so it checks its own inputs: empty stacks, items
        // that are neither armour nor riding gear, and blows without a point are never kept out.
        if (piece.isEmpty() || (!(piece.getItem() instanceof ArmorItem) && !Barding.is(piece))
            || hit.point() == null) {
            return false;
        }
        try {
            // The config may be read before loading here, and an unloaded config counts as armour
            // not deflecting.
            if (!VisceralConfig.COMMON.armourDeflects.get()) {
                return false;
            }
        } catch (final IllegalStateException notLoaded) {
            return false;
        }
        final ArmourCells.Kind kind;
        // The same speed threshold as kindOf makes a projectile a bullet, but here every slower
        // projectile counts as an arrow, with no trident or blunt split.
        if (hit.kind() == HitKind.HITSCAN || (hit.kind() == HitKind.PROJECTILE && hit.projectileSpeed() >= 90)) {
            kind = ArmourCells.Kind.BULLET;
        } else if (hit.kind() == HitKind.PROJECTILE) {
            kind = ArmourCells.Kind.ARROW;
        } else if (hit.kind() == HitKind.MELEE) {
            kind = switch (hit.weapon()) {
                case BLADE, CHOP -> ArmourCells.Kind.CUT;
                case PIERCE -> ArmourCells.Kind.PIERCE;
                default -> ArmourCells.Kind.BLUNT;
            };
        } else {
            // Explosions and other hit kinds are never kept out by this check.
            return false;
        }
        // outside detailed drawing only bullets against pieces that turn bullets are kept out
        boolean simple;
        // Any runtime failure while reading the drawing mode is taken as detailed, so the full
        // power-against-resistance test below still runs.
        try {
            simple = !drawsDetailed();
        } catch (final RuntimeException belowTheClass) {
            simple = false;
        }
        // Outside detailed drawing, only a bullet against a piece that turns bullets in its own
        // slot can be kept out.
        if (simple && (kind != ArmourCells.Kind.BULLET
            || !(piece.getItem() instanceof ArmorItem turns) || !turnsBullets(piece, turns.getEquipmentSlot()))) {
            return false;
        }
        // If the config has not loaded, the piercing setting defaults to 1.
        double setting;
        try {
            setting = piercingSetting();
        } catch (final IllegalStateException notLoaded) {
            setting = 1;
        }
        final double whole = !piece.isDamageableItem() || piece.getMaxDamage() <= 0 ? 1
            : 1 - piece.getDamageValue() / (double) piece.getMaxDamage();
        // Uses the hit's own damage and the plain setting rather than strikeOf, so ShotDraw
        // scaling and a TaczHits round's piercing play no part here.
        return ArmourCells.power(hit.damage(), kind, setting)
            <= ArmourCells.resistance(tierOf(piece), whole);
    }

    /** the result of one shot, reused when the same shot strikes the target again this tick */
    private record Round(long time, int shot, Result result) {}

    private static final Map<LivingEntity, Round> ROUNDS = Collections.synchronizedMap(EntityKeys.weakMap());

    /** the result already resolved for this shot, and null for a fresh one */
    @Nullable
    private static Result sameRound(final LivingEntity target, final DamageSource source,
                                    final long now) {
        // The same reuse rule as sameSpotless: same tick, a known shot id, and a direct entity
        // that is not the attacker.
        final Round r = ROUNDS.get(target);
        final int shot = shot(source);
        return r == null || r.time != now || shot == -1 || r.shot != shot
            || source.getDirectEntity() == source.getEntity() ? null : r.result;
    }

    /** the result of a blow resolved this tick, matching the source where one is given */
    @Nullable
    public static Result result(final LivingEntity target, @Nullable final DamageSource source) {
        // The source is compared by identity, so only the very DamageSource instance that was
        // resolved matches. This is why meetBlow rebuilds a reused Result with the current event's
        // source.
        final Result r = RESULTS.get(target);
        return r == null || r.time != target.level().getGameTime()
            || (source != null && r.source != source) ? null : r;
    }

    /** whether vanilla armour reduction is skipped because this blow was resolved per cell */
    public static boolean skipsVanillaArmour(final LivingEntity target, final DamageSource source) {
        // A gap result recorded in the simple mode does not skip vanilla armour; only a result in
        // detailed mode does.
        return result(target, source) != null && detailed();
    }

    /** whether the blow landed where no plate covers */
    public static boolean onGap(final LivingEntity target, final DamageSource source) {
        // The simple mode and answer() both record FLESH for an uncovered spot, and both count
        // here.
        final Result r = result(target, source);
        return r != null && r.outcome == ArmourCells.Outcome.FLESH;
    }

    /**
     * the damage after vanilla armour with the worn pieces' own armour and toughness taken out,
     * for a blow that landed in a gap
     *
     * @param target what was struck
     * @param source the blow
     * @param amount what the blow is worth
     * @return what is left after the remaining armour
     */
    public static float afterGap(final LivingEntity target, final DamageSource source,
                                 final float amount) {
        // Armour-bypassing blows are returned untouched, because vanilla would not reduce them
        // either.
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            return amount;
        }
        // Each worn piece's own contribution is taken out of the totals: with 20 armour, of which
        // a chestplate adds 8, a gap blow is reduced by 12. Riding gear counts only on a Horse in
        // its own slot.
        double armor = target.getAttributeValue(Attributes.ARMOR);
        double toughness = target.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        for (final EquipmentSlot slot : PIECES) {
            final ItemStack worn = target.getItemBySlot(slot);
            if (slot == Barding.SLOT && target instanceof Horse && Barding.is(worn)) {
                armor -= Barding.protection(worn);
            } else if (worn.getItem() instanceof ArmorItem) {
                armor -= AttributeMods.added(worn, slot, Attributes.ARMOR);
                toughness -= AttributeMods.added(worn, slot, Attributes.ARMOR_TOUGHNESS);
            }
        }
        // Armour is floored and both values are kept at zero or above, so 11.5 armour counts as 11
        // before DamageMath applies it.
        return DamageMath.afterArmour(target, amount, source,
            (float) Math.floor(Math.max(0, armor)), (float) Math.max(0, toughness));
    }

    /** the slots armour is worn in */
    private static final EquipmentSlot[] PIECES = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
        EquipmentSlot.BODY
    };

    /**
     * resolves a blow against the armour before any damage is dealt
     *
     * @param event the blow
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttack(final LivingAttackEvent event) {
        // Every path of meetBlow runs inside the labelled LogOnce guard.
        LogOnce.guard("armour answering a blow", () -> meetBlow(event));
    }

    private static void meetBlow(final LivingAttackEvent event) {
        final LivingEntity target = event.getEntity();
        final DamageSource source = event.getSource();
        // Client-side calls, armour deflection turned off in the config, and blows worth nothing
        // are all ignored.
        if (target.level().isClientSide() || !VisceralConfig.COMMON.armourDeflects.get()
            || event.getAmount() <= 0) {
            return;
        }
        if (!(target.level() instanceof final ServerLevel level)) {
            return;
        }
        // Bleeding ticks, blacklisted mobs, quiet sand damage and stoning never meet the armour.
        if (source.is(Combat.BLEEDING) || MobBlacklist.listed(target) || SandPower.quiet(source)
            || Stoning.turnsToStone(source) || Stoning.stoned(target)) {
            return;
        }
        // Earlier results are cleared before any of the early returns below. A blocked or
        // swallowed blow therefore leaves no result from an earlier blow this tick for onHurt and
        // gore to pick up.
        RESULTS.remove(target);
        COVERED.remove(target);
        if (target.isDamageSourceBlocked(source)) {
            return;
        }
        // a blow that the invulnerability frames will swallow is not resolved
        if (target.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)
            && event.getAmount() <= ((LivingEntityAccessor) target).visceral$lastHurt()) {
            // Worked example: with invulnerableTime 15 and a last hurt of 6, a new blow of 5 is
            // skipped here, while one of 7 goes on to be resolved.
            return;
        }
        final float amount = EvenBlows.asStruck(target, source, event.getAmount());
        final HitInfo hit = ServerHitEvents.resolveWithHint(target, source, amount);
        // The simple mode handles all blow kinds through simpleAttack and never reaches the
        // per-cell paths below.
        if (!detailed()) {
            simpleAttack(event, target, level, source, hit);
            return;
        }
        // an explosion is resolved against every cell it reaches
        if (hit.kind() == HitKind.EXPLOSION) {
            blast(target, level, source, hit, amount);
            return;
        }
        // Any non-ray blow other than an explosion (falls, fire and so on) is left to vanilla
        // armour.
        if (!hit.kind().isRay()) {
            return;
        }
        // the same shot striking again this tick reuses its result
        final float felt = (float) (amount * ShotDraw.scale(source));
        // The cached result keeps its region, cell and outcome but takes the new source, so
        // result() can find it by identity for this event.
        final Result same = sameRound(target, source, level.getGameTime());
        if (same != null) {
            answered(event, target, new Result(same.time, source, same.region, same.cell,
                same.outcome, same.spot), felt);
            return;
        }
        // A null spot means no line could be traced: a lying body, a non-player melee blow that
        // was not a followed swing, or a blow with no known origin.
        final ArmourHits.Located spot = spotOf(target, hit, source);
        if (spot == null) {
            final Cover cover = coverOf(target, hit);
            // With no intact piece over the point, nothing is recorded and the blow goes on to
            // vanilla handling.
            if (cover == null) {
                ArmourDebug.noSpot(source.getEntity(), target, false);
                return;
            }
            // the cover is resolved once per shot per tick
            final long now = level.getGameTime();
            // A shot landing again this tick reuses the earlier verdict instead of wearing the
            // plate twice.
            final Spotless again = sameSpotless(target, source, now);
            final boolean through;
            if (again != null) {
                through = again.through;
            } else {
                through = plateTakes(target, level, source, hit, cover, amount);
                SPOTLESS.put(target, new Spotless(now, shot(source), through));
            }
            if (through) {
                // Only the felt damage is reported on this path; no Result is stored, so onHurt
                // and onKnockBack leave the blow at full strength.
                Combat.armourFelt(target, amount, false);
            } else {
                // Recording this tick in COVERED makes gore() report a bruise for this kept-out
                // blow.
                COVERED.put(target, now);
                Combat.armourFelt(target, amount, true);
                // riding gear is worn only once per shot
                final ItemStack barding = Barding.of(target);
                // Riding gear is worn once per shot and only by blows that do not bypass armour;
                // when Barding.wearEvenly reports true, the gear is broken off.
                if (again == null && !barding.isEmpty() && !source.is(DamageTypeTags.BYPASSES_ARMOR)
                    && Barding.wearEvenly(target, barding, amount)) {
                    Barding.breakOff(target);
                }
            }
            return;
        }
        final Strike strike = strikeOf(target, source, felt);
        // Riding gear takes every located blow, so a mount's own worn armour is not consulted once
        // gear is on.
        final Result r = Barding.worn(target)
            ? barding(target, level, source, hit, spot, strike)
            : answer(target, level, source, hit, spot, strike);
        // The result is cached under the shot's id so a second hit from the same shot this tick
        // can reuse it.
        ROUNDS.put(target, new Round(level.getGameTime(), shot(source), r));
        answered(event, target, r, felt);
    }

    /** records a result, reports what the body felt, and cancels the attack where no flesh damage is left */
    private static void answered(final LivingAttackEvent event, final LivingEntity target,
                                 final Result r, final float felt) {
        // The result is stored before anything is reported, so handlers reacting to armourFelt can
        // already read it.
        RESULTS.put(target, r);
        Combat.armourFelt(target, felt * r.outcome.flesh(),
            r.outcome.gore() != ArmourCells.Gore.FULL);
        // With flesh 0 the whole attack is cancelled. With flesh 0.4 it goes on, and onHurt later
        // scales a 10-point blow to 4.
        if (r.outcome.flesh() <= 0) {
            event.setCanceled(true);
        }
    }

    /**
     * where a blow arrives and where it came from
     *
     * @param point where the blow arrived
     * @param origin where it came from, or null where that is not known
     */
    private record Approach(Vec3 point, @Nullable Vec3 origin) {}

    /**
     * the way a blow came in: along the blade for an animated swing, otherwise along the hit ray
     *
     * @param target what is struck
     * @param hit the blow
     * @return where it came in and from
     */
    private static Approach approach(final LivingEntity target, final HitInfo hit) {
        // For an animated swing, the origin is set one unit back along the blade's tangent from
        // the contact point, so the trace runs along the swing rather than from the attacker's
        // eye.
        if (hit.kind() == HitKind.MELEE && hit.cut() != null && hit.cut().animated()) {
            final BladeCut.Contact contact = SwingDirection.contact(target, hit.cut());
            if (contact != null && contact.tangent().lengthSqr() > 1.0E-8) {
                return new Approach(contact.point(),
                    contact.point().subtract(contact.tangent().normalize()));
            }
        }
        // Other blows use the hit's point and its ray origin, which may be null; spotOf then gives
        // up.
        return new Approach(hit.point(), hit.rayOrigin());
    }

    /**
     * where on the armour a blow lands, traced along the line it came in on
     *
     * @param target what was struck
     * @param hit the blow
     * @param source who dealt it
     * @return the spot, or null for blows that are neither projectiles, a player's, nor followed
     *         swings, and for lying bodies
     */
    @Nullable
    private static ArmourHits.Located spotOf(final LivingEntity target, final HitInfo hit,
                                             final DamageSource source) {
        // Only projectiles, players' blows and followed swings are traced, and lying bodies never
        // are, since their boxes are laid differently.
        final boolean followed = hit.cut() != null && hit.cut().animated();
        if (hit.kind() != HitKind.PROJECTILE && !(source.getEntity() instanceof Player) && !followed
            || HitShapes.lying(target)) {
            return null;
        }
        final Approach in = approach(target, hit);
        if (in.origin == null) {
            return null;
        }
        Vec3 line = in.point.subtract(in.origin);
        // projectiles and hitscan are traced along their flight direction
        final Vec3 flight = hit.direction();
        // A projectile or hitscan keeps the length from origin to point but takes its flight
        // direction, with a length of at least 0.1. A line whose origin and point coincide is thus
        // still traced 0.1 along the flight.
        if ((hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN)
            && flight != null && flight.lengthSqr() > 1.0E-8) {
            line = flight.normalize().scale(Math.max(0.1, line.length()));
        }
        // The reach runs two blocks past the point. A HEAD hint traces only head boxes, and a hint
        // that excludes the head leaves it out.
        return spotOnLine(target, in.origin, line, line.length() + 2, hit.hint() == PartHint.HEAD, hit.hint().excludesHead());
    }

    /**
     * the armour spot a line meets on the target's body boxes
     *
     * @param target who was struck
     * @param origin where the line comes from
     * @param line where it points
     * @param reach how far it goes
     * @param head whether only the head is traced
     * @param noHead whether the head is left out of the trace
     * @return the spot, or null where the line found none
     */
    @Nullable
    static ArmourHits.Located spotOnLine(final LivingEntity target, final Vec3 origin,
                                         final Vec3 line, final double reach,
                                         final boolean head, final boolean noHead) {
        // The head filter narrows the boxes for both the trace and the graze fallback that
        // follows.
        List<HitShapes.WorldBox> parts = ArmourHits.boxesOf(target);
        if (head) {
            parts = parts.stream().filter(b -> b.region() == BodyRegion.HEAD).toList();
        }
        final HitShapes.Hit on = HitShapes.trace(parts, origin, line, reach, noHead);
        // A line that misses every box may still graze one grown by a pixel or two.
        if (on == null) {
            return grazed(target, parts, origin, line, reach, noHead);
        }
        // The entry point found by the trace is then moved outward by struck(), to whichever shell
        // depth actually holds a plate.
        final ArmourHits.Located spot = ArmourHits.locate(target, on.point(), origin, line, head);
        return spot == null ? null : struck(target, spot, line);
    }

    /** how far armour stands off the body: two pixels for a piece with its own coverage, one otherwise */
    private static double standoff(final ItemStack worn, final EquipmentSlot slot,
                                   final BodyRegion region) {
        // The offsets are 2/16 = 0.125 for a piece with its own coverage and 1/16 = 0.0625
        // otherwise. plateAt and grazed compare depths against this, so only own-coverage pieces
        // can stand at the two outermost shell depths.
        return (ArmourCoverage.ownCoverage(worn, slot, region) ? 2 : 1) / 16d;
    }

    /** depths back from the entry point that are tried for a plate, outermost first */
    private static final double[] SHELL = {0.125, 0.09375, 0.0625, 0.03125, 0.0};

    /**
     * the first unholed plate along the line at the shell depths, else the first holed one, else
     * the entry itself
     *
     * @param target who was struck
     * @param entry where the line met the body
     * @param line the line's direction
     * @return the spot the blow is resolved at
     */
    static ArmourHits.Located struck(final LivingEntity target, final ArmourHits.Located entry, final Vec3 line) {
        // A zero-length line has no direction to step back along, so the entry itself is used.
        if (line.lengthSqr() < 1.0E-12) {
            return entry;
        }
        ArmourHits.Located holed = null;
        // The depths 0.125, 0.09375, 0.0625, 0.03125 and 0 are tried outermost first. The first
        // unholed plate wins at once; the first holed one is kept as a fallback. With a vanilla
        // piece (standoff 0.0625) the first two depths find no plate, and a hole at 0.0625 with
        // solid plate at 0.03125 resolves the blow at 0.03125.
        for (final double depth : SHELL) {
            final ArmourHits.Located s = depth == 0 ? entry : ArmourHits.back(entry, line, depth);
            final Boolean whole = plateAt(target, s, depth);
            if (whole == Boolean.TRUE) {
                return s;
            }
            if (whole == Boolean.FALSE && holed == null) {
                holed = s;
            }
        }
        return holed != null ? holed : entry;
    }

    /**
     * whether the piece in a slot has a hole where a point on the body meets it
     *
     * @param target who it is worn by
     * @param slot the slot it is worn in
     * @param point where it meets the body
     * @param line the direction of approach, or null
     * @return whether there is a hole there
     */
    public static boolean holedAt(final LivingEntity target, final EquipmentSlot slot,
                                  final Vec3 point, @Nullable final Vec3 line) {
        // Holes matter only in detailed mode, and only for real armour in the asked slot.
        if (!detailed() || !(target.getItemBySlot(slot).getItem() instanceof ArmorItem)) {
            return false;
        }
        final ArmourHits.Located entry = ArmourHits.locate(target, point, null, line, false);
        if (entry == null) {
            return false;
        }
        // Without a direction the entry spot is used as is; with one, the spot is first moved to
        // the shell depth where a plate stands.
        final ArmourHits.Located spot = line == null ? entry : struck(target, entry, line);
        final ArmourCells.Cell cell = cellOn(target, spot);
        // A hole in some other slot's piece does not count for the slot asked about.
        if (cell == null || cell.slot != slot) {
            return false;
        }
        final ItemStack worn = target.getItemBySlot(slot);
        final float[] uv = spot.uv();
        final double[] huv = spot.halfUv();
        // The half-uv gives holeAt the size of the spot in uv terms on that face.
        return read(worn, slot).holeAt(cell, spot.face(), uv[0], uv[1], huv[0], huv[1]) != null;
    }

    /**
     * whether a plate stands at a spot and is unholed there
     *
     * @param target who the place is worn by
     * @param s the place
     * @param depth how far back from the body's surface it lies
     * @return whether the plate is unholed, or null where no plate stands there at that depth
     */
    @Nullable
    private static Boolean plateAt(final LivingEntity target, final ArmourHits.Located s,
                                   final double depth) {
        final ArmourCells.Cell cell = cellOn(target, s);
        final ItemStack worn = cell == null ? ItemStack.EMPTY : target.getItemBySlot(cell.slot);
        // No plate stands here if there is no cell, no armour piece, no coverage of this spot, or
        // the depth lies beyond the piece's standoff. The 1e-6 tolerance lets a depth of exactly
        // 0.0625 pass for a vanilla piece.
        if (cell == null || !(worn.getItem() instanceof ArmorItem) || !plate(worn, cell, s)
            || depth > standoff(worn, cell.slot, s.region()) + 1e-6) {
            return null;
        }
        final float[] uv = s.uv();
        final double[] huv = s.halfUv();
        // TRUE means unholed, so struck() stops at the first TRUE.
        return read(worn, cell.slot).holeAt(cell, s.face(), uv[0], uv[1], huv[0], huv[1]) == null;
    }

    /**
     * a spot on an unholed plate that a line only grazed, trying the boxes grown by one and then
     * two pixels
     *
     * @param target who it was fired at
     * @param parts the boxes traced
     * @param origin where the line comes from
     * @param line which way it goes
     * @param reach how far
     * @param noHead whether the head is left out
     * @return the grazed spot, or null where none was found
     */
    @Nullable
    private static ArmourHits.Located grazed(final LivingEntity target,
                                             final List<HitShapes.WorldBox> parts, final Vec3 origin,
                                             final Vec3 line, final double reach, final boolean noHead) {
        // The boxes are grown by 1/16 and then 2/16. A grazed spot counts only where an unholed
        // plate stands at that same depth, so the 2/16 graze can succeed only against a piece with
        // its own coverage.
        for (final double grow : new double[] {0.0625, 0.125}) {
            final ArmourHits.Located g = ArmourHits.grazed(parts, origin, line, reach, grow, noHead);
            if (g != null && plateAt(target, g, grow) == Boolean.TRUE) {
                return g;
            }
        }
        return null;
    }

    /** whether the piece in the cell's slot covers a spot */
    private static boolean plate(final ItemStack worn, final ArmourCells.Cell cell,
                                 final ArmourHits.Located spot) {
        return plate(worn, cell.slot, spot);
    }

    /** whether a piece worn in a slot covers a spot */
    private static boolean plate(final ItemStack worn, final EquipmentSlot slot,
                                 final ArmourHits.Located spot) {
        // The piece must cover the exact uv on the face. On top of that, either its own coverage
        // claims the region or the vanilla layout lists this slot at the spot's normal.
        final float[] uv = spot.uv();
        if (!ArmourCoverage.covers(worn, slot, spot.region(), spot.face(), uv[0], uv[1])) {
            return false;
        }
        // a piece with its own coverage covers wherever it says; otherwise the vanilla layout decides
        return ArmourCoverage.ownCoverage(worn, slot, spot.region())
            || ArmourCells.coverAt(spot.region(), spot.n().x, spot.n().y, spot.n().z).contains(slot);
    }

    /**
     * the slots whose worn armour covers a spot
     *
     * @param target who it is worn by
     * @param spot the place
     * @return the covering slots
     */
    static List<EquipmentSlot> coverAt(final LivingEntity target, final ArmourHits.Located spot) {
        // The vanilla layout is worked out once and reused for every slot that lacks its own
        // coverage.
        final List<EquipmentSlot> vanilla = ArmourCells.coverAt(spot.region(), spot.n().x, spot.n().y, spot.n().z);
        final List<EquipmentSlot> out = new ArrayList<>(2);
        for (final EquipmentSlot slot : PIECES) {
            final ItemStack worn = target.getItemBySlot(slot);
            // Armour with its own coverage must cover the exact spot; other armour only has to be
            // listed by the layout. Riding gear uses its own cover test, so one spot can yield
            // several slots.
            if (worn.getItem() instanceof ArmorItem
                && (ArmourCoverage.ownCoverage(worn, slot, spot.region())
                    ? plate(worn, slot, spot) : vanilla.contains(slot))) {
                out.add(slot);
            } else if (slot == Barding.SLOT && Barding.is(worn)
                && Barding.covers(spot.region(), spot.n().x, spot.n().y, spot.n().z)) {
                out.add(slot);
            }
        }
        return out;
    }

    /**
     * the simple mode: a blow in a gap is recorded as reaching the flesh, and a bullet on a piece
     * that turns bullets is cancelled and answered
     *
     * @param event the blow
     * @param target what was struck
     * @param level where
     * @param source the blow's source
     * @param hit the blow
     */
    private static void simpleAttack(final LivingAttackEvent event, final LivingEntity target,
                                     final ServerLevel level, final DamageSource source,
                                     final HitInfo hit) {
        // The simple mode looks only at ray blows with a point; everything else goes to vanilla.
        if (!hit.kind().isRay() || hit.point() == null) {
            return;
        }
        final ArmourHits.Located spot = spotOf(target, hit, source);
        final List<EquipmentSlot> over = spot == null ? null : coverAt(target, spot);
        // A spot found with no covering slot counts as a gap. A null spot is not a gap and falls
        // through to the slot guess below.
        if (over != null && over.isEmpty()) {
            // nothing covers the spot, though armour is worn elsewhere
            if (Arrays.stream(PIECES).anyMatch(s -> target.getItemBySlot(s).getItem() instanceof ArmorItem)
                || Barding.worn(target)) {
                ArmourDebug.report(source.getEntity(), target, null, 0, 0,
                    ArmourCells.Outcome.FLESH, false, null);
                // The gap is recorded only when some armour or riding gear is worn, so an
                // unarmoured entity's blows leave no Result and no FLESH verdict.
                RESULTS.put(target, new Result(level.getGameTime(), source, spot.region(),
                    null, ArmourCells.Outcome.FLESH, spot));
                Combat.armourFelt(target, event.getAmount(), false);
            }
            return;
        }
        if (kindOf(hit, source) != ArmourCells.Kind.BULLET) {
            return;
        }
        // Without a traced spot, the slot comes from where the hit landed; with one, the first
        // covering slot whose piece turns bullets is used.
        final EquipmentSlot slot = over == null ? simpleSlot(target, hit)
            : over.stream().filter(s -> turnsBullets(target.getItemBySlot(s), s)).findFirst().orElse(null);
        if (slot == null) {
            return;
        }
        final ItemStack worn = target.getItemBySlot(slot);
        // Checked again because simpleSlot can return a slot whose piece does not turn bullets.
        if (!turnsBullets(worn, slot)) {
            return;
        }
        // A bullet strong enough to pierce the piece is left to the normal damage path.
        if (piercesWhole(worn, target, hit, source, event.getAmount())) {
            return;
        }
        // The turned bullet deals nothing, and the body is told it felt zero, as a bruise.
        event.setCanceled(true);
        Combat.armourFelt(target, 0, true);
        final long now = level.getGameTime();
        final int shot = shot(source);
        // GLANCED holds the last turned bullet, so repeats of one shot in the same tick can be
        // recognised.
        final Glanced last = GLANCED.get(target);
        // the same shot again this tick
        final boolean again = last != null && last.time == now && last.shot == shot && shot != -1;
        // only a player's piece wears, once per shot, and not from fire on a fire-resistant piece
        final boolean wears = target instanceof Player && !source.is(DamageTypeTags.BYPASSES_ARMOR)
            && (!source.is(DamageTypeTags.IS_FIRE) || !Stacks.fireResistant(worn))
            && (!again || !last.wore);
        // Worked example: the first hit of a shot on a player wears the piece and stores wore =
        // true; a second hit of that shot this tick finds again true and last.wore true, so it
        // does not wear, and wore stays true for any third hit.
        GLANCED.put(target, new Glanced(now, shot, wears || again && last.wore));
        // the look of the piece before it is worn, for the answer
        final ItemStack look = worn.copy();
        final float amount = event.getAmount();
        if (wears) {
            // Durability falls by a quarter of the blow, at least 1, the same rate gameWear
            // assumes.
            Stacks.hurt(worn, Math.max(1, (int) (amount / 4)), target, slot);
        }
        // Only the first hit of a shot in a tick sends an answer. Without a known direction the
        // bullet is taken as coming along +Z, and the plate's normal points back against it.
        if (!again) {
            Vec3 in = hit.direction() != null && hit.direction().lengthSqr() > 1.0E-8
                ? hit.direction().normalize() : new Vec3(0, 0, 1);
            answerBack(level, target, look, hit.point(), in.scale(-1), in, amount, true, true);
        }
    }

    /** the last bullet turned in simple mode, so one shot wears and answers once */
    private record Glanced(long time, int shot, boolean wore) {}

    /**
     * Keyed per entity and stamped with time and shot, so another shot or a later tick always
     * counts as a fresh bullet.
     */
    private static final Map<LivingEntity, Glanced> GLANCED = Collections.synchronizedMap(EntityKeys.weakMap());

    /** the least share of its force a blunt blow keeps through a plate */
    public static final double BLUNT_PUSH_KEPT = 0.85;

    /** the share of flesh damage a blunt blow stopped by a plate still deals */
    public static final double BLUNT_BRUISE = 0.1;

    /** how far from a hit players receive its answer */
    private static final double ANSWER_RANGE = 48;

    /**
     * the slot worn over where a blow landed, for bodies that are players, humanoids or have boxes
     *
     * @param target who it was fired at
     * @param hit the blow
     * @return the slot, or null where there is none
     */
    @Nullable
    static EquipmentSlot simpleSlot(final LivingEntity target, final HitInfo hit) {
        // Only bodies whose regions can be told apart get a slot: players, humanoids, and mobs
        // that have hit boxes.
        if (!(target instanceof Player) && !BodyRegion.isHumanoid(target)
            && HitShapes.boxes(target) == null) {
            return null;
        }
        final BodyRegion region = BodyRegion.classify(target, hit);
        if (region == null) {
            return null;
        }
        // the lowest part of a leg is the boots
        if (region.isLeg()) {
            // Worked example: on a body 1.8 tall the boots cover the lowest 0.252, so a leg hit
            // 0.2 above the feet is FEET and one at 0.3 is LEGS.
            return hit.point().y - target.getY() < target.getBbHeight() * 0.14
                ? EquipmentSlot.FEET : EquipmentSlot.LEGS;
        }
        return slotFor(region);
    }

    /** whether a piece worn in its own slot turns bullets: a configured diamond or netherite tier, or toughness of two or more */
    public static boolean turnsBullets(final ItemStack worn, final EquipmentSlot slot) {
        // A piece held in any slot other than its own equipment slot never turns bullets.
        if (!(worn.getItem() instanceof ArmorItem armor) || Gear.armourSlot(worn) != slot) {
            return false;
        }
        final ArmourCells.Tier forced = configured(worn);
        if (forced != null) {
            // A configured tier overrides toughness completely: IRON never turns bullets even if
            // tough, and DIAMOND always does.
            return forced == ArmourCells.Tier.DIAMOND || forced == ArmourCells.Tier.NETHERITE;
        }
        // toughness may also come from attribute modifiers on the stack
        double toughness = Gear.toughness(worn);
        if (toughness < 2.0) {
            toughness = Math.max(toughness, AttributeMods.added(worn, slot, Attributes.ARMOR_TOUGHNESS));
        }
        // The threshold sits just under 2 to allow for floating-point sums. Vanilla diamond
        // (toughness 2) and netherite (3) pass, while iron (0) does not.
        return toughness >= 1.999999;
    }

    /**
     * a blow on riding gear, resolved against the gear's own cells
     *
     * @param target the mount
     * @param level where
     * @param source the blow's source
     * @param hit the blow
     * @param spot where the line met the mount
     * @param strike the blow's damage and piercing
     * @return what the blow left for the body
     */
    private static Result barding(final LivingEntity target, final ServerLevel level,
                                  final DamageSource source, final HitInfo hit,
                                  final ArmourHits.Located spot, final Strike strike) {
        // The strike's damage is used for resolving and marking, so a TaczHits round's own damage
        // counts here rather than the raw event amount.
        final float amount = strike.damage();
        final long now = level.getGameTime();
        final ItemStack worn = Barding.of(target);
        // a spot the gear does not cover goes to the flesh
        if (!Barding.covers(spot.region(), spot.n().x, spot.n().y, spot.n().z)) {
            ArmourDebug.report(source.getEntity(), target, null, 0, 0,
                ArmourCells.Outcome.FLESH, false, null);
            return new Result(now, source, spot.region(), null, ArmourCells.Outcome.FLESH, spot);
        }
        final ArmourCells.Tier tier = tierOf(worn);
        final ArmourCells.Cell cell = Barding.cellOn(target, spot);
        final ArmourCells.State s = Barding.read(worn);
        // a blow into an existing hole widens it and goes to the flesh
        final int face = spot.face();
        float[] uv = spot.uv();
        double[] huv = spot.halfUv();
        // The hole is looked up with the spot's half-uv, so a blow near a hole's edge can still
        // find it.
        final ArmourCells.Hole hole = s.holeAt(cell, face, uv[0], uv[1], huv[0], huv[1]);
        if (hole != null) {
            // An unbreakable tier neither widens the hole nor marks it, but the stain is still
            // added and written.
            if (!tier.unbreakable()) {
                s.widen(hole);
                s.addMark(new ArmourCells.Mark(cell, hole.face(), hole.u(), hole.v(),
                    Math.min(0.25F, hole.r() * 2), 0.6F));
            }
            if (Materials.bleeds(target)) {
                s.addStain(new ArmourCells.Stain(cell, hole.face(), hole.u(), hole.v(),
                    Math.max(0.08F, hole.r() * 2.2F), 0.55F));
            }
            Barding.write(target, worn, s);
            ArmourDebug.report(source.getEntity(), target, cell, s.get(cell), s.get(cell),
                ArmourCells.Outcome.FLESH, true, null);
            return new Result(now, source, spot.region(), cell, ArmourCells.Outcome.FLESH, spot);
        }
        final ArmourCells.Kind kind = kindOf(hit, source);
        final double dv = ImpulseCurve.deltaV(hit, 1, 100);
        final int before = s.get(cell);
        final ArmourCells.Outcome o = ArmourCells.resolve(tier, before / 100d,
            amount, dv, kind, strike.pierce());
        boolean wornOut = false;
        if (!tier.unbreakable()) {
            // The loss is scaled by the gear's own wear scale and rounded: a loss of 7 at scale
            // 1.5 becomes 10.5, which rounds to 11.
            s.set(cell, before - (int) Math.round(o.loss() * Barding.wearScale(worn)));
            s.addMark(ArmourCells.markOf(cell, face, uv[0], uv[1], amount, dv));
            if (o.hole() > 0) {
                s.addHole(new ArmourCells.Hole(cell, face, uv[0], uv[1], o.hole()));
                if (o.gore() == ArmourCells.Gore.FULL && Materials.bleeds(target)) {
                    s.addStain(new ArmourCells.Stain(cell, face, uv[0], uv[1],
                        Math.max(0.08F, o.hole() * 2.2F), 0.45F));
                }
            }
            // Worn-out gear is not written back, because it is broken off after the effects below.
            wornOut = Barding.wornOut(s);
            if (!wornOut) {
                Barding.write(target, worn, s);
            }
        }
        final boolean stopped = stopped(o);
        // The break effect is not shown for gear that wore out, since breakOff follows.
        show(level, worn, spot.point(), o, before > 0 && s.get(cell) == 0 && !wornOut, kind, stopped);
        if (stopped) {
            final boolean ricochet = kind == ArmourCells.Kind.BULLET && o.hole() <= 0
                || kind == ArmourCells.Kind.ARROW && o.deflect();
            // Without a blow direction, the incoming way is taken as straight into the plate,
            // against its normal.
            Vec3 in = hit.direction() != null ? hit.direction() : spot.normal().scale(-1);
            answerBack(level, target, worn, spot.point(), spot.normal(), in,
                amount, ricochet, kind == ArmourCells.Kind.BULLET);
        }
        if (wornOut) {
            Barding.breakOff(target);
        }
        ArmourDebug.report(source.getEntity(), target, cell, before, s.get(cell),
            o, false, tier.name().toLowerCase(Locale.ROOT));
        return new Result(now, source, spot.region(), cell, o, spot);
    }

    /**
     * Resolves a located spot against the worn piece over it: a spot no piece covers, or an
     * existing hole, sends the blow to the flesh; otherwise the cell is resolved, worn, marked,
     * holed and stained, effects and an answer are sent, and a blunt blow's outcome is adjusted
     * for what passes through plate.
     */
    private static Result answer(final LivingEntity target, final ServerLevel level,
                                 final DamageSource source, final HitInfo hit,
                                 @Nullable final ArmourHits.Located spot, final Strike strike) {
        final float amount = strike.damage();
        final long now = level.getGameTime();
        // A null spot means the blow went straight to the flesh, with no region.
        if (spot == null) {
            return new Result(now, source, null, null, ArmourCells.Outcome.FLESH, null);
        }
        final ArmourCells.Cell cell = cellOn(target, spot);
        final ItemStack worn = cell == null ? ItemStack.EMPTY : target.getItemBySlot(cell.slot);
        // cellOn may return a layout cell even where no armour is worn in its slot, and that
        // counts as no armour over the spot.
        if (cell == null || !(worn.getItem() instanceof ArmorItem)) {
            // no armour over the spot
            ArmourDebug.report(source.getEntity(), target, null, 0, 0,
                ArmourCells.Outcome.FLESH, false, null);
            return new Result(now, source, spot.region(), cell, ArmourCells.Outcome.FLESH, spot);
        }
        final ArmourCells.Tier tier = tierOf(worn);
        final ArmourCells.State s = read(worn, cell.slot);
        final int face = spot.face();
        final float[] uv = spot.uv();
        final double[] huv = spot.halfUv();
        // The cell can be a layout cell that the piece does not reach at this uv, such as an
        // opening in its own coverage.
        if (!plate(worn, cell, spot)) {
            // the piece does not cover this part of the cell
            ArmourDebug.report(source.getEntity(), target, null, 0, 0,
                ArmourCells.Outcome.FLESH, false, null);
            return new Result(now, source, spot.region(), cell, ArmourCells.Outcome.FLESH, spot);
        }
        // a blow into an existing hole widens it and goes to the flesh
        final ArmourCells.Hole hole = s.holeAt(cell, face, uv[0], uv[1], huv[0], huv[1]);
        // A blow into an existing hole never wears the cell itself; only the hole grows and a mark
        // and stain are added.
        if (hole != null) {
            if (!tierOf(worn).unbreakable()) {
                s.widen(hole);
                s.addMark(new ArmourCells.Mark(cell, hole.face(), hole.u(), hole.v(),
                    Math.min(0.25F, hole.r() * 2), 0.6F));
            }
            if (Materials.bleeds(target)) {
                s.addStain(new ArmourCells.Stain(cell, hole.face(), hole.u(), hole.v(),
                    Math.max(0.08F, hole.r() * 2.2F), 0.55F));
            }
            write(worn, s);
            ArmourDebug.report(source.getEntity(), target, cell, s.get(cell), s.get(cell),
                ArmourCells.Outcome.FLESH, true, null);
            return new Result(now, source, spot.region(), cell, ArmourCells.Outcome.FLESH, spot);
        }
        final ArmourCells.Kind kind = kindOf(hit, source);
        final double dv = ImpulseCurve.deltaV(hit, 1, 100);
        final int before = s.get(cell);
        final ArmourCells.Outcome o = ArmourCells.resolve(tier, before / 100d,
            amount, dv, kind, strike.pierce());
        if (!tier.unbreakable()) {
            // Worked example: a loss of 10 on gold (scale 2) takes 20 points off the cell, and on
            // chain (scale 1.5) 15.
            s.set(cell, before - (int) Math.round(o.loss() * wearScale(worn)));
            s.addMark(ArmourCells.markOf(cell, face, uv[0], uv[1], amount, dv));
            if (o.hole() > 0) {
                s.addHole(new ArmourCells.Hole(cell, face, uv[0], uv[1], o.hole()));
                if (o.gore() == ArmourCells.Gore.FULL && Materials.bleeds(target)) {
                    s.addStain(new ArmourCells.Stain(cell, face, uv[0], uv[1],
                        Math.max(0.08F, o.hole() * 2.2F), 0.45F));
                }
            }
            write(worn, s);
        }
        // A stopped blow is one that was deflected or left no flesh damage.
        final boolean stopped = stopped(o);
        show(level, worn, spot.point(), o, before > 0 && s.get(cell) == 0, kind, stopped);
        if (stopped) {
            final boolean ricochet = kind == ArmourCells.Kind.BULLET && o.hole() <= 0
                || kind == ArmourCells.Kind.ARROW && o.deflect();
            final Vec3 normal = spot.normal();
            // the blow's own direction where known, otherwise straight into the plate
            Vec3 in = hit.direction() != null ? hit.direction() : normal.scale(-1);
            answerBack(level, target, worn, spot.point(), normal, in, amount,
                ricochet, kind == ArmourCells.Kind.BULLET);
        }
        ArmourDebug.report(source.getEntity(), target, cell, before, s.get(cell),
            o, false, tier.name().toLowerCase(Locale.ROOT));
        // Only this path passes the outcome through bluntThroughPlate; the debug report above
        // shows the outcome before that adjustment.
        return new Result(now, source, spot.region(), cell, bluntThroughPlate(o, kind), spot);
    }

    /**
     * what a blunt blow still passes through a plate: most of its force, and a bruise where the
     * plate stopped all of it
     *
     * @param o what the blow did at the cell
     * @param kind what kind of blow it is
     * @return the outcome for the body underneath
     */
    public static ArmourCells.Outcome bluntThroughPlate(final ArmourCells.Outcome o,
                                                        final ArmourCells.Kind kind) {
        // Non-blunt kinds pass through unchanged.
        if (kind != ArmourCells.Kind.BLUNT) {
            return o;
        }
        // Worked example: a blunt outcome with flesh 0.5 and force 0.9 is returned as is; with
        // flesh 0.5 and force 0.6 its force is raised to 0.85.
        final double force = Math.max(o.force(), BLUNT_PUSH_KEPT);
        if (o.flesh() > 0) {
            return force == o.force() ? o : new ArmourCells.Outcome(o.flesh(), force,
                o.gore(), o.loss(), o.hole(), o.deflect());
        }
        // A blunt blow stopped entirely (flesh 0, force 0.4) becomes flesh 0.1, force 0.85, a
        // bruise, and no deflection, keeping its loss and hole.
        return new ArmourCells.Outcome(BLUNT_BRUISE, force, ArmourCells.Gore.BRUISE,
            o.loss(), o.hole(), false);
    }

    /**
     * the armour cell over a spot
     *
     * @param target who is wearing it
     * @param spot the place
     * @return the cell whose piece covers the spot, or the layout's cell where none covers it
     */
    @Nullable
    static ArmourCells.Cell cellOn(final LivingEntity target, final ArmourHits.Located spot) {
        // Without a chest piece, a torso spot with a leggings cell at the waist moves to that
        // cell, so the leggings can take waist blows.
        ArmourCells.Cell cell = ArmourCells.cellAt(spot.region(), spot.n().x, spot.n().y, spot.n().z);
        // without a chest piece, the leggings' cell at the waist is used where there is one
        if (cell != null && spot.region() == BodyRegion.TORSO
            && !(target.getItemBySlot(EquipmentSlot.CHEST).getItem() instanceof ArmorItem)) {
            final ArmourCells.Cell waist = ArmourCells.cellFor(spot.region(), spot.n().x, spot.n().y, spot.n().z,
                EquipmentSlot.LEGS);
            if (waist != null) {
                cell = waist;
            }
        }
        final ItemStack there = cell == null ? ItemStack.EMPTY : target.getItemBySlot(cell.slot);
        // The layout's own cell wins whenever its piece really covers the spot.
        if (cell != null && there.getItem() instanceof ArmorItem && plate(there, cell, spot)) {
            return cell;
        }
        // another piece with its own coverage may cover the spot instead
        for (final EquipmentSlot slot : PIECES) {
            final ItemStack worn = target.getItemBySlot(slot);
            // Otherwise another piece with its own coverage that reaches the spot claims it, using
            // its own slot's cell at that normal.
            if ((cell == null || slot != cell.slot) && worn.getItem() instanceof ArmorItem
                && ArmourCoverage.ownCoverage(worn, slot, spot.region())
                && plate(worn, slot, spot)) {
                final ArmourCells.Cell own = ArmourCells.cellOf(slot, spot.region(), spot.n().x, spot.n().y, spot.n().z);
                if (own != null) {
                    return own;
                }
            }
        }
        // Falls back to the layout cell even when nothing covers it; callers then check for the
        // armour item and plate() before treating it as protected.
        return cell;
    }

    /** the share of the body a region is, for spreading a blast over the cells */
    private static double share(final BodyRegion region) {
        // The shares add up to 1: 0.12 + 0.40 + 2 × 0.08 + 2 × 0.16 = 1.00. blast() adds one share
        // per box reached, so whole-body cover keeps off the full tier shield.
        return switch (region) {
            case HEAD -> 0.12;
            case TORSO -> 0.40;
            case LEFT_ARM, RIGHT_ARM -> 0.08;
            case LEFT_LEG, RIGHT_LEG -> 0.16;
        };
    }

    /** the share of a blast an unholed plate of a tier keeps off the body */
    private static double blastShield(final ArmourCells.Tier tier) {
        // The switch covers every tier with no default, so a new tier will not compile until it
        // has a shield value.
        return switch (tier) {
            case LEATHER -> 0.50;
            case IRON -> 0.85;
            case DIAMOND -> 0.95;
            case NETHERITE -> 1.00;
        };
    }

    /**
     * an explosion, resolved against every armour cell facing it
     *
     * @param target what was blown up
     * @param level where
     * @param source the blast's source
     * @param hit the blast, with its centre as the point
     * @param amount what it was worth
     */
    private static void blast(final LivingEntity target, final ServerLevel level,
                              final DamageSource source, final HitInfo hit, final float amount) {
        final Vec3 centre = hit.point();
        final double dv = ImpulseCurve.deltaV(hit, 1, 100);
        // the share of the blast the armour kept off the body
        double kept = 0;
        boolean any = false;
        final ItemStack barding = Barding.of(target);
        // riding gear is read once and written once for the whole blast
        final ArmourCells.State bardingState = barding.isEmpty() ? null : Barding.read(barding);
        // Each body box is reached on its surface along the line from the blast centre to the
        // box's centre.
        for (final HitShapes.WorldBox box : ArmourHits.boxesOf(target)) {
            final Vec3 c = new Vec3(box.center().x, box.center().y, box.center().z);
            final Vec3 dir = c.subtract(centre);
            // A box centred on the blast itself has no direction and is skipped.
            if (dir.lengthSqr() < 1.0E-6) {
                continue;
            }
            final ArmourHits.Located spot = ArmourHits.onBox(box, centre, dir);
            // While riding gear is worn, only the gear's cells take the blast, and pieces worn in
            // armour slots are not consulted.
            if (bardingState != null) {
                if (Barding.covers(spot.region(), spot.n().x, spot.n().y, spot.n().z)) {
                    any = true;
                    kept += blastOnBarding(target, level, barding, bardingState, spot, amount, dv);
                }
                continue;
            }
            final ArmourCells.Cell cell = cellOn(target, spot);
            final ItemStack worn = cell == null ? ItemStack.EMPTY : target.getItemBySlot(cell.slot);
            if (cell == null || !(worn.getItem() instanceof ArmorItem)) {
                continue;
            }
            any = true;
            final ArmourCells.Tier tier = tierOf(worn);
            final ArmourCells.State s = read(worn, cell.slot);
            // a holed or uncovered spot keeps nothing off
            final float[] uv = spot.uv();
            final double[] huv = spot.halfUv();
            // A holed or uncovered spot still takes wear from the blast but keeps none of it off
            // the body.
            final boolean open = s.holeAt(cell, spot.face(), uv[0], uv[1], huv[0], huv[1]) != null
                || !plate(worn, cell, spot);
            final double partShare = share(spot.region());
            // Each part takes 2.5 times its share of the blast: a 20-point blast on the torso
            // (0.40) is resolved as 20 points against that cell.
            final ArmourCells.Outcome o = ArmourCells.resolveBlast(tier, s.get(cell) / 100d,
                amount * partShare * 2.5, dv);
            if (!open) {
                // Worked example: unholed iron over the torso and head keeps 0.40 × 0.85 + 0.12 ×
                // 0.85 = 0.442, so 0.558 gets through.
                kept += partShare * blastShield(tier);
            }
            if (!tier.unbreakable()) {
                s.set(cell, s.get(cell)
                    - (int) Math.round(o.loss() * wearScale(worn)));
                s.addMark(ArmourCells.markOf(cell, spot.face(), uv[0], uv[1],
                    amount * partShare * 2.5, dv));
                if (o.hole() > 0) {
                    s.addHole(new ArmourCells.Hole(cell, spot.face(), uv[0], uv[1], o.hole()));
                }
                write(worn, s);
                show(level, worn, spot.point(), o, false, ArmourCells.Kind.BLUNT, false);
            }
        }
        // Gear that any box reached is written back once, or broken off if the blast wore it out.
        if (bardingState != null && any) {
            if (Barding.wornOut(bardingState)) {
                Barding.breakOff(target);
            } else {
                Barding.write(target, barding, bardingState);
            }
        }
        // With no armour reached, no Result is stored and the blast goes to vanilla at full
        // strength.
        if (!any) {
            return;
        }
        // Kept shares above 1 are clamped, so full netherite cover gives through 0 and flesh 0.02,
        // as a bruise.
        double through = Math.max(0, 1 - kept);
        // some of a blast always reaches the body, and it is a bruise where little got through
        final double flesh = Math.max(0.02, through);
        // The force share stays at 1, so armour never softens a blast's knockback. More than 0.35
        // getting through counts as full gore.
        final ArmourCells.Outcome body = new ArmourCells.Outcome(flesh, 1,
            through > 0.35 ? ArmourCells.Gore.FULL : ArmourCells.Gore.BRUISE,
            0, 0, false);
        RESULTS.put(target, new Result(level.getGameTime(), source, null, null, body, null));
        // The report passes the blast's worth scaled by the flesh share, and a bruise flag that
        // matches the gore above.
        Combat.armourFelt(target, amount * flesh, through <= 0.35);
    }

    /**
     * one spot of a blast on riding gear
     *
     * @param target the mount
     * @param level where
     * @param worn the gear
     * @param s its cell state
     * @param spot where the blast reached it
     * @param amount the blast's worth
     * @param dv its speed change
     * @return the share of the blast this spot kept off the body
     */
    private static double blastOnBarding(final LivingEntity target, final ServerLevel level,
                                         final ItemStack worn, final ArmourCells.State s,
                                         final ArmourHits.Located spot, final float amount,
                                         final double dv) {
        // Gear cells have no plate() test, so only an existing hole leaves a spot open.
        final ArmourCells.Tier tier = tierOf(worn);
        final ArmourCells.Cell cell = Barding.cellOn(target, spot);
        final float[] uv = spot.uv();
        final double[] huv = spot.halfUv();
        final boolean open = s.holeAt(cell, spot.face(), uv[0], uv[1], huv[0], huv[1]) != null;
        final double partShare = share(spot.region());
        final ArmourCells.Outcome o = ArmourCells.resolveBlast(tier, s.get(cell) / 100d,
            amount * partShare * 2.5, dv);
        if (!tier.unbreakable()) {
            // Gear wear uses Barding.wearScale. The state is not written here; blast() writes it
            // once after every box.
            s.set(cell, s.get(cell) - (int) Math.round(o.loss()
                * Barding.wearScale(worn)));
            s.addMark(ArmourCells.markOf(cell, spot.face(), uv[0], uv[1],
                amount * partShare * 2.5, dv));
            if (o.hole() > 0) {
                s.addHole(new ArmourCells.Hole(cell, spot.face(), uv[0], uv[1], o.hole()));
            }
            show(level, worn, spot.point(), o, false, ArmourCells.Kind.BLUNT, false);
        }
        return open ? 0 : partShare * blastShield(tier);
    }

    /** the id of the entity a blow came from, direct first, and -1 where there is none */
    private static int shot(final DamageSource source) {
        // Because the direct entity comes first, two arrows from the same bow count as separate
        // shots, while a blow with no entity at all gets -1 and is never reused.
        final Entity e = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
        return e == null ? -1 : e.getId();
    }

    /**
     * the kind of a blow: hitscan and fast projectiles are bullets, tridents pierce, arrows are
     * arrows, other projectiles are blunt, and melee goes by the weapon
     *
     * @param hit the blow
     * @param source what did it
     * @return the kind
     */
    static ArmourCells.Kind kindOf(final HitInfo hit, final DamageSource source) {
        // Hitscan and any projectile at speed 90 or more count as bullets before the projectile's
        // own type is looked at.
        if (hit.kind() == HitKind.HITSCAN || (hit.kind() == HitKind.PROJECTILE && hit.projectileSpeed() >= 90)) {
            return ArmourCells.Kind.BULLET;
        }
        if (hit.kind() == HitKind.PROJECTILE) {
            final Entity direct = source.getDirectEntity();
            // Tridents are tested first because ThrownTrident extends AbstractArrow and would
            // otherwise count as an arrow.
            if (direct instanceof ThrownTrident) {
                return ArmourCells.Kind.PIERCE;
            }
            return direct instanceof AbstractArrow
                ? ArmourCells.Kind.ARROW : ArmourCells.Kind.BLUNT;
        }
        // Melee and any other non-projectile kind go by the weapon type, with anything unlisted as
        // blunt.
        return switch (hit.weapon()) {
            case BLADE, CHOP -> ArmourCells.Kind.CUT;
            case PIERCE -> ArmourCells.Kind.PIERCE;
            default -> ArmourCells.Kind.BLUNT;
        };
    }

    /** whether a blow was deflected or left nothing for the flesh */
    static boolean stopped(final ArmourCells.Outcome o) {
        return o.deflect() || o.flesh() <= 0;
    }

    /** the particles and sounds of a blow on a piece: sparks and a dent on metal, bits of the item, and more for a hole or a break */
    private static void show(final ServerLevel level, final ItemStack worn, final Vec3 p,
                             final ArmourCells.Outcome o, final boolean broke,
                             final ArmourCells.Kind kind, final boolean stopped) {
        // The particle gets its own copy of the stack, so later changes to the worn piece do not
        // affect it.
        final ItemParticleOption bits = new ItemParticleOption(ParticleTypes.ITEM, worn.copy());
        // Every tier above leather sparks and dents, whatever the piece's kind.
        final boolean metal = tierOf(worn) != ArmourCells.Tier.LEATHER;
        // Sparks and the dent sound appear only when the blow was not stopped.
        if (metal && !stopped) {
            level.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 6, 0.05, 0.05, 0.05, 0.4);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.04, 0.04, 0.04, 0.2);
        }
        level.sendParticles(bits, p.x, p.y, p.z, metal ? 4 : 6, 0.04, 0.04, 0.04, 0.06);
        if (metal && !stopped) {
            ServerSounds.play(level, p.x, p.y, p.z,
                "armour.dent", SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 0.7F, 0.9F + level.random.nextFloat() * 0.25F);
        }
        // Holes and breaks add more debris and a tear (metal) or a thud (soft); a break shows the
        // most debris and the loudest sound.
        if (o.hole() > 0) {
            level.sendParticles(bits, p.x, p.y, p.z, 8, 0.05, 0.05, 0.05, 0.1);
            ServerSounds.play(level, p.x, p.y, p.z,
                metal ? "armour.tear" : "armour.thud",
                SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 0.6F, 0.9F + level.random.nextFloat() * 0.2F);
        }
        if (broke) {
            level.sendParticles(bits, p.x, p.y, p.z, 16, 0.1, 0.1, 0.1, 0.12);
            ServerSounds.play(level, p.x, p.y, p.z,
                metal ? "armour.break" : "armour.thud",
                SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 0.9F, 0.9F + level.random.nextFloat() * 0.15F);
        }
    }

    /** a per-target budget limiting how often answers are sent */
    private static final Map<LivingEntity, ArmourAnswer.Budget> ANSWERS = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * the material a piece sounds and looks like when it answers a blow
     *
     * @param stack a worn piece
     * @return its material
     */
    public static ArmourAnswer.Material materialOf(final ItemStack stack) {
        // riding gear: gold by its id, otherwise by its tier
        if (Barding.is(stack)) {
            final ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Riding gear whose id path contains "gold" answers as gold before its tier is
            // considered.
            if (key != null && key.getPath().contains("gold")) {
                return ArmourAnswer.Material.GOLD;
            }
            return switch (tierOf(stack)) {
                case LEATHER -> ArmourAnswer.Material.LEATHER;
                case IRON -> ArmourAnswer.Material.IRON;
                case DIAMOND -> ArmourAnswer.Material.DIAMOND;
                case NETHERITE -> ArmourAnswer.Material.NETHERITE;
            };
        }
        if (!(stack.getItem() instanceof ArmorItem armor)) {
            return ArmourAnswer.Material.LEATHER;
        }
        // configured and hard pieces go by their tier, others by their kind
        final ArmourKind kind = configured(stack) == null ? kindOf(stack) : null;
        if (kind == null || kind == ArmourKind.HARD) {
            return switch (tierOf(stack)) {
                // a hard piece in the leather tier still answers as metal
                case LEATHER -> kind == null ? ArmourAnswer.Material.LEATHER : ArmourAnswer.Material.IRON;
                case IRON -> ArmourAnswer.Material.IRON;
                case DIAMOND -> ArmourAnswer.Material.DIAMOND;
                case NETHERITE -> ArmourAnswer.Material.NETHERITE;
            };
        }
        // Any remaining kind (soft, or another not listed) answers as leather.
        return switch (kind) {
            case GOLD -> ArmourAnswer.Material.GOLD;
            case CHAIN -> ArmourAnswer.Material.CHAIN;
            default -> ArmourAnswer.Material.LEATHER;
        };
    }

    /**
     * sends the answer of a piece to a blow to the players nearby, logging any failure once
     *
     * @param level where
     * @param target who wears the piece
     * @param worn the piece that answered
     * @param p where
     * @param normal the plate's facing
     * @param incoming the blow's direction
     * @param damage the blow's worth
     * @param ricochet whether the blow ricocheted
     * @param bullet whether it was a bullet
     */
    private static void answerBack(final ServerLevel level, final LivingEntity target, final ItemStack worn,
                                   final Vec3 p, final Vec3 normal, final Vec3 incoming, final double damage, final boolean ricochet,
                                   final boolean bullet) {
        // A failed answer is logged and dropped, so blow resolution and wear carry on even if
        // sending fails.
        try {
            sendAnswer(level, target, worn, p, normal, incoming, damage, ricochet, bullet);
        } catch (final RuntimeException e) {
            LogOnce.warn("armour answering a blow", e);
        }
    }

    private static void sendAnswer(final ServerLevel level, final LivingEntity target, final ItemStack worn,
                                   final Vec3 p, final Vec3 normal, final Vec3 incoming, final double damage, final boolean ricochet,
                                   final boolean bullet) {
        // One budget per target; each answer takes 1 from it, with the game time given in seconds
        // (ticks / 20), and an empty budget drops the answer.
        final ArmourAnswer.Budget budget = ANSWERS.computeIfAbsent(target, t -> new ArmourAnswer.Budget(4, 6));
        if (budget.take(1, level.getGameTime() / 20d) == 0) {
            return;
        }
        final ArmourAnswer.Material mat = materialOf(worn);
        // The bit flags are 1 for a ricochet and 2 for a bullet, so a ricocheting bullet sends 3.
        final int flags = (ricochet ? 1 : 0) | (bullet ? 2 : 0);
        // The material goes over the wire as its ordinal, so the ArmourAnswer.Material order has
        // to match on server and client.
        final ArmourHitPacket packet = new ArmourHitPacket(p.x, p.y, p.z,
            (float) normal.x, (float) normal.y, (float) normal.z,
            (float) incoming.x, (float) incoming.y, (float) incoming.z,
            (byte) mat.ordinal(), (byte) flags, (float) damage);
        // the players tracking the target's chunk, plus the wearer when a player
        final Set<ServerPlayer> near = new LinkedHashSet<>(level.getChunkSource().chunkMap.getPlayers(target.chunkPosition(), false));
        // Adding the wearer after the trackers keeps that player from missing their own answer,
        // and the set drops any duplicate.
        if (target instanceof final ServerPlayer self) {
            near.add(self);
        }
        for (final ServerPlayer player : near) {
            // 2304 is 48 squared, so only players within 48 blocks of the point hear or see the
            // answer.
            if (player.distanceToSqr(p) > 2304) {
                continue;
            }
            // Players with the mod get the packet and draw the answer themselves; others get a
            // vanilla imitation sent to them alone.
            if (VisceralNetwork.hasMod(player)) {
                VisceralNetwork.sendTo(player, packet);
            } else {
                // players without the mod get vanilla particles and a sound
                vanillaAnswer(level, player, mat, p, bullet, ricochet);
            }
        }
    }

    /**
     * the answer for a player without this mod: vanilla particles and a vanilla sound
     *
     * @param level where
     * @param player who receives it
     * @param mat the piece's material
     * @param p where
     * @param bullet whether it was a bullet
     * @param ricochet whether it ricocheted
     */
    private static void vanillaAnswer(final ServerLevel level, final ServerPlayer player, final ArmourAnswer.Material mat,
                                      final Vec3 p, final boolean bullet, final boolean ricochet) {
        final SoundEvent sound;
        final float volume;
        final float pitch;
        if (mat.metal) {
            Particles.sendTo(level, player, ParticleTypes.CRIT, p.x, p.y, p.z, 10, 0.05, 0.05, 0.05, 0.4);
            Particles.sendTo(level, player, ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.04, 0.04, 0.04, 0.2);
            // A ricochet that is not a bullet clanks like a shield, a bullet rings like an anvil,
            // and anything else sounds like chain.
            sound = ricochet && !bullet ? SoundEvents.SHIELD_BLOCK
                : bullet ? SoundEvents.ANVIL_LAND : SoundEvents.CHAIN_HIT;
            // The pitch is capped at 2: a material pitch of 1.5 for a bullet gives 1.5 × 1.6 =
            // 2.4, which is cut to 2.
            volume = bullet ? 0.3F : 0.7F;
            // pitch is capped at 2
            pitch = Math.min(2, mat.pitch * (bullet ? 1.6F : 1.25F));
        } else {
            Particles.sendTo(level, player, ParticleTypes.POOF, p.x, p.y, p.z, 2, 0.03, 0.03, 0.03, 0.01);
            sound = SoundEvents.WOOL_HIT;
            volume = 0.8F;
            pitch = 0.6F;
        }
        // Without a connection the particles have already gone out, but no sound is sent.
        if (player.connection == null) {
            return;
        }
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
            SoundSource.HOSTILE, p.x, p.y, p.z, volume, pitch, level.random.nextLong()));
    }

    /** scales the damage by the flesh share the armour left */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(final LivingHurtEvent event) {
        // Only the matching source's result applies, and only when it leaves less than full flesh.
        // A flesh of 0 never gets here, because answered cancelled that attack.
        final Result r = result(event.getEntity(), event.getSource());
        if (r != null && r.outcome.flesh() < 1) {
            event.setAmount((float) (event.getAmount() * r.outcome.flesh()));
        }
    }

    /**
     * scales the knockback by the force share the armour left
     *
     * @param event the knockback
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onKnockBack(final LivingKnockBackEvent event) {
        // Knockback events carry no source, so any result on this target this tick scales them; a
        // blast's force of 1 leaves them whole.
        final Result r = result(event.getEntity(), null);
        if (r != null && r.outcome.force() < 1) {
            event.setStrength((float) (event.getStrength() * r.outcome.force()));
        }
    }

    /** lets armour deflect an arrow before it hits */
    @SubscribeEvent
    public static void onProjectile(final ProjectileImpactEvent event) {
        LogOnce.guard("an arrow meeting armour", () -> arrowOnArmour(event));
    }

    private static void arrowOnArmour(final ProjectileImpactEvent event) {
        // Only plain arrows in detailed mode, on a server level, are considered. A target still in
        // its invulnerability frames, or one whose shield blocks the arrow, is left alone.
        if (!(event.getProjectile() instanceof final AbstractArrow arrow)
            || arrow instanceof ThrownTrident
            || !(event.getRayTraceResult() instanceof final EntityHitResult ehr)
            || !(ehr.getEntity() instanceof final LivingEntity target)
            || !(target.level() instanceof final ServerLevel level)
            || !VisceralConfig.COMMON.armourDeflects.get() || !detailed()
            || target.invulnerableTime > 10
            || target.isDamageSourceBlocked(target.damageSources().arrow(arrow, arrow.getOwner()))) {
            return;
        }
        // trace along the arrow's motion from a little behind it
        final Vec3 v = arrow.getDeltaMovement();
        if (v.lengthSqr() < 1.0E-6) {
            return;
        }
        final Vec3 dir = v.normalize();
        // The trace starts two blocks behind the arrow and runs past it: at speed 3 the line is 5
        // long with a reach of 7, so a plate just in front of the arrow is found before impact.
        final Vec3 from = arrow.position().subtract(dir.scale(2));
        final ArmourHits.Located spot = spotOnLine(target, from, dir.scale(2 + v.length()),
            2 + v.length() + 2, false, false);
        if (spot == null) {
            return;
        }
        final ArmourCells.Cell cell = cellOn(target, spot);
        final ItemStack worn = cell == null ? ItemStack.EMPTY : target.getItemBySlot(cell.slot);
        // An arrow meeting no worn armour goes on to hit, and meetBlow resolves it normally.
        if (cell == null || !(worn.getItem() instanceof ArmorItem)) {
            return;
        }
        final ArmourCells.Tier tier = tierOf(worn);
        final ArmourCells.State s = read(worn, cell.slot);
        // only an unholed, covering plate deflects
        final float[] uv = spot.uv();
        final double[] huv = spot.halfUv();
        if (s.holeAt(cell, spot.face(), uv[0], uv[1], huv[0], huv[1]) != null
            || !plate(worn, cell, spot)) {
            return;
        }
        // the arrow's strength by how far the bow was drawn
        final double drawn = ShotDraw.drawnSpeed(arrow, v.length());
        final double speed = drawn * 20;
        final ArmourCells.Outcome o = ArmourCells.resolve(tier, s.get(cell)
            / 100d, ShotDraw.drawnBase(arrow) * Math.max(1, drawn), speed / 6,
            ArmourCells.Kind.ARROW, piercingSetting());
        // An arrow the plate does not deflect hits as usual and is resolved again by meetBlow when
        // its damage lands.
        if (!o.deflect()) {
            return;
        }
        final int before = s.get(cell);
        if (!tier.unbreakable()) {
            // The cell takes the unscaled loss here; wearScale is not applied on this path.
            s.set(cell, before - o.loss());
            write(worn, s);
        }
        ArmourDebug.report(arrow.getOwner(), target, cell, before, s.get(cell), o, false,
            tier.name().toLowerCase(Locale.ROOT));
        // reflect the motion off the plate, slowed and slightly scattered
        final Vec3 n = spot.normal();
        // The motion is mirrored off the plate (v minus twice its normal part), kept at 30%, and
        // jittered by up to ±0.05 sideways and 0.08 upward. For v = (0, 0, -3) and n = (0, 0, 1)
        // this gives (0, 0, 0.9) before the jitter.
        final Vec3 out = v.subtract(n.scale(2 * v.dot(n))).scale(0.3)
            .add((level.random.nextDouble() - 0.5) * 0.1, level.random.nextDouble() * 0.08,
                (level.random.nextDouble() - 0.5) * 0.1);
        arrow.setDeltaMovement(out);
        // The arrow is set 0.08 out from the plate so it does not meet the same box again at once.
        arrow.setPos(spot.point().add(n.scale(0.08)));
        arrow.hasImpulse = true;
        // Skipping the entity leaves the target unharmed by this arrow, which flies on with its
        // new motion.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        show(level, worn, spot.point(), o, false, ArmourCells.Kind.ARROW, true);
        answerBack(level, target, worn, spot.point(), n, v, arrow.getBaseDamage()
            * Math.max(1, v.length()), true, false);
    }

    /**
     * takes vanilla durability wear on a worn piece into its cells instead
     *
     * @param stack the piece
     * @param wearer who wears it
     * @param amount the durability to take
     * @return whether the wear was handled here
     */
    public static boolean vanillaWear(final ItemStack stack, final LivingEntity wearer,
                                      final int amount) {
        // False leaves the wear to vanilla. That happens on the client, for non-armour or
        // undamageable items, when the stack is not the very instance worn in its slot, in
        // creative mode, and when the mode is not detailed.
        if (wearer.level().isClientSide() || !(stack.getItem() instanceof ArmorItem)
            || !stack.isDamageableItem() || wearer.getItemBySlot(Gear.armourSlot(stack)) != stack
            || !VisceralConfig.COMMON.armourDeflects.get() || !detailed() || wearer instanceof final Player pl && pl.getAbilities().instabuild) {
            return false;
        }
        // netherite takes no wear
        if (tierOf(stack) == ArmourCells.Tier.NETHERITE || amount <= 0) {
            // Netherite, and wear of zero or less, is swallowed here, so vanilla takes no
            // durability either.
            return true;
        }
        final ArmourCells.State s = read(stack, Gear.armourSlot(stack));
        final int max = stack.getMaxDamage();
        // Worked example: cells worth 50 damage, 3 wear and scale 1.5 give round(4.5) = 5, so the
        // cells are worn to 55. The cap at max - 1 means this wear never breaks a piece.
        s.wearTo(Math.min(max - 1, ArmourCells.damageFor(s, max)
            + Math.max(1, (int) Math.round(amount * wearScale(stack)))), max);
        write(stack, s);
        return true;
    }

    /**
     * the mode for the current thread: the server's own on the server thread or off a physical
     * client, otherwise what the server last said
     *
     * @return whether detailed armour applies here
     */
    private static boolean detailedHere() {
        final MinecraftServer server = Platform.services().currentServer();
        // The server thread, and any process that is not a physical client, uses the server's own
        // mode; client threads use what the server last sent.
        if (server != null && server.isSameThread() || !Platform.services().isPhysicalClient()) {
            return detailed();
        }
        return drawsDetailed();
    }

    /** a cache of a piece's wholeness by its cell data, cleared once it grows past 1024 entries */
    private static final Map<Long, Double> WHOLENESS = new ConcurrentHashMap<>();

    /**
     * the average integrity of a piece's cells, cached by the cell data
     *
     * @param slot where it is worn
     * @param cells its written cells
     * @return the fraction left, one where it is unhurt
     */
    static double wholeness(final EquipmentSlot slot, final CompoundTag cells) {
        // The key mixes the cell data's hash, its entry count and the slot, so one cell layout in
        // different slots is cached separately.
        final long key = ((long) cells.hashCode() << 8) ^ ((long) cells.size() << 4) ^ slot.ordinal();
        final Double known = WHOLENESS.get(key);
        if (known != null) {
            return known;
        }
        final double whole = ArmourCells.State.load(slot, cells).average();
        // When the cache holds more than 1024 entries it is emptied before the new entry goes in,
        // so it never grows much beyond that.
        if (WHOLENESS.size() > 1024) {
            WHOLENESS.clear();
        }
        WHOLENESS.put(key, whole);
        return whole;
    }

    /**
     * scales a damaged piece's armour and toughness modifiers by its wholeness
     *
     * @param event the modifier event
     */
    @SubscribeEvent
    public static void onAttributes(final ItemAttributeModifierEvent event) {
        final ItemStack stack = event.getItemStack();
        // Only armour that carries cell data is touched, so pristine pieces, whose key write()
        // removed, keep their modifiers.
        if (!(stack.getItem() instanceof ArmorItem) || !ItemData.has(stack, "VisceralArmor")
            || !detailedHere()) {
            return;
        }
        final double whole = wholeness(Gear.armourSlot(stack),
            ItemData.read(stack).getCompound("VisceralArmor"));
        // A piece at full wholeness keeps its modifiers unchanged.
        if (whole >= 1) {
            return;
        }
        // The modifiers are copied first because replaceModifier changes the list being walked.
        for (final ItemAttributeModifiers.Entry entry : List.copyOf(event.getModifiers())) {
            if (entry.attribute().equals(Attributes.ARMOR) || entry.attribute().equals(Attributes.ARMOR_TOUGHNESS)) {
                final AttributeModifier m = entry.modifier();
                // Each armour or toughness modifier keeps its id, operation and slot and is scaled
                // by wholeness: 8 armour at 0.75 becomes 6.
                event.replaceModifier(entry.attribute(), new AttributeModifier(
                    m.id(), m.amount() * whole, m.operation()), entry.slot());
            }
        }
    }

    /**
     * brings a repaired piece's cells in line with its new durability
     *
     * @param event the anvil repair
     */
    @SubscribeEvent
    public static void onRepaired(final AnvilRepairEvent event) {
        final ItemStack out = event.getOutput();
        if (out.getItem() instanceof ArmorItem && ItemData.has(out, "VisceralArmor")
            && detailed()) {
            // read pulls the cells into line with the repaired durability through reconcile, and
            // write saves them and sets the durability from them, so the two agree afterwards.
            write(out, read(out, Gear.armourSlot(out)));
        }
    }

    /**
     * a strong melee blow to a mob's helmed head may knock the helmet off
     *
     * @param target the struck entity
     * @param hit the blow
     * @param region the region struck
     */
    static void onHit(final LivingEntity target, final HitInfo hit, @Nullable final BodyRegion region) {
        // Only a melee blow on the head of a Mob, on a server level and in detailed mode, can
        // knock a helmet off.
        if (region != BodyRegion.HEAD || hit.kind() != HitKind.MELEE
            || !(target instanceof final Mob mob) || !(target.level() instanceof final ServerLevel level)
            || !detailed()) {
            return;
        }
        final Result struck = result(target, null);
        // The blow must have been resolved on the head this tick, not just classified there by the
        // caller.
        if (struck == null || struck.region != BodyRegion.HEAD) {
            return;
        }
        final ItemStack worn = target.getItemBySlot(EquipmentSlot.HEAD);
        // Piercing weapons never knock a helmet off.
        if (!(worn.getItem() instanceof ArmorItem) || hit.weapon() == WeaponType.PIERCE) {
            return;
        }
        final double dv = ImpulseCurve.deltaV(hit, 1, 100);
        // the chance grows with the blow's speed change
        final boolean strong = dv >= 4 || hit.damage() >= 8;
        // The chance is clamped to 0.15..0.9: dv 3 gives 0 and so 0.15, dv 5 gives 0.5, and dv 7.6
        // gives 1.15 and so 0.9. A blow that counts as strong through damage 8 alone therefore
        // still has at least 0.15.
        final double chance = Math.max(0.15, Math.min(0.9, (dv - 3) / 4));
        if (strong && level.random.nextDouble() < chance) {
            popHelmet(mob, level, hit, worn);
        }
    }

    /**
     * knocks a mob's helmet off in the blow's direction, as a dropped item where the mob drops it
     * and otherwise as a client-side fling
     *
     * @param mob the mob
     * @param level where
     * @param hit the blow
     * @param helmet what is coming off
     */
    private static void popHelmet(final Mob mob, final ServerLevel level, final HitInfo hit,
                                  final ItemStack helmet) {
        // Whether the helmet drops follows the mob's loot rules, and either way the slot is
        // emptied below, so a non-dropping helmet is only shown flying and is then gone.
        final boolean drops = MobLoot.dropsWorn(mob, EquipmentSlot.HEAD, helmet);
        final Vec3 head = new Vec3(mob.getX(), mob.getEyeY() + 0.15, mob.getZ());
        final Vec3 d = hit.direction() != null ? hit.direction() : Vec3.ZERO;
        // The helmet leaves at 0.35 of the blow's horizontal direction and rises at 0.3 to 0.4.
        final Vec3 v = new Vec3(d.x * 0.35, 0.3 + level.random.nextDouble() * 0.1, d.z * 0.35);
        if (drops) {
            final ItemEntity item = new ItemEntity(level, head.x, head.y, head.z, helmet.copy());
            item.setDeltaMovement(v);
            // The default pickup delay keeps the dropped helmet from being picked up the moment it
            // appears.
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        } else {
            VisceralNetwork.sendToTrackers(mob, new FlingPacket(head, v, helmet.copy()));
        }
        mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        ServerSounds.play(level, head.x, head.y, head.z, helmetSound(helmet),
            SoundRefs.value(SoundEvents.ARMOR_EQUIP_IRON), SoundSource.HOSTILE, 1, 0.9F + level.random.nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 12, 0.15, 0.1, 0.15, 0.5);
    }

    /**
     * the chestplate defence of a piece's armour material
     *
     * @param stack an armour piece
     * @return its material's chestplate defence
     */
    private static double chestDefence(final ItemStack stack) {
        // Reads the material's chestplate defence whatever slot this piece is, so tierOf can
        // compare pieces on one scale.
        return ((ArmorItem) stack.getItem()).getMaterial().value().getDefense(ArmorItem.Type.CHESTPLATE);
    }

    /**
     * the sound key of a helmet coming off, by its material or its equip sound
     *
     * @param helmet the helmet
     * @return the sound key, iron where nothing matches
     */
    static String helmetSound(final ItemStack helmet) {
        // Anything that is not armour falls back to the iron sound.
        if (!(helmet.getItem() instanceof ArmorItem)) {
            return "helmet.off.iron";
        }
        final Gear.Material m = Gear.material(helmet);
        final ResourceLocation equip = Gear.equipSound(helmet);
        // The checks run from leather to turtle, with the material checked before the equip sound
        // at each step, so the first match wins when the two disagree.
        if (m == Gear.Material.LEATHER || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_LEATHER)).equals(equip)) {
            return "helmet.off.leather";
        }
        if (m == Gear.Material.CHAIN || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_CHAIN)).equals(equip)) {
            return "helmet.off.chain";
        }
        if (m == Gear.Material.GOLD || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_GOLD)).equals(equip)) {
            return "helmet.off.gold";
        }
        if (m == Gear.Material.DIAMOND || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_DIAMOND)).equals(equip)) {
            return "helmet.off.diamond";
        }
        if (m == Gear.Material.NETHERITE || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_NETHERITE)).equals(equip)) {
            return "helmet.off.netherite";
        }
        if (m == Gear.Material.TURTLE || SoundRefs.id(SoundRefs.value(SoundEvents.ARMOR_EQUIP_TURTLE)).equals(equip)) {
            return "helmet.off.turtle";
        }
        // Pieces matching none of these, iron ones included, use the iron sound.
        return "helmet.off.iron";
    }
}
