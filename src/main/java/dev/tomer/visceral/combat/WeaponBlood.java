/*
 * Keeps blood stains on held weapons, worn armour, shields, arrows and thrown tridents as a
 * compact compound under KEY in the item's data, and washes them off again. The damage,
 * shield-block, arrow and corpse-blow hooks work out the victim's blood colour with bloodOf and a
 * spot on the item, then call mark. mark merges the new spot through WeaponBloodMath and writes
 * only when the packed result visibly changes. read and write alone handle the tag layout, and
 * read also converts an older list-based layout. Tick handlers run every CHECK_TICKS ticks and
 * clear stains that have faded or been washed by water, a splashing fan or enough rain, with rain
 * time counted per entity in RAINED_ON.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.blood.DropMath;
import dev.tomer.visceral.blood.SplatMath;
import dev.tomer.visceral.blood.SwingBlood;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitResolver;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.PlayerBlood;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

public final class WeaponBlood {
    /**
     * Name of the compound that holds "T", the stain time, plus the int arrays "P" for packed edge
     * or face marks and "B" for the packed body coat.
     */
    public static final String KEY = "VisceralBlood";

    /**
     * Period of every wash check, and also the number of ticks each rained-on check adds to an
     * entity's rain count.
     */
    static final int CHECK_TICKS = 10;

    /**
     * Rain needed to wash a stain off; at CHECK_TICKS of 10 per check, the eighth rained-on check
     * in a row reaches 80.
     */
    static final int RAIN_TICKS = 80;

    /**
     * Keyed weakly by entity, so an entry goes away with its entity; it is reset whenever the
     * entity is out of the rain, so only unbroken rain counts.
     */
    private static final Map<Entity, Integer> RAINED_ON = EntityKeys.weakMap();

    /**
     * Stackable arrows get a stain time rounded down to a multiple of this, so arrows stained in
     * the same window carry identical tags; for example, now 2500 gives 2400.
     */
    static final long ARROW_BUCKET = 1200L;

    private WeaponBlood() {}

    public static boolean enabled() {
        return VisceralConfig.setting(VisceralConfig.COMMON.bloodyWeapons);
    }

    public static boolean bloodShown() {
        return Blood.shown() && !Pinata.on();
    }

    public static boolean active() {
        return enabled() && bloodShown();
    }

    /**
     * Arrows qualify even though they stack; every other item must be unstackable and be a weapon
     * type, shears or gear.
     */
    public static boolean stainable(ItemStack stack) {
        if (stack.isEmpty()) return false;

        if (stack.getItem() instanceof ArrowItem) return true;

        if (stack.getMaxStackSize() != 1) return false;
        return WeaponType.of(stack) != WeaponType.NONE || shears(stack) || gear(stack);
    }

    public static boolean shears(ItemStack stack) {
        return stack.getItem() instanceof ShearsItem || stack.is(Tags.Items.SHEARS);
    }

    public static boolean gear(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem || shield(stack);
    }

    public static boolean shield(ItemStack stack) {
        return stack.getItem() instanceof ShieldItem || Platform.services().canShieldBlock(stack);
    }

    public static boolean gearActive() {
        return active() && VisceralConfig.setting(VisceralConfig.COMMON.bloodyGear);
    }

    /**
     * Both packs use the same now, so a merge too small to change the packed form leaves the tag
     * untouched and skips a needless item update.
     */
    public static void mark(ItemStack stack, WeaponBloodMath.Mark m, long now) {
        WeaponBloodMath.Stain was = read(stack);
        WeaponBloodMath.Stain next = WeaponBloodMath.add(was, m, now);
        if (WeaponBloodMath.visiblyDifferent(
                WeaponBloodMath.pack(was.marks(), now),
                WeaponBloodMath.pack(next.marks(), now))) {
            write(stack, next);
        }
    }

    public static void stain(ItemStack stack, String id, int colour, float damage, long now) {
        if (colour < 0 || stack.isEmpty()) return;

        // Shields take the stain mid-face and other items near the tip; the side alternates with
        // tick parity, +1 on even ticks and -1 on odd ones.
        float along = shield(stack) ? 0.50f : 0.82f;
        mark(stack, WeaponBloodMath.edge(along, (now & 1) == 0 ? 1f : -1f, damage, colour, now), now);
    }

    /**
     * Returns true whenever this armour piece owns the splat, even if nothing was written. Kind 3
     * splats are ignored within 20 ticks of the last stain, and the now >= time check keeps a
     * stain time lying ahead of now from blocking them indefinitely.
     */
    public static boolean onWorn(LivingEntity wearer, ItemStack stack, SplatMath.Splat splat, long now) {
        if (!gearActive() || !stainable(stack) || !(stack.getItem() instanceof ArmorItem)) return false;

        WeaponBloodMath.Stain was = read(stack);
        if (splat.kind == 3 && !was.isEmpty()
                && now - was.time() < 20 && now >= was.time()) return true;
        WeaponBloodMath.Stain next = WeaponBloodMath.onWorn(was, splat, now);
        if (SplatMath.visiblyDifferent(
                SplatMath.pack(was.body(), now), SplatMath.pack(next.body(), now))) {
            write(stack, next);
        }
        return true;
    }

    public static boolean onDrop(ItemStack stack, float along, float across,
                                 float size, int colour, float amount, long now) {
        if (!active() || colour < 0 || !stainable(stack) || stack.getMaxStackSize() != 1
                || (gear(stack) && !gearActive())) {
            return false;
        }
        // Along runs the face diagonally from (0.10, 0.90) to (0.90, 0.10), and across shifts both
        // coordinates by 0.09 per unit; for example, along 0.5 with across 1 gives (0.59, 0.59).
        float u = 0.10f + 0.80f * along + across * 0.09f;
        float v = 0.90f - 0.80f * along + across * 0.09f;
        mark(stack, WeaponBloodMath.face(u, v, size, colour, amount, now), now);
        return true;
    }

    /**
     * Stackable arrows have their stain replaced rather than merged: two edge marks at 0.88, one
     * on each side, with a fixed damage of 6 at the bucket time, so same-coloured arrows from one
     * window match. Unstackable items go through stain instead.
     */
    public static void onArrowIn(ItemStack gives, LivingEntity host) {
        if (gives.isEmpty() || !active() || !stainable(gives)) return;
        int colour = bloodOf(host);
        if (colour < 0) return;
        long now = host.level().getGameTime();
        if (gives.getMaxStackSize() > 1) {

            long at = now - Math.floorMod(now, ARROW_BUCKET);
            WeaponBloodMath.Stain s = WeaponBloodMath.Stain.NONE;
            s = WeaponBloodMath.add(s,
                    WeaponBloodMath.edge(0.88f, 1f, 6f, colour, at), at);
            s = WeaponBloodMath.add(s,
                    WeaponBloodMath.edge(0.88f, -1f, 6f, colour, at), at);
            write(gives, s);
        } else {
            stain(gives, idOf(host), colour, 6f, now);
        }
    }

    /**
     * Caches the base colour per entity-type string, with -1 for unknown, non-living or
     * non-bleeding types. Per-type adjustments are applied after the lookup, so changes to them
     * take effect without clearing this cache.
     */
    private static final java.util.Map<String, Integer> TYPE_BLOOD = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Colour for a stored body: a body with a form gives -1, and a profile with its own player
     * colour wins. Otherwise a throwaway entity of the type is created once, asked for its colour
     * and discarded, while players skip the probe and use RED.
     */
    public static int bloodOf(net.minecraft.server.level.ServerLevel level,
                              BodyRecord r) {
        if (r.form() != null) return -1;
        if (r.profileId != null) {
            int own = PlayerBlood.of(r.profileId);
            if (own != -1) return own & 0xFFFFFF;
        }
        net.minecraft.world.entity.EntityType<?> kind =
                net.minecraft.world.entity.EntityType.byString(r.type).orElse(null);
        int own = TYPE_BLOOD.computeIfAbsent(r.type, type -> {
            net.minecraft.world.entity.EntityType<?> t =
                    net.minecraft.world.entity.EntityType.byString(type).orElse(null);
            if (t == null) return -1;
            if (t == net.minecraft.world.entity.EntityType.PLAYER) {
                return dev.tomer.visceral.client.gore.GoreMaterial.RED.color() & 0xFFFFFF;
            }
            Entity probe = null;
            try {
                probe = t.create(level);
                return probe instanceof LivingEntity living ? ownBloodOf(living) : -1;
            } catch (RuntimeException e) {
                return -1;
            } finally {
                if (probe != null) probe.discard();
            }
        }).intValue();
        // The adjustment is applied on every call and never to players, who keep RED or their own
        // colour.
        return own >= 0 && kind != null && kind != net.minecraft.world.entity.EntityType.PLAYER
                ? withSetColour(kind, own, false) : own;
    }

    /**
     * Bodies count as fresh up to 1200 ticks of age. Damage is at least 1 and halved when stale,
     * so a 0.4 hit on an old body gives 0.5. An unstackable stainable item gets an edge mark, an
     * empty hand gets fist contact, and any other held item gets nothing.
     */
    public static void onBodyBlow(net.minecraft.server.level.ServerPlayer by,
                                  BodyRecord r, HitInfo hit) {
        if (!active()) return;
        ItemStack weapon = by.getMainHandItem();
        int colour = bloodOf(by.serverLevel(), r);
        // Older bodies stain at half strength and no longer spray or bleed.
        boolean fresh = r.age(by.level().getGameTime()) <= 1200L;
        float damage = Math.max(1f, hit.damage()) * (fresh ? 1f : 0.5f);
        if (colour < 0) return;
        long now = by.level().getGameTime();
        // Any NaN or infinite coordinate makes the sum non-finite, and the player's position is
        // used instead.
        Vec3 point = Double.isFinite(hit.point().x + hit.point().y + hit.point().z)
                ? hit.point() : by.position();
        if (stainable(weapon) && weapon.getMaxStackSize() == 1) {
            mark(weapon, WeaponBloodMath.edge(along(by, weapon, point),
                    sideOf(by, point), damage, colour, now), now);
        } else if (weapon.isEmpty()) {
            dev.tomer.visceral.blood.SkinBlood.fistContact(by, colour, damage);
        }
        if (fresh) {

            dev.tomer.visceral.blood.SkinBlood.sprayFrom(by.serverLevel(), null, by, point,
                    hit.direction(), hit.weapon(), colour, damage);
            // The body keeps bleeding until now plus the bleed time in seconds times 20 ticks.
            dev.tomer.visceral.blood.FallingBlood.bodyBleeds(by.serverLevel(), r.deadId,
                    now + Math.round(dev.tomer.visceral.client.gore.BloodFlow.bleedSeconds(damage) * 20),
                    colour);
        }
    }

    /**
     * Only checks that the compound exists, without parsing it, which keeps the per-tick scans
     * cheap.
     */
    public static boolean marked(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        return tag != null && tag.contains(KEY, Tag.TAG_COMPOUND);
    }

    public static WeaponBloodMath.Stain read(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        // A compound with neither "P" nor "B" is taken to be the older layout.
        if (tag == null || !tag.contains(KEY, Tag.TAG_COMPOUND)) return WeaponBloodMath.Stain.NONE;
        CompoundTag t = tag.getCompound(KEY);
        long time = t.getLong("T");
        if (!t.contains("P", Tag.TAG_INT_ARRAY) && !t.contains("B", Tag.TAG_INT_ARRAY)) {
            return old(t, time, stack);
        }
        List<WeaponBloodMath.Mark> marks = WeaponBloodMath.unpack(t.getIntArray("P"), time);
        SplatMath.Coat body = SplatMath.unpack(t.getIntArray("B"), time);
        return new WeaponBloodMath.Stain(time, marks, body);
    }

    /**
     * Converts the older layout: armour stains in it are dropped, at most 3 entries are read,
     * colours are masked to 24 bits, and weights outside (0, 1.0001] count as 0.
     */
    private static WeaponBloodMath.Stain old(CompoundTag t, long time, ItemStack stack) {
        if (stack.getItem() instanceof ArmorItem) return WeaponBloodMath.Stain.NONE;
        ListTag list = t.getList("S", Tag.TAG_COMPOUND);
        int n = Math.min(list.size(), 3);
        int[] colours = new int[n];
        float[] weights = new float[n];
        for (int i = 0; i < n; i++) {
            CompoundTag s = list.getCompound(i);
            float w = s.getFloat("w");
            colours[i] = s.getInt("c") & 0xFFFFFF;
            weights[i] = w > 0f && w <= 1.0001f ? w : 0f;
        }
        return WeaponBloodMath.fromOld(time, colours, weights);
    }

    /**
     * Packs relative to the stain's own time. When both packs are empty the key is removed instead
     * of written, so marked turns false and the tick handlers stop visiting the item.
     */
    public static void write(ItemStack stack, WeaponBloodMath.Stain s) {
        long time = s.time();
        int[] marks = WeaponBloodMath.pack(s.marks(), time);
        int[] body = SplatMath.pack(s.body(), time);
        if (marks.length == 0 && body.length == 0) {
            clear(stack);
            return;
        }
        CompoundTag t = new CompoundTag();
        t.putLong("T", time);
        if (marks.length > 0) t.putIntArray("P", marks);
        if (body.length > 0) t.putIntArray("B", body);
        ItemData.update(stack, tag -> tag.put(KEY, t));
    }

    public static void clear(ItemStack stack) {
        if (marked(stack)) ItemData.remove(stack, KEY);
    }

    /**
     * Unmarked stacks give 0 without reading the tag.
     */
    public static float visible(ItemStack stack, long now) {
        return marked(stack) ? WeaponBloodMath.visible(read(stack), now) : 0f;
    }

    static String idOf(Entity e) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // Unregistered types give "?".
        return id == null ? "?" : id.toString();
    }

    /**
     * A player whose own material does not bleed gives -1 even with a player colour set; otherwise
     * the player colour wins, and players never get the per-type adjustment.
     */
    public static int bloodOf(LivingEntity mob) {
        int colour = ownBloodOf(mob);
        if (colour < 0) return -1;
        if (mob instanceof Player player) {
            int own = PlayerBlood.of(player.getUUID());
            return own != -1 ? own & 0xFFFFFF : colour & 0xFFFFFF;
        }
        return withSetColour(mob.getType(), colour, mob.level().isClientSide());
    }

    /**
     * Needs both Materials.bleeds and a bleeding gore material; the colour is masked to 24 bits so
     * -1 stays the only negative result.
     */
    private static int ownBloodOf(LivingEntity mob) {
        if (!Materials.bleeds(mob)) return -1;
        GoreMaterial gore = gore(mob);
        if (gore != null && gore.bleeds()) return gore.color() & 0xFFFFFF;
        return -1;
    }

    private static int withSetColour(net.minecraft.world.entity.EntityType<?> type, int colour, boolean clientSide) {
        dev.tomer.visceral.adapt.Adjustments.Mob set =
                AdjustmentStore.mob(type, false, clientSide);
        if (set != null && set.blood != null) colour = set.blood;
        return colour & 0xFFFFFF;
    }

    /**
     * Falls back to 1.0 when there is no material, its amount is not positive, or the lookup
     * throws.
     */
    public static double amountOf(LivingEntity mob) {
        try {
            GoreMaterial g = gore(mob);
            return g != null && g.amount() > 0f ? g.amount() : 1.0;
        } catch (RuntimeException e) {
            return 1.0;
        }
    }

    @Nullable
    private static GoreMaterial gore(LivingEntity mob) {
        net.minecraft.resources.ResourceLocation key =
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        GoreMaterial found = null;

        if (AutoDetect.modded(mob.getType())) {
            String g = AutoDetect.creature(mob.getType()).gore();
            found = g == null ? null : GoreMaterial.byId(g);
        }

        if (found == null) {
            String g = Materials.of(mob).gore;
            found = g == null ? null : GoreMaterial.byId(g);
        }
        if (found == null && key != null) {
            found = GoreMaterials.defaultFor(key.getNamespace(), key.getPath());
        }
        if (found == null) {
            found = MobKinds.undead(mob) ? GoreMaterial.DARK_RED
                    : MobKinds.arthropod(mob) ? GoreMaterial.INSECT : GoreMaterial.RED;
        }
        return found;
    }

    @Nullable
    static LivingEntity striker(DamageSource source) {
        Entity by = source.getEntity();
        if (!(by instanceof LivingEntity living) || source.getDirectEntity() != by) {
            return null;
        }
        if (source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypes.THORNS)
                || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(DamageTypeTags.IS_FIRE)
                || HitResolver.spell(source)) return null;
        return living;
    }

    static float along(LivingEntity by, ItemStack weapon, Vec3 point) {
        // Chopping, blunt and digging tools always stain at 0.86. Other items map the
        // hand-to-point distance d to 0.40 + (d - 0.7) * 0.30, clamped to [0.40, 0.96]; d 2.0
        // gives 0.79, d 0.5 clamps to 0.40, and a non-finite point is treated as d 2.0.
        WeaponType type = WeaponType.of(weapon);
        if (type == WeaponType.CHOP || type == WeaponType.BLUNT
                || weapon.getItem() instanceof net.minecraft.world.item.DiggerItem) {
            return 0.86f;
        }
        // The hand sits below the eyes by 0.35 scaled by height over 1.8, which is 0.35 blocks for
        // a 1.8-tall body.
        Vec3 hand = by.getEyePosition().add(0, -0.35 * by.getBbHeight() / 1.8, 0);
        double d = Double.isFinite(point.x + point.y + point.z)
                ? hand.distanceTo(point) : 2.0;
        return (float) Math.max(0.40, Math.min(0.96, 0.40 + (d - 0.7) * 0.30));
    }

    /**
     * Sign of the horizontal cross product of the look vector and the eye-to-point vector; a zero
     * result counts as +1.
     */
    static float sideOf(LivingEntity by, Vec3 point) {
        Vec3 look = by.getLookAngle();
        Vec3 to = point.subtract(by.getEyePosition());
        double cross = look.x * to.z - look.z * to.x;
        return cross >= 0 ? 1f : -1f;
    }

    /**
     * Form with no attacker: the mark sits at 0.82 on side +1, and the point is the mob's box
     * centre.
     */
    public static boolean onBlow(ItemStack weapon, LivingEntity mob, float damage, long now) {
        return onBlow(weapon, null, mob, mob.getBoundingBox().getCenter(), damage, now);
    }

    /**
     * Refuses stackable items such as arrows, gear while gear stains are off, and damage at or
     * below zero; returns true only when a mark was attempted.
     */
    public static boolean onBlow(ItemStack weapon, @Nullable LivingEntity by,
                                 LivingEntity mob, Vec3 point, float damage, long now) {
        if (!active() || !stainable(weapon) || weapon.getMaxStackSize() != 1
                || (gear(weapon) && !gearActive()) || damage <= 0f) {
            return false;
        }
        int colour = bloodOf(mob);
        if (colour < 0) return false;
        float along = by == null ? 0.82f : along(by, weapon, point);
        float side = by == null ? 1f : sideOf(by, point);
        mark(weapon, WeaponBloodMath.edge(along, side, damage, colour, now), now);
        return true;
    }

    /**
     * Runs at LOWEST priority, so it sees the amount after other handlers have changed it, and
     * exits if one cancelled it. Only fully gory armour cells that were not struck on a dry part
     * count. The active check happens later, inside onBlow and the trident branch.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0f) return;
        if (event.getEntity().level().isClientSide() || !enabled()) return;

        if (Armor.gore(event.getEntity())
                != dev.tomer.visceral.combat.armour.ArmourCells.Gore.FULL
                || Materials.dryPartStruck(event.getEntity())) return;
        dev.tomer.visceral.LogOnce.guard("a bloody weapon", () -> {
            LivingEntity target = event.getEntity();
            LivingEntity by = striker(event.getSource());
            long now = target.level().getGameTime();
            if (by != null && by != target
                    && HitResolver.inReach(by, target, event.getSource())) {
                ItemStack used = usedItem(event.getSource());
                Vec3 eye = by.getEyePosition();
                // Uses where the attacker's 8-block look ray enters the target's box, or the box
                // centre when the ray misses it.
                Vec3 point = target.getBoundingBox().clip(
                        eye, eye.add(by.getLookAngle().scale(8.0)))
                        .orElse(target.getBoundingBox().getCenter());
                // The item the damage source reports is preferred over whatever is now in the main
                // hand.
                onBlow(used != null ? used : by.getMainHandItem(), by, target, point,
                        event.getAmount(), now);
                return;
            }

            Entity direct = event.getSource().getDirectEntity();
            // Thrown tridents are not direct-entity strikers, so the trident's stack is marked
            // near its tip at 0.92.
            if (direct instanceof ThrownTrident trident) {
                ItemStack item = tridentItem(trident);
                if (item == null || !active() || bloodOf(target) < 0) return;
                mark(item, WeaponBloodMath.edge(0.92f, 1f, event.getAmount(),
                        bloodOf(target), now), now);
                return;
            }
        });
    }

    /**
     * Per DamageSource subclass, holds its public getUsedItem method when that method returns
     * ItemStack; an empty Optional records that there is none, so the search is never repeated.
     */
    private static final java.util.Map<Class<?>, java.util.Optional<java.lang.reflect.Method>>
            USED_ITEM = new java.util.concurrent.ConcurrentHashMap<>();

    private static @Nullable java.lang.reflect.Field tridentField;

    private static boolean tridentFieldMissing;

    @Nullable
    static ItemStack usedItem(DamageSource source) {
        Class<?> type = source.getClass();
        if (type == DamageSource.class) return null;
        java.util.Optional<java.lang.reflect.Method> m = USED_ITEM.computeIfAbsent(type, t -> {
            try {
                java.lang.reflect.Method found = t.getMethod("getUsedItem");
                if (found.getReturnType() != ItemStack.class) return java.util.Optional.empty();
                found.setAccessible(true);
                return java.util.Optional.of(found);
            } catch (NoSuchMethodException | RuntimeException e) {
                return java.util.Optional.empty();
            }
        });
        if (m.isEmpty()) return null;
        try {
            return m.get().invoke(source) instanceof ItemStack s && !s.isEmpty() ? s : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Nullable
    public static ItemStack tridentItem(ThrownTrident trident) {
        return trident.getPickupItemStackOrigin();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onShieldBlock(dev.tomer.visceral.platform.event.entity.living.ShieldBlockEvent event) {
        LivingEntity holder = event.getEntity();
        if (event.isCanceled() || holder.level().isClientSide() || !gearActive()) return;
        dev.tomer.visceral.LogOnce.guard("a bloody shield", () -> {
            ItemStack shield = holder.getUseItem();
            if (!stainable(shield) || !shield(shield)) return;
            long now = holder.level().getGameTime();
            Entity by = event.getDamageSource().getEntity();
            if (!(by instanceof LivingEntity attacker)) return;

            // Attacker direction in the holder's body frame sets the spot: u = 0.5 + at[0] * 0.15
            // and v = 0.5 - at[1] * 0.3, each clamped to [0.2, 0.8]; at (1, 0.5) gives u 0.65 and
            // v 0.35.
            double[] at = DropMath.dirToBody(attacker.getX() - holder.getX(),
                    attacker.getEyeY() - holder.getEyeY(),
                    attacker.getZ() - holder.getZ(), holder.yBodyRot);
            float u = (float) Math.max(0.2, Math.min(0.8, 0.5 + at[0] * 0.15));
            float v = (float) Math.max(0.2, Math.min(0.8, 0.5 - at[1] * 0.3));

            ItemStack weapon = attacker.getMainHandItem();
            // A stained weapon swung directly smears its mixed colour onto the shield at size 1.6,
            // with amount 0.6 times its visibility, capped at 0.6.
            if (event.getDamageSource().getDirectEntity() == attacker && marked(weapon)) {
                WeaponBloodMath.Stain s = read(weapon);

                float shows = WeaponBloodMath.visible(s, now);
                if (shows > 0f) {
                    mark(shield, WeaponBloodMath.face(u, v, 1.6f,
                            WeaponBloodMath.mixed(s, now),
                            Math.min(0.6f, shows * 0.6f), now), now);
                }
            }

            int colour = bloodOf(attacker);
            // The attacker also bleeds onto the shield when under 90% health, carrying a bleeding
            // mask, or showing skin blood above 0.2.
            boolean bleeding = colour >= 0
                    && (attacker.getHealth() < attacker.getMaxHealth() * 0.9f
                        || Combat.bleedingMask(attacker) != 0
                        || dev.tomer.visceral.blood.SkinBlood.most(attacker) > 0.2f);
            if (bleeding) {
                // (now & 2) - 1 is -1 or +1, switching every two ticks, so the spot moves by ±0.08
                // in u and sits 0.1 further in v than the weapon smear.
                mark(shield, WeaponBloodMath.face(u + 0.08f * ((now & 2) - 1), v + 0.1f,
                        1.2f, colour, 0.5f, now), now);
            }
        });
    }

    /**
     * Returns grip and tip points of a held blade. The grip sits ahead of the body by half its
     * width plus 0.1 and to the main-arm side by 0.6 of its width, at 42% of its height, with
     * width at least 0.3. The blade follows the look vector with an upward bias, y at least 0.25
     * before normalising, and is 0.95 long scaled by height over 1.8.
     */
    public static Vec3[] heldBlade(LivingEntity e) {
        double yaw = Math.toRadians(e.yBodyRot);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double side = e.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? 1 : -1;
        double w = Math.max(0.3, e.getBbWidth()), h = e.getBbHeight();
        Vec3 grip = new Vec3(e.getX() + fx * (w * 0.5 + 0.1) + rx * w * 0.6 * side,
                e.getY() + h * 0.42,
                e.getZ() + fz * (w * 0.5 + 0.1) + rz * w * 0.6 * side);
        Vec3 look = e.getLookAngle();
        Vec3 out = new Vec3(look.x * 0.6 + fx * 0.2, Math.max(0.25, look.y * 0.6 + 0.45),
                look.z * 0.6 + fz * 0.2).normalize().scale(0.95 * h / 1.8);
        return new Vec3[] {grip, grip.add(out)};
    }

    enum Wash { KEEP, OFF }

    /**
     * OFF when blood is turned off, the item is wet, rain has reached RAIN_TICKS, or the stain has
     * faded to nothing.
     */
    static Wash check(WeaponBloodMath.Stain s, long now, boolean water, int rainTicks) {
        return !active() || water || rainTicks >= RAIN_TICKS
                || WeaponBloodMath.visible(s, now) <= 0f ? Wash.OFF : Wash.KEEP;
    }

    /**
     * False when the compat layer is off; true only when the fan at the entity's centre reports
     * "splashing".
     */
    static boolean fanWashes(Entity e) {
        if (!CreateCompat.on()) return false;
        return "splashing".equals(CreateCompat.bridge().fanAt(
                e.level(), e.getBoundingBox().getCenter(), new org.joml.Vector3d()));
    }

    /**
     * Compares water height as a fraction of box height, with height floored at 0.2, against
     * per-slot thresholds: feet 5%, legs 30%, chest 55%, and head or hands 85%. A 1.8-tall entity
     * in 0.6 of water gives 0.33, so feet and legs are wet.
     */
    static boolean submerged(LivingEntity e, net.minecraft.world.entity.EquipmentSlot slot) {
        if (e.isUnderWater()) return true;

        double deep = Platform.services().waterHeight(e)
                / Math.max(0.2, e.getBbHeight());
        return switch (slot) {
            case FEET -> deep > 0.05;
            case LEGS -> deep > 0.30;
            case CHEST -> deep > 0.55;
            default -> deep > 0.85;
        };
    }

    /**
     * Returns the rain total so far: each raining call adds CHECK_TICKS, and a dry call forgets
     * the entity and returns 0.
     */
    private static int rain(Entity holder, boolean raining) {
        if (!raining) {
            RAINED_ON.remove(holder);
            return 0;
        }
        return RAINED_ON.merge(holder, CHECK_TICKS, Integer::sum);
    }

    @SubscribeEvent
    public static void onLivingTick(dev.tomer.visceral.platform.event.entity.living.LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        // Adding the entity id staggers the checks so entities do not all run on the same tick.
        if ((e.tickCount + e.getId()) % CHECK_TICKS != 0) return;
        boolean any = false;
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            any |= marked(e.getItemBySlot(slot));
        }

        // Swing tracking starts only when the main-hand item is stained and the entity animates a
        // blade tip.
        if (any && marked(e.getMainHandItem())
                && SwingBlood.active()
                && dev.tomer.visceral.hit.EfBladeTip.animates(e)) {
            SwingBlood.watch(e);
        }

        boolean player = e instanceof Player;

        // Players also get a full inventory sweep every 200 ticks, staggered the same way.
        boolean sweep = player && (e.tickCount + e.getId()) % 200 == 0;
        // Skips entities with no stained equipment, unless it is a player due a sweep or with
        // blood turned off; the rain count is dropped so it starts over.
        if (!any && (!player || active()) && !sweep) {
            RAINED_ON.remove(e);
            return;
        }
        dev.tomer.visceral.LogOnce.guard("washing a bloody weapon", () -> {
            long now = e.level().getGameTime();
            boolean water = e.isInWaterOrBubble();
            // Rain counts only outside water, since water washes on its own.
            int rain = rain(e, !water && e.isInWaterRainOrBubble());
            boolean fan = fanWashes(e);
            for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                ItemStack stack = e.getItemBySlot(slot);
                // Hands are wet in any water, while worn slots are wet only once submerged past
                // their threshold.
                boolean wet = water && (slot.getType() == net.minecraft.world.entity.EquipmentSlot.Type.HAND
                        || submerged(e, slot));
                if (marked(stack) && (fan || check(read(stack), now, wet, rain) == Wash.OFF)) {
                    clear(stack);
                }
            }

            // With blood off every stained inventory item is cleared; on a sweep only faded ones
            // are.
            if (player && (!active() || sweep)) {
                boolean off = !active();
                for (ItemStack stack : ((Player) e).getInventory().items) {
                    if (marked(stack) && (off || visible(stack, now) <= 0f)) clear(stack);
                }
            }
        });
    }

    @SubscribeEvent
    public static void onLevelTick(dev.tomer.visceral.platform.event.TickEvent.LevelTickEvent event) {
        if (event.phase != dev.tomer.visceral.platform.event.TickEvent.Phase.END) return;
        if (!(event.level instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (level.getServer().getTickCount() % CHECK_TICKS != 0) return;

        dev.tomer.visceral.LogOnce.guard("washing a dropped bloody weapon", () -> {
            long now = level.getGameTime();
            for (Entity e : level.getAllEntities()) {
                if (e instanceof net.minecraft.world.entity.item.ItemEntity item
                        && marked(item.getItem())) {
                    washDropped(item, now);
                }
            }
        });
    }

    static void washDropped(net.minecraft.world.entity.item.ItemEntity item, long now) {
        // Dropped items are wet whenever they are in water.
        ItemStack stack = item.getItem();
        boolean water = item.isInWaterOrBubble();
        int rain = rain(item, !water && item.isInWaterRainOrBubble());

        if (check(read(stack), now, water, rain) == Wash.OFF || fanWashes(item)) {
            // The entity gets a cleaned copy through setItem rather than an edit in place, and its
            // rain count is forgotten.
            ItemStack clean = stack.copy();
            clear(clean);
            item.setItem(clean);
            RAINED_ON.remove(item);
        }
    }
}
