/*
 * Keeps each player's learned creature forms in their persistent data, with the index of the worn
 * one beside it, and turns that pair into a server-side disguise. Forms arrive through learn,
 * either from a bitten creature's snapshot or from a body that onDeath stored in DEAD and ateBody
 * later claims. Putting a form on or off runs through turn and wear: roomFor may move the player
 * so the new body fits, mob knowledge is cleared, the form's size is measured and cached, and sync
 * refits the hitbox and step height and tells tracking clients. KNOWS, a weak map from mob to the
 * player UUIDs it has learned, is filled by bites, attacks and witnessed bites and decides whether
 * a mob may target a disguised player. Login, respawn, dimension change and tracking resend the
 * form, and server stop empties both static maps.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.Texts;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Mimic perk: a carnivore learns the forms of creatures it bites or eats, and can wear one as a
 * disguise. Mobs that don't know the bearer won't target a disguised player; a mob learns who the
 * bearer is when bitten, when attacked, or when it sees a bite.
 */
public final class Mimic {
    /**
     * Every member is static, so DEAD and KNOWS are shared by the whole server rather than held
     * per instance.
     */
    private Mimic() {} // no instances

    /** The learned forms: a ListTag of form compounds. */
    public static final String KEY = "visceral_carnivore_mimic";

    /** Which learned form is worn: its index in {@link #KEY}, or absent for not mimicking. */
    public static final String KEY_ON = "visceral_carnivore_mimic_on";

    /** How far around the bearer a bite is seen. */
    public static final double SEEN = 16;

    /** Corpses are kept this long, in game ticks. */
    static final long DEAD_KEPT = 6000L;

    /** One dead creature's body: its form, where, and when. */
    record Dead(CompoundTag form, ResourceLocation level, Vec3 at, long when) {}

    /** Recent mob deaths with bodies left to eat (server): entity id → {@link Dead}, oldest first. */
    private static final java.util.Map<Integer, Dead> DEAD =
            java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());

    /** The carnivore's learned forms. */
    public static net.minecraft.nbt.ListTag forms(Entity e) {
        // When the key is absent or holds another tag type, getList yields a fresh empty list, so
        // callers can take size() without a null check.
        return e.getPersistentData().getList(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND);
    }

    /** Which learned form is worn (index in {@link #forms}), or {@code -1} for not mimicking. */
    public static int active(Entity e) {
        // A missing key means nothing is worn; an index of 0 is a real form, so presence is tested
        // before reading.
        var d = e.getPersistentData();
        if (!d.contains(KEY_ON)) return -1;
        int i = d.getInt(KEY_ON);
        // A stored index can go stale when the list shrinks, for example index 3 with only two
        // forms left; the bounds check turns that into -1 instead of an out-of-range read.
        return i >= 0 && i < forms(e).size() ? i : -1;
    }

    /** The worn form — only a carnivore has one. */
    @Nullable
    public static CompoundTag form(Entity e) {
        int i = active(e);
        // A player who stops being a carnivore keeps both the forms and the index in persistent
        // data but gets no worn form, so the disguise lapses without erasing what was learned.
        return i < 0 || !CarnivoreBite.carnivore(e) ? null : forms(e).getCompound(i);
    }

    public static boolean disguised(Entity e) {
        // Always false on the client, so any client-side check through here sees no disguise;
        // client code reads sizes from CLIENT_SIZE instead.
        return e instanceof Player && !e.level().isClientSide() && form(e) != null;
    }

    /**
     * Hidden from this viewer — the bearer is disguised and the viewer, if there is one, doesn't know
     * them.
     */
    public static boolean hiddenFrom(@Nullable Entity viewer, Entity e) {
        // A null viewer counts as not knowing, so with no viewer a disguised bearer is always
        // hidden. The cast cannot fail because disguised only returns true for a Player.
        return disguised(e) && (viewer == null || !knows(viewer, (Player) e));
    }

    // ── appears ─────────────

    /** The name shown for the bearer — the worn form's name, or their own when there is none. */
    public static Component name(Entity e) {
        var f = form(e);
        var n = f == null ? null : nameOf(f);
        // Falls back to the real display name both when nothing is worn and when the worn form's
        // stored name is missing or unreadable.
        return n != null ? n : e.getDisplayName();
    }

    /** A learned form's display name, or {@code null} when it has none or it can't be read. */
    @Nullable
    public static Component nameOf(CompoundTag form) {
        try {
            String json = form.getString("name");
            // A form saved without a name gives null here, and the name is parsed from component
            // JSON against the current registries.
            return json.isEmpty() ? null : Texts.fromJson(json, Stacks.registries());
        } catch (RuntimeException e) {
            // Any parse failure is swallowed, so a corrupt name only makes label fall back to the
            // kind.
            return null;
        }
    }

    /** How a form is listed in chat — its kind, with its name when that differs. */
    public static Component label(CompoundTag form) {
        // An unknown type id still gets a label: the raw id string is shown as literal text.
        Component kind = net.minecraft.world.entity.EntityType.byString(form.getString("type"))
                .map(net.minecraft.world.entity.EntityType::getDescription)
                .orElse(Component.literal(form.getString("type")));
        Component name = nameOf(form);
        // Comparing plain strings keeps out a doubled label for a creature whose name is just its
        // kind's name; only a distinct name gets the combined translation.
        return name == null || name.getString().equals(kind.getString()) ? kind
                : Component.translatable("visceral.mimic.label", kind, name);
    }

    // ── learns (you) ───────────────────────────────────────────────────────

    /** Can this creature be learned? Not armor stands; players only where PvP lets them be harmed. */
    static boolean learnable(net.minecraft.server.level.ServerPlayer p, LivingEntity e) {
        // The learner's carnivore status is checked here as well, so a non-carnivore learns
        // nothing even when the creature qualifies.
        if (e == p || e instanceof ArmorStand || !CarnivoreBite.carnivore(p)) return false;
        if (e instanceof Player other)
            return p.server.isPvpAllowed() && p.canHarmPlayer(other) && !other.isCreative() && !other.isSpectator();
        return true;
    }

    /**
     * A body's form: its type, its saved data, its gear, its name and whether it is a baby. Players
     * keep no saved data, only their profile name.
     */
    public static CompoundTag snapshot(LivingEntity e) {
        CompoundTag saved = new CompoundTag();
        // Player data is never saved into a form; only the profile name is kept for them.
        if (!(e instanceof Player)) {
            try { e.saveWithoutId(saved); }
            catch (RuntimeException ex) { saved = new CompoundTag(); } // saving failed — keep it empty
        }
        net.minecraft.nbt.ListTag gear = new net.minecraft.nbt.ListTag();
        // Each non-empty equipped stack is saved with its slot name so gear can be matched back to
        // slots; empty slots are skipped.
        for (var slot : EquipmentSlot.values()) {
            ItemStack s = e.getItemBySlot(slot);
            if (s.isEmpty()) continue;
            var g = Stacks.save(s);
            g.putString("Slot", slot.getName());
            gear.add(g);
        }
        var type = net.minecraft.world.entity.EntityType.getKey(e.getType());
        // Players are named by getName, other creatures by their display name, serialized as
        // component JSON that nameOf reads back.
        String name = Texts.toJson(
                e instanceof Player pl ? pl.getName() : e.getDisplayName(), Stacks.registries());
        CompoundTag f = MimicForms.form(type.toString(), saved, gear, name, e.isBaby(), e.getUUID().hashCode());
        // The profile key marks a player form, and measured skips any form carrying it, so player
        // forms never get a size built from an entity.
        if (e instanceof Player pl) f.putString("profile", pl.getGameProfile().getName());
        return f;
    }

    /** Learn a creature: add its form to this carnivore's forms and say so. */
    public static boolean learn(net.minecraft.server.level.ServerPlayer p, LivingEntity e, CompoundTag form) {
        // Only this overload checks learnable; eaten corpses go straight to the other one, and
        // onDeath already excludes players from becoming corpses.
        if (!learnable(p, e)) return false;
        return learn(p, form);
    }

    /** Learn a given form — the entry shared by a bitten creature and an eaten corpse. */
    public static boolean learn(net.minecraft.server.level.ServerPlayer p, CompoundTag form) {
        if (!CarnivoreBite.carnivore(p)) return false;
        // The worn form is captured before the list changes, because the merged list can move it
        // to another index.
        var wearing = form(p);
        var now = MimicForms.added(forms(p), form);
        p.getPersistentData().put(KEY, now);
        if (wearing != null)             // the worn index slides with the list — keep what you put on
            for (int i = 0; i < now.size(); i++)
                if (MimicForms.same(now.getCompound(i), wearing)) { p.getPersistentData().putInt(KEY_ON, i); break; }
        // The true flag shows the message on the action bar instead of in chat.
        p.displayClientMessage(Component.translatable("visceral.mimic.learned", label(form)), true);
        return true;
    }

    // ── puts on / takes off (you) ──────────────────────────────────────────

    /** Toggle the mimic form on or off. No change = false. */
    public static boolean toggle(net.minecraft.server.level.ServerPlayer p) {
        // Both entry points share turn and differ only in how the next index is chosen.
        return turn(p, false);
    }

    /** Step to the next learned form. No change = false. */
    public static boolean cycle(net.minecraft.server.level.ServerPlayer p) {
        return turn(p, true);
    }

    private static boolean turn(net.minecraft.server.level.ServerPlayer p, boolean next) {
        // Dead or non-carnivore players cannot switch, and false tells the caller nothing changed.
        if (!CarnivoreBite.carnivore(p) || !p.isAlive()) return false;
        int count = forms(p).size();
        // With nothing learned the player is told so, and the index helpers never see a zero
        // count.
        if (count == 0) { p.displayClientMessage(Component.translatable("visceral.mimic.none"), true); return false; }
        int was = active(p);
        int now = next ? MimicForms.cycled(was, count) : MimicForms.toggled(was, count);
        // When the helper returns the index already worn, nothing happens: no room check,
        // teleport, message or sync.
        if (now == was) return false;
        // Room is made before wearing: roomFor may teleport the player to a nearby spot that fits
        // the new body, and if none exists the change is refused and the old shape stays. A
        // negative index checks room for the player's own size, hence the separate message.
        if (!roomFor(p, now)) {
            p.displayClientMessage(Component.translatable(
                    now < 0 ? "visceral.mimic.no_room_back" : "visceral.mimic.no_room"), true);
            return false;
        }
        wear(p, now);
        return true;
    }

    /** Put form {@code i} on (or none, when {@code i<0}). */
    public static void wear(net.minecraft.server.level.ServerPlayer p, int i) {
        // A negative index removes the key rather than storing -1, so active, size and ended all
        // see the absent key.
        if (i < 0) p.getPersistentData().remove(KEY_ON);
        else p.getPersistentData().putInt(KEY_ON, i);
        // a new shape — no mob knows the bearer any more
        forget(p);
        // Reads back the index just stored; it is null for a non-carnivore, in which case the off
        // message is shown.
        var f = form(p);
        if (f != null) measured(p.level(), f); // cache the form's size
        p.displayClientMessage(f != null ? Component.translatable("visceral.mimic.on", label(f))
                : Component.translatable("visceral.mimic.off"), true);
        // The particles use the current box, since sync refits the dimensions only afterwards.
        shift(p);
        // Must follow the index change: it refits the hitbox and step height from the new form and
        // pushes it to tracking clients.
        sync(p);
        // wearing it: call off mobs that don't know the bearer
        if (f != null) letBe(p);
    }

    /** Drop every learned form; a player who was wearing one gets room for their own size again. */
    public static void ended(Entity e) {
        var d = e.getPersistentData();
        // Whether a form was worn is read before the keys are removed, since nothing records it
        // afterwards.
        boolean was = d.contains(KEY_ON);
        d.remove(KEY);
        d.remove(KEY_ON);
        // Only server players are refit and resynced; for other entities the keys are just
        // dropped.
        if (e instanceof net.minecraft.server.level.ServerPlayer p) {
            forget(p); // the shape is over
            if (was) { moveToRoom(p, null); sync(p); } // was wearing one — back to true size
        }
    }

    // ── sync (server → clients) ────────────────────────────────────────────

    /** Re-fit the bearer first (size, hitbox, step), then send the worn form to trackers. */
    public static void sync(net.minecraft.server.level.ServerPlayer p) {
        var f = form(p);
        // step reads size(), which depends on the size cached in the form, so measuring comes
        // before the refit.
        if (f != null) measured(p.level(), f);
        p.refreshDimensions();
        step(p);
        // A null form is sent when nothing is worn so trackers can drop the disguise; the copy
        // keeps the packet from sharing the tag held in persistent data.
        VisceralNetwork.sendToTrackers(p, new dev.tomer.visceral.net.MimicPacket(p.getId(), f == null ? null : f.copy()));
    }

    /** Client side: entity id → {w, h, eye, stepHeight} of each worn form. */
    public static final java.util.Map<Integer, float[]> CLIENT_SIZE = new java.util.concurrent.ConcurrentHashMap<>();

    /** This player's worn form size — from {@link #CLIENT_SIZE} on the client, from the form on the server. */
    @Nullable
    public static float[] size(Entity e) {
        try {
            if (!(e instanceof Player)) return null;
            if (e.level().isClientSide())
                return CLIENT_SIZE.isEmpty() ? null : CLIENT_SIZE.get(e.getId());
            // Checking the raw key first avoids building the form at all when nothing is worn.
            if (!e.getPersistentData().contains(KEY_ON)) return null;
            var f = form(e);
            // The server answers from the form itself, never from the client map.
            return f == null ? null : MimicForms.sizeOf(f);
        } catch (RuntimeException stillBeingMade) {
            return null; // called from dimension and eye-height code, possibly on a half-built entity
        }                // — a throw must not escape
    }

    /** The worn form's box for this pose — or {@code null} when not mimicking. */
    @Nullable
    public static EntityDimensions dimensions(Player p, net.minecraft.world.entity.Pose pose) {
        float[] s = size(p);
        // posed picks the size for the pose; null at either step means no override.
        var f = s == null ? null : MimicForms.posed(s, pose);
        return f == null ? null : EntityDimensions.scalable(f[0], f[1]);
    }

    public static float eyes(Player p, net.minecraft.world.entity.Pose pose) {
        float[] s = size(p);
        var f = s == null ? null : MimicForms.posed(s, pose);
        // NaN stands for no override in a primitive float; callers must test with Float.isNaN, as
        // NaN never equals itself.
        return f == null ? Float.NaN : f[2];
    }

    /**
     * The form's own size — {@code {width, height, eye-height, step height}}, read once off an entity
     * built in the form's shape and cached into it. Player forms and already measured forms are skipped.
     */
    static void measured(net.minecraft.world.level.Level level, CompoundTag form) {
        // A cached size means the entity is built at most once per form, and since the numbers are
        // written into the form tag they persist with the learned list.
        if (form.contains("size") || form.contains("profile")) return;
        var type = net.minecraft.world.entity.EntityType.byString(form.getString("type")).orElse(null);
        if (type == null || type == net.minecraft.world.entity.EntityType.PLAYER) return;

        var dim = type.getDimensions();
        float w = Dims.width(dim), h = Dims.height(dim);
        // Used when the type cannot be built or is not living; for example a 0.6 by 1.8 type gives
        // eye 1.53 and step 0.6.
        float eye = h * 0.85f, step = 0.6f; // the fallback: eye at 85% of the height, standard step
        try {
            var e = Entities.create(type, level);
            if (e instanceof LivingEntity l) {
                // Loading the saved data first lets any data-dependent size show up in the
                // measurement.
                try { l.load(form.getCompound("data")); } catch (RuntimeException ignored) { } // partial data is fine
                // The baby flag is applied on its own, and only to mobs.
                if (form.getBoolean("baby") && l instanceof net.minecraft.world.entity.Mob m) m.setBaby(true);
                l.setPose(net.minecraft.world.entity.Pose.STANDING);
                // The pose is forced to STANDING and the box recomputed before reading, so the
                // numbers are the standing size.
                l.refreshDimensions();
                w = l.getBbWidth(); h = l.getBbHeight();
                eye = l.getEyeHeight();
                step = l.maxUpStep();
            }
        } catch (RuntimeException ignored) {
            // the entity couldn't be built — the fallback numbers stand
        }
        // Reached on both paths, so every measured form ends up with a size, measured or fallback.
        MimicForms.putSize(form, w, h, eye, step);
    }

    // ── steps (server) ─────────────────────────────────────────────────────

    public static final java.util.UUID STEP = java.util.UUID.fromString("6f1d7e0a-7c2b-4e55-9a77-4d696d696331");

    /** Give the bearer the worn form's step height, as a transient modifier, when it is higher than their own. */
    static void step(net.minecraft.server.level.ServerPlayer p) {
        var inst = p.getAttribute(Platform.services().stepHeightAttribute());
        if (inst == null) return;
        // The old modifier is always removed first, so switching or taking a form off never stacks
        // or leaves a stale bonus.
        AttributeMods.remove(inst, STEP);
        float[] s = size(p);
        // Only the surplus is added: a form step of 1.0 against the player's 0.6 adds 0.4, while a
        // lower form adds nothing, so the step never drops. Differences of 0.01 or less add
        // nothing.
        double more = s == null ? 0 : s[3] - p.maxUpStep();
        if (more > 0.01)
            inst.addTransientModifier(AttributeMods.make(STEP, "visceral mimic step", more, AttributeMods.ADDITION));
    }

    // ── room (server) ──────────────────────────────────────────────────────

    static final int ROOM_REACH = 3;

    /**
     * The bearer's box at {@code at} in {@code pose} — the form's size for that pose, or the player's own
     * when {@code size} is {@code null} — scaled by the bearer's body size.
     */
    static net.minecraft.world.phys.AABB box(
            net.minecraft.server.level.ServerPlayer p, @Nullable float[] size,
            net.minecraft.world.entity.Pose pose, net.minecraft.world.phys.Vec3 at) {
        // The player's own sizes are the vanilla player boxes: 0.6 wide, 1.8 standing, 1.5
        // crouching, 0.6 swimming; any other pose uses the standing size.
        float[] own = pose == net.minecraft.world.entity.Pose.CROUCHING ? new float[]{0.6f, 1.5f}
                : pose == net.minecraft.world.entity.Pose.SWIMMING ? new float[]{0.6f, 0.6f}
                : new float[]{0.6f, 1.8f}; // STANDING
        float[] f = size == null ? own : MimicForms.posed(size, pose);
        // Both the form and the own size are multiplied by body scale: a 0.9 by 1.4 form at scale
        // 2 becomes a 1.8 by 2.8 box centred on the point's x and z, with its bottom at the point.
        double s = dev.tomer.visceral.size.BodySize.scale(p);
        return EntityDimensions.scalable((float) (f[0] * s), (float) (f[1] * s)).makeBoundingBox(at);
    }

    /** Does the body fit at {@code at} standing, crouching or swimming? */
    static boolean fits(net.minecraft.server.level.ServerPlayer p, @Nullable float[] size, net.minecraft.world.phys.Vec3 at) {
        // Any one of the three poses fitting counts, so a spot that fits only crawling still
        // passes.
        for (var pose : new net.minecraft.world.entity.Pose[]{
                net.minecraft.world.entity.Pose.STANDING, net.minecraft.world.entity.Pose.CROUCHING,
                net.minecraft.world.entity.Pose.SWIMMING})
            if (p.level().noCollision(p, box(p, size, pose, at).deflate(1e-7))) return true;
        return false;
    }

    /** Make room for form {@code i} (or the bearer's own shape when {@code i<0}); false when there is none. */
    static boolean roomFor(net.minecraft.server.level.ServerPlayer p, int i) {
        // An out-of-range index is treated like taking the form off; the form is measured first so
        // sizeOf has numbers to read.
        CompoundTag f = i < 0 || i >= forms(p).size() ? null : forms(p).getCompound(i);
        if (f != null) measured(p.level(), f);
        return moveToRoom(p, f == null ? null : MimicForms.sizeOf(f));
    }

    /**
     * Settle the bearer where a body of {@code size} fits, moving as little as possible: if it doesn't fit
     * here, the nearest block within {@link #ROOM_REACH} with room to stand and a floor below wins. True if
     * they have room; false if nowhere near suffices.
     */
    static boolean moveToRoom(net.minecraft.server.level.ServerPlayer p, @Nullable float[] size) {
        // Spectators never collide, so they always have room and are never moved.
        if (p.isSpectator() || fits(p, size, p.position())) return true;
        var at = p.position();
        var tries = new java.util.ArrayList<net.minecraft.core.BlockPos>();
        var base = p.blockPosition();
        int r = ROOM_REACH;
        // Candidates span 7 by 4 by 7 blocks around the feet block, 196 positions; immutable() is
        // needed because betweenClosed reuses one mutable position.
        for (var q : net.minecraft.core.BlockPos.betweenClosed(
                base.offset(-r, -1, -r), base.offset(r, 2, r))) // one below to two above
            tries.add(q.immutable());
        // Sorting by squared distance from the exact position makes the first acceptable spot the
        // nearest, and the block already stood in is among the candidates.
        tries.sort(java.util.Comparator.comparingDouble(
                q -> q.distToCenterSqr(at.x, at.y, at.z)));
        for (var q : tries) {
            var spot = net.minecraft.world.phys.Vec3.atBottomCenterOf(q);
            var standing = box(p, size, net.minecraft.world.entity.Pose.STANDING, spot);
            // A spot needs a clear standing box and a floor, meaning the box moved 0.1 down must
            // collide; only standing is tried here, unlike fits, which also accepts crouching and
            // swimming.
            if (p.level().noCollision(p, standing.deflate(1e-7))
                    && !p.level().noCollision(p, standing.move(0, -0.1, 0))) {
                p.teleportTo(spot.x, spot.y, spot.z); // a step in whatever direction there's room
                return true;
            }
        }
        // On false the player has not moved, so the caller can refuse the change in place.
        return false;
    }

    static void shift(net.minecraft.server.level.ServerPlayer p) {
        // Particles can only be sent from a server level; elsewhere nothing happens.
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        double w = p.getBbWidth(), h = p.getBbHeight();
        // 40 nether-wart and 16 redstone block particles spread within the current box around its
        // middle, with a low-pitched squish that the null player argument lets everyone nearby
        // hear.
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.NETHER_WART_BLOCK.defaultBlockState()),
                p.getX(), p.getY() + h * 0.5, p.getZ(), 40, w * 0.4, h * 0.3, w * 0.4, 0.15);
        level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK,
                        net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK.defaultBlockState()),
                p.getX(), p.getY() + h * 0.5, p.getZ(), 16, w * 0.4, h * 0.3, w * 0.4, 0.1);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), net.minecraft.sounds.SoundEvents.SLIME_SQUISH,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.6f);
    }

    // ── hostiles (server) ──────────────────────────────────────────────────

    /** Mob → ids of the mimics it knows. Weak-keyed, so entries go with the mobs. */
    private static final java.util.Map<Entity, java.util.Set<java.util.UUID>> KNOWS =
            java.util.Collections.synchronizedMap(EntityKeys.weakMap());

    /** Read-only peek — never creates a set for the mob. */
    public static boolean knows(Entity mob, Player p) {
        // The isEmpty check skips a lookup when no mob knows anyone.
        var s = KNOWS.isEmpty() ? null : KNOWS.get(mob);
        return s != null && s.contains(p.getUUID());
    }
    /**
     * Knowledge is stored by UUID, so it survives the bearer's player entity being replaced on
     * respawn until forget clears it.
     */
    public static void know(Entity mob, Player p) {
        if (mob == p) return; // never about itself
        KNOWS.computeIfAbsent(mob, k -> new java.util.HashSet<>()).add(p.getUUID()); // the set dies with the mob
    }

    /** Every mob forgets this player — the shape has changed or ended. */
    static void forget(Player p) {
        // Iterating values() must hold the map's lock, as a synchronized map requires; emptied
        // sets stay in place.
        synchronized (KNOWS) { for (var s : KNOWS.values()) s.remove(p.getUUID()); }
    }

    /** Call off every mob within 64 blocks that doesn't know the bearer. */
    static void letBe(net.minecraft.server.level.ServerPlayer p) {
        // Only Mob instances inside a 64-block box are checked; both the classic target field and
        // the brain's attack-target memory are cleared, because brain-driven mobs keep their
        // target in memory.
        for (var m : p.level().getEntitiesOfClass(net.minecraft.world.entity.Mob.class, p.getBoundingBox().inflate(64)))
            if (!knows(m, p)) {
                if (m.getTarget() == p) m.setTarget(null);
                try {
                    if (m.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET)
                            .orElse(null) == p)
                        m.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET);
                } catch (RuntimeException ignored) { } // a brain without that memory
            }
    }

    /** A disguised bite: every bitten creature now knows, and so does every non-player in sight. */
    static void bit(net.minecraft.server.level.ServerPlayer p, java.util.List<LivingEntity> bitten) {
        // Undisguised bites never fill KNOWS.
        if (bitten.isEmpty() || !disguised(p)) return;
        for (var e : bitten) know(e, p);
        // The box query is square, so the distance check trims it to a 16-block sphere; line of
        // sight decides who saw the bite, and players are never made knowers this way.
        for (var e : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(SEEN)))
            if (e != p && !(e instanceof Player)
                    && e.distanceToSqr(p) <= SEEN * SEEN && e.hasLineOfSight(p)) know(e, p);
    }

    /** A mob won't take a target it doesn't know is the bearer. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // Cancels only on the server and only when the new target is a player hidden from this
        // mob; a null new target passes through.
        if (event.getNewTarget() instanceof Player p
                && (!event.getEntity().level().isClientSide() && hiddenFrom(event.getEntity(), p)))
            event.setCanceled(true);
    }

    /** A disguised player who attacks is known by what they attack. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(LivingAttackEvent event) {
        // Any attack whose source entity is a disguised player marks the victim, so hitting a mob
        // reveals the bearer to that mob alone.
        if (event.getSource().getEntity() instanceof Player p && !p.level().isClientSide() && disguised(p))
            know(event.getEntity(), p);
    }

    // ── corpses (server): a kill leaves a body to eat ──────────────────────

    /**
     * Keep the body of a mob that died within 64 blocks of a carnivore. The check for a carnivore comes
     * first, so no form is taken when nobody could eat it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        var e = event.getEntity();
        if (e.level().isClientSide() || !(e.level() instanceof net.minecraft.server.level.ServerLevel level)
                || e instanceof Player) return;
        // Only players in the same level count, within 64 blocks compared squared (4096).
        boolean near = false;
        for (var p : level.players())
            if (CarnivoreBite.carnivore(p) && p.distanceToSqr(e) < 64 * 64) { near = true; break; }
        if (!near) return; // nobody to eat

        long now = level.getGameTime();
        synchronized (DEAD) {
            // Expired entries go first, then the oldest are evicted until there is room, capping
            // the map at 128 bodies; the LinkedHashMap's insertion order makes the first key the
            // oldest.
            DEAD.values().removeIf(d -> now - d.when() > DEAD_KEPT); // drop the expired
            while (DEAD.size() >= 128) DEAD.remove(DEAD.keySet().iterator().next()); // oldest first
            // The snapshot is taken at death, so the form keeps the gear and data the mob had when
            // it died.
            DEAD.put(e.getId(), new Dead(snapshot(e), level.dimension().location(), e.position(), now));
        }
    }

    /**
     * Eat a kept body: its form is learned, if the body is in the eater's dimension, not expired, and
     * within reach — a reach that grows with the eater's scale.
     */
    public static boolean ateBody(net.minecraft.server.level.ServerPlayer p, int id) {
        var d = DEAD.get(id);
        if (d == null || !CarnivoreBite.carnivore(p) || !d.level().equals(p.level().dimension().location())
                || p.level().getGameTime() - d.when() > DEAD_KEPT) return false;
        // Reach is 16 blocks, scaled up but never down: scale 2 gives 32, and scale 0.5 still
        // gives 16.
        double reach = 16.0 * Math.max(1.0, CarnivoreBite.scale(p));
        if (p.position().distanceToSqr(d.at()) > reach * reach) return false;
        // The body stays in DEAD after eating, so it can be eaten again until it expires.
        return learn(p, d.form());
    }

    // ── tracking (server → viewers) ────────────────────────────────────────

    /** Send the worn form to whoever begins to track the bearer. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof net.minecraft.server.level.ServerPlayer p
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer viewer) {
            // Only a bearer with a worn form produces a packet, sent to the one viewer who started
            // tracking.
            var f = form(p);
            if (f != null) VisceralNetwork.sendTo(viewer,
                    new dev.tomer.visceral.net.MimicPacket(p.getId(), f.copy()));
        }
    }

    /** Re-fit and resend the worn form after login, respawn and dimension change. */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login and dimension change resync only when a form is worn, while respawn always does,
        // rebuilding the step modifier and box either way.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p && form(p) != null) sync(p);
    }
    @SubscribeEvent public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) sync(p);
    }
    @SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p && form(p) != null) sync(p);
    }

    /**
     * Both static maps outlive a single world, so they are emptied here; otherwise a later server
     * in the same process would inherit old mob keys and body ids.
     */
    @SubscribeEvent public static void onStopping(ServerStoppingEvent event) {
        KNOWS.clear();
        DEAD.clear();
    }

    // ── test hooks ─────────────────────────────────────────────────────────

    /** Test hook: put {@code forms} straight into the forms slot and drop the worn state.
     *  Bypasses {@link #learn}; tests don't need to know the slot key. */
    public static void testSet(Entity p, net.minecraft.nbt.ListTag forms) {
        // The copy keeps later edits to the caller's list out of the player's data, and dropping
        // the index stops it pointing into the old list.
        p.getPersistentData().put(KEY, forms.copy());
        p.getPersistentData().remove(KEY_ON);
    }
}
