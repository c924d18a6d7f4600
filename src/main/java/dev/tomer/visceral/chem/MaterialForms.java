/*
 * Tracks which material form each living entity wears, on both server and client. On the server,
 * start and cancel swap the form's mob effects, record the form in a weak entity map, and send a
 * MaterialFormPacket to trackers. A server tick every five ticks compares that map with the
 * effects actually present, and unwinds any form whose effect has gone. On the client, packet
 * handlers fill an id-keyed view table, a kept table of hard forms, and a timed sand shape table,
 * which of, dispersed and clientShare read back. Event handlers reshape damage by form, resync on
 * login, respawn, dimension change and tracking, carry state across non-death clones, and clear
 * server state on stop.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.FallingBlood;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.MaterialFormPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.IconEffectBase;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.platform.registry.RegistryObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The material forms: server-side tracking, the client's view of them, syncing to trackers, and the effect behind
 * each form.
 */
public final class MaterialForms {

    /** The client view: which form a target wears, if any, and whether a sand body is currently dispersed. */
    public record View(MaterialForm form, boolean dispersed, byte[] glass, boolean carnivore) {}

    /**
     * Keyed by entity id, because the client reads forms from update packets rather than from
     * effects. Holds only entities that have a form, since setClient removes an id when its form
     * is null; clearClient empties it.
     */
    private static final Map<Integer, View> CLIENT = new ConcurrentHashMap<>();
    /** Forms seen applied on the server, so that a form wearing off can be caught and unwound. */
    private static final Map<Entity, MaterialForm> SERVER = Collections.synchronizedMap(EntityKeys.weakMap());

    private MaterialForms() {}

    /** The form worn, if any (client side from the last update, server side from the active effect). */
    public static @Nullable MaterialForm of(@Nullable Entity e) {
        // Non-living entities never count as wearing a form.
        if (!(e instanceof LivingEntity living)) return null;
        if (e.level().isClientSide()) {
            // The isEmpty check skips the lookup in the usual case where no entity has a view.
            View v = CLIENT.isEmpty() ? null : CLIENT.get(e.getId());
            // Without a live view, fall back to the form kept for the entity.
            if (v != null) return v.form();
            // KEPT only ever holds hard forms (see keepClient), so this fallback returns a hard
            // form or null.
            return KEPT.isEmpty() ? null : KEPT.get(e);
        }
        if (SERVER.isEmpty()) return null; // the common case: no body is changed here at all
        // Read the body, not the map: an effect can be granted without anyone watching the grant.
        return effectForm(living);
    }

    /** Whether the entity counts as a carnivore: the carnivore form, or an iron body that is one. */
    public static boolean carnivore(@Nullable Entity e) {
        MaterialForm f = of(e);
        // IronCarnivore is only consulted for an iron body; any other non-carnivore form answers
        // false.
        return f == MaterialForm.CARNIVORE || (f == MaterialForm.IRON && IronCarnivore.is(e));
    }

    /** The form whose effect is actually present on the entity. */
    static @Nullable MaterialForm effectForm(LivingEntity e) {
        if (e.getActiveEffectsMap() == null) return null;
        // Walks the forms in declaration order and returns the first whose effect is present, so
        // if several were present the earliest declared would win; start removes the others, which
        // normally leaves at most one.
        for (MaterialForm f : MaterialForm.values()) {
            RegistryObject<MobEffect> ro = ChemEffects.FORMS.get(f);
            // A form with no registered effect, or one not yet present in the registry, is skipped
            // rather than failing.
            if (ro != null && ro.isPresent() && e.hasEffect(Effects.ref(ro.get()))) return f;
        }
        return null;
    }

    /** The client's stored view of an entity. */
    public static @Nullable View clientView(int id) {
        // Null for any id without a form, because setClient removes ids whose form is null.
        return CLIENT.get(id);
    }

    /** Whether a sand body is dispersed. */
    public static boolean dispersed(@Nullable Entity e) {
        if (e == null) return false;
        if (e.level().isClientSide()) {
            View v = CLIENT.isEmpty() ? null : CLIENT.get(e.getId());
            // An entity with no client view is treated as solid.
            return v != null && v.dispersed();
        }
        // On the server the answer comes from SandForm alone, without consulting the SERVER map.
        return SandForm.dispersed(e);
    }

    // ─── Client table (written by the update packet) ──────────────────────────────

    public static void setClient(int id, @Nullable MaterialForm form, boolean dispersed, byte[] glass) {
        // Overload for callers without the iron-carnivore flag; it always records false.
        setClient(id, form, dispersed, glass, false);
    }

    public static void setClient(int id, @Nullable MaterialForm form, boolean dispersed, byte[] glass, boolean carnivore) {
        // The glass array is stored as passed, so later reads see whatever the caller's array
        // holds.
        if (form == null) CLIENT.remove(id); else CLIENT.put(id, new View(form, dispersed, glass, carnivore));
    }

    /** Every entity id currently wearing a form. */
    public static Set<Integer> clientIds() {
        // A live view of the concurrent map's keys: it reflects later puts and removes rather than
        // being a snapshot.
        return CLIENT.keySet();
    }

    /** Drop all client caches when the level goes. */
    public static void clearClient() {
        // All three client tables are cleared together, so no view, shape or kept form survives
        // into the next level.
        CLIENT.clear();
        CLIENT_SHAPE.clear();
        KEPT.clear();
    }

    // ─── Kept forms: read on the client when no live view is left ────────────────

    private static final Map<Entity, MaterialForm> KEPT = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Remember a hard form worn by an entity; any other form forgets it. */
    public static void keepClient(Entity e, @Nullable MaterialForm form) {
        // Skipping the removal while KEPT is empty avoids taking the synchronized map's lock in
        // the common case.
        if (MaterialForm.hard(form)) KEPT.put(e, form);
        else if (!KEPT.isEmpty()) KEPT.remove(e);
    }

    // ─── The shape, as the client runs it ───────────────────────────────────────

    /** Per-entity sand shape on the client: {start game time, target (1 loose, 0 whole), starting share, speed}. */
    private static final Map<Integer, double[]> CLIENT_SHAPE = new ConcurrentHashMap<>();

    /** Turn the shape: to loose if {@code loose}, or to whole if not, starting from the running share unless instant. */
    public static void clientTurn(Entity e, boolean loose, boolean instant) {
        // Speed 1.0 runs the turn at its normal pace.
        clientTurn(e, loose, instant, 1.0);
    }

    /** Turn the shape at a given speed multiplier. */
    public static void clientTurn(Entity e, boolean loose, boolean instant, double speed) {
        // An instant turn starts at its own target, so no transition is shown. Otherwise the turn
        // starts from the share currently displayed, so a body reversing mid-turn continues
        // smoothly. For example, a body at share 0.5 that turns to whole starts from 0.5.
        double from = instant ? (loose ? 1 : 0) : clientShare(e);
        // Layout is {start tick, target, from, speed}. The game time is stored as a double and
        // cast back to long when read.
        CLIENT_SHAPE.put(e.getId(), new double[] {e.level().getGameTime(), loose ? 1 : 0, from, speed});
        // This sets the shared loose flag only; nothing in this class clears it.
        if (loose) SandPass.anyLoose = true;
    }

    /** The loose share as the client shows it at the current game time. */
    public static double clientShare(Entity e) {
        // With no entry the body reads as whole, with share 0.
        double[] t = CLIENT_SHAPE.isEmpty() ? null : CLIENT_SHAPE.get(e.getId());
        if (t == null) return 0;
        // Elapsed seconds are the game ticks since the start divided by 20, scaled by speed;
        // arrays without a fourth slot use speed 1. For example, a start at tick 1000, read at
        // tick 1030 with speed 2, gives 30/20*2 = 3.0 seconds. That value is passed to looseShare
        // with the target (t[1] > 0 means loose) and the starting share.
        return SandMath.looseShare(t[1] > 0, (e.level().getGameTime() - (long) t[0]) / 20.0 * (t.length > 3 ? t[3] : 1.0), t[2]);
    }

    /** Whether this entity has a running shape. */
    public static boolean hasClientShape(Entity e) {
        return !CLIENT_SHAPE.isEmpty() && CLIENT_SHAPE.containsKey(e.getId());
    }

    /** Forget one entity's shape. */
    public static void dropClientShape(Entity e) {
        CLIENT_SHAPE.remove(e.getId());
    }

    /** Whether any shape is running at all. */
    public static boolean anyClientShape() {
        return !CLIENT_SHAPE.isEmpty();
    }

    // ─── Applying it (the skills come here) ───────────────────────────────────────

    /** The effect's length in ticks: the configured seconds, scaled by the dose's strength, at least 100 ticks. */
    static int ticks(double strength) {
        // A dose's strength is clamped to between 0.25 and 1 before scaling.
        int seconds;
        try {
            // The config value is cast to a typed ConfigValue before it is read. A config that is
            // not yet loaded throws IllegalStateException, which is caught below.
            seconds = (Integer) VisceralConfig.setting((ForgeConfigSpec.ConfigValue<Integer>) VisceralConfig.COMMON.materialSerumSeconds);
        } catch (IllegalStateException notLoaded) {
            // The config may not be loaded yet.
            seconds = 180;
        }
        // For example, 180 seconds at strength 0.5 gives round(180*20*0.5) = 1800 ticks. Strength
        // 0.1 is raised to 0.25, giving 900 ticks. If 4 seconds are configured and the strength is
        // 0.25, the result of 20 ticks is raised to 100.
        return Math.max(100, (int) Math.round(seconds * 20.0 * Math.max(0.25, Math.min(1.0, strength))));
    }

    /** Apply a form: one at a time, server side for the changes taken for it, then the body's word to trackers. */
    static void start(LivingEntity target, MaterialForm form, double strength) {
        // Retired liquids apply nothing.
        if (form.liquid.retired()) return;
        // kept starts from the clash rules and is OR-ed below, so any one reason to keep makes the
        // new form infinite.
        boolean kept = SerumClash.formIn(target, form);
        for (MaterialForm f : MaterialForm.values()) {
            // Reads every other form's current effect; for the form being applied, was stays null
            // so it is not ended here.
            MobEffectInstance was = f != form ? target.getEffect(Effects.ref(ChemEffects.FORMS.get(f).get())) : null;
            // A different form is ended before its effect is removed; the same one is refreshed below.
            if (was != null) {
                // A replaced body whose keep rule holds passes permanence on to the new form.
                kept |= SerumRules.keptAfter(was.isInfiniteDuration(), SerumRules.Body.of(f));
                // ended also drops the SERVER record; the new form is recorded again after its
                // effect is added.
                ended(target, f);
                target.removeEffect(Effects.ref(ChemEffects.FORMS.get(f).get()));
                // The clash message names the incoming syringe first, then the one it displaced.
                SerumClash.tell(target, null,
                        Component.translatable("item.visceral.syringe_" + form.liquid.id),
                        Component.translatable("item.visceral.syringe_" + f.liquid.id));
            }
        }
        // The same form's existing effect decides whether permanence carries over, and whether
        // this is a fresh gain for the carnivore message.
        MobEffectInstance same = target.getEffect(Effects.ref(ChemEffects.FORMS.get(form).get()));
        // A form that is already infinite stays infinite when it is dosed again.
        kept |= same != null && same.isInfiniteDuration();
        // A kept form lasts forever; otherwise it runs for the dose's length.
        target.addEffect(new MobEffectInstance(Effects.ref(ChemEffects.FORMS.get(form).get()), kept ? -1 : ticks(strength), 0, false, false, true));
        // Recorded only after the effect is added, so the five-tick upkeep finds the map and the
        // effect in agreement.
        SERVER.put(target, form);
        if (!MaterialForm.flesh(form)) {
            // A body that is no longer flesh stops bleeding.
            Combat.stopBleeding(target);
            FallingBlood.stop(target);
        } else if (form == MaterialForm.CARNIVORE && same == null) {
            // Told how only when the form is freshly gained.
            CarnivoreBite.tellHow(target);
        }
        // begin runs on every application of sand, including a refresh of the same form.
        if (form == MaterialForm.SAND) {
            SandForm.begin(target);
            // Tell a player which key works the sand form.
            if (target instanceof ServerPlayer p)
                p.displayClientMessage(Component.translatable(
                    "visceral.form.sand.how", Component.keybind("key.visceral.hero_power")), false);
        }
        // Event 0 is a state update: no point, no direction, part -1 and count 0. For sand, sync
        // also sends the glass.
        sync(target, (byte) 0, null, null, -1, 0);
    }

    /** Undo a form: end it and remove its effect. */
    static void cancel(LivingEntity e, MaterialForm form) {
        // Cleanup runs before the effect is removed, and the sync comes after, so the packet's
        // effectForm no longer sees this form.
        ended(e, form);
        e.removeEffect(Effects.ref(ChemEffects.FORMS.get(form).get()));
        sync(e, (byte) 0, null, null, -1, 0);
    }

    /** A form ended on an entity: bookkeeping and the form's own cleanup. */
    static void ended(LivingEntity e, MaterialForm form) {
        // Removing the record first means a concurrent upkeep pass will not process this entity's
        // form a second time. Sand and carnivore have their own cleanup; every other form goes
        // through HardForm.ended.
        SERVER.remove(e);
        if (form == MaterialForm.SAND) SandForm.end(e);
        else if (form == MaterialForm.CARNIVORE) CarnivoreBite.ended(e);
        else HardForm.ended(e);
    }

    /** Record a form on the server without applying it. */
    static void known(LivingEntity e, MaterialForm form) {
        // Without the matching effect, the next upkeep pass sees a mismatch and ends this form.
        SERVER.put(e, form);
    }

    /** Send an event to an entity's trackers, carrying its current state; a state update of a sand body also sends
     *  its glass. */
    static void sync(LivingEntity e, byte event, @Nullable Vec3 at, @Nullable Vec3 dir, int part, int count) {
        // Only state updates (event 0) of a sand body resend glass, with no heat point; other
        // events carry only the packet.
        VisceralNetwork.sendToTrackers(e, packet(e, event, at, dir, part, count));
        if (event == 0 && effectForm(e) == MaterialForm.SAND) SandForm.syncGlass(e, null);
    }

    /** Sync a sand body's state to its trackers, with its glass heated from the given point. */
    static void syncSand(LivingEntity e, @Nullable Vec3 heatAt) {
        // Always a state update; the heat point decides where the glass heats from.
        VisceralNetwork.sendToTrackers(e, packet(e, (byte) 0, null, null, -1, 0));
        if (effectForm(e) == MaterialForm.SAND) SandForm.syncGlass(e, heatAt);
    }

    /** A full update aimed at one player: the entity's state, and its glass for a sand body. */
    private static void sendState(ServerPlayer player, LivingEntity e) {
        // Sent to one player rather than to trackers. Login and dimension change use this for the
        // player's own state, and start-tracking uses it for a newly seen entity.
        VisceralNetwork.sendTo(player, stateOf(e));
        if (effectForm(e) == MaterialForm.SAND) VisceralNetwork.sendTo(player, SandForm.glassPacket(e, null));
    }

    static MaterialFormPacket packet(LivingEntity e, byte event, @Nullable Vec3 at, @Nullable Vec3 dir, int part, int count) {
        // A dead entity's state update shows the hard form it died in.
        MaterialForm form = (!e.isAlive() && event == 0) ? formAtDeath(e) : effectForm(e);
        // Only a sand body can be dispersed, and only sand sends real glass bytes.
        boolean dispersed = form == MaterialForm.SAND && SandForm.dispersed(e);
        // Other forms send a zeroed six-byte array, so the packet always carries the field.
        byte[] glass = form == MaterialForm.SAND ? SandForm.glassBytes(e) : new byte[6];
        // With no point or direction given, the packet uses the entity's position and a zero
        // vector.
        Vec3 p = at != null ? at : e.position();
        Vec3 d = dir != null ? dir : Vec3.ZERO;
        // The form travels as its ordinal, or -1 for none, so both sides need the same enum order.
        // count is clamped to 0..127 to fit a signed byte: 300 becomes 127, and -5 becomes 0. The
        // carnivore flag is only ever true for a living entity.
        return new MaterialFormPacket(e.getId(), form == null ? -1 : form.ordinal(), dispersed, glass, event,
            (float) p.x, (float) p.y, (float) p.z, (float) d.x, (float) d.y, (float) d.z, (byte) part, (byte) Math.max(0, Math.min(127, count)),
            e.isAlive() && IronCarnivore.is(e));
    }

    /** The entity's whole state, as a full-state packet. */
    public static MaterialFormPacket stateOf(LivingEntity e) {
        // Same content as a sync state update, but returned rather than sent.
        return packet(e, (byte) 0, null, null, -1, 0);
    }

    // ─── Body answering ───────────────────────────────────────────────────────────

    /** The hard form a dead entity wore, if any. */
    public static @Nullable MaterialForm formAtDeath(LivingEntity dead) {
        // Read from the body's effects, not from the tracked map.
        MaterialForm f = effectForm(dead);
        // Sand and carnivore bodies answer null here, as does a body with no form.
        return MaterialForm.hard(f) ? f : null;
    }

    /** Damage types that count as unhardened blows. */
    private static final List<ResourceKey<DamageType>> UNHARDENED = List.of(
            DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC,
            DamageTypes.WITHER, DamageTypes.STARVE,
            DamageTypes.DROWN, DamageTypes.FREEZE,
            DamageTypes.IN_WALL, DamageTypes.CRAMMING,
            DamageTypes.OUTSIDE_BORDER, DamageTypes.SONIC_BOOM,
            DamageTypes.DRAGON_BREATH, Combat.BLEEDING);

    /** How many diamond forms have been retired. */
    public static int RETIRED;

    /** What an incoming blow is, by the damage's own namings. */
    static FormRules.Blow blow(LivingEntity target, DamageSource source) {
        // A blow is unhardened if its damage type matches any entry in UNHARDENED; bleeding is
        // included through Combat.BLEEDING.
        boolean unhardened = false;
        for (ResourceKey<DamageType> k : UNHARDENED)
            if (source.is(k)) { unhardened = true; break; }
        // Prefer the hit recorded by combat; otherwise infer the kind from the source.
        HitInfo fact = Combat.hitOf(target);
        HitKind kind;
        WeaponType weapon;
        // A hit recorded by combat wins over anything inferred from the source.
        if (fact != null) {
            kind = fact.kind();
            weapon = fact.weapon();
        } else {
            // Checks run in order: fall first, then projectile, then melee. For example, an arrow
            // shot by a skeleton has the arrow as its direct entity, which is a Projectile, so it
            // is PROJECTILE. A zombie's punch has direct equal to cause and a living cause, so it
            // is MELEE.
            Entity direct = source.getDirectEntity(), cause = source.getEntity();
            if (source.is(DamageTypeTags.IS_FALL)) kind = HitKind.FALL;
            else if (direct instanceof Projectile
                || (direct != null && direct != cause && !(direct instanceof LivingEntity))) kind = HitKind.PROJECTILE;
            else if (cause instanceof LivingEntity && direct == cause) kind = HitKind.MELEE;
            else kind = HitKind.OTHER;
            // Only melee hits carry a weapon, taken from the attacker; all inferred non-melee
            // blows use NONE.
            weapon = kind == HitKind.MELEE
                ? WeaponType.of(cause) : WeaponType.NONE;
        }
        // Flag order follows the Blow record: bypasses-invulnerability, unhardened, fire,
        // explosion, chemical, then kind and weapon.
        return new FormRules.Blow(source.is(DamageTypeTags.BYPASSES_INVULNERABILITY), unhardened,
            source.is(DamageTypeTags.IS_FIRE), source.is(DamageTypeTags.IS_EXPLOSION),
            source.is(Chemistry.CHEMICAL), kind, weapon);
    }

    /** Damage taken by a form: sand handles its own, the carnivore form takes it unchanged, the rest by the form's
     *  rules. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Entities are skipped when nothing is tracked on the server at all, since of would return
        // null anyway.
        if (target.level().isClientSide() || SERVER.isEmpty()) return;
        MaterialForm form = of(target);
        if (form == null) return;
        // Sand takes over the whole event and returns before any rule scaling.
        if (form == MaterialForm.SAND) { SandForm.onHurt(event); return; }
        if (form == MaterialForm.CARNIVORE) return;
        float before = event.getAmount();
        // The amount after earlier listeners is passed into FormRules.taken, which sets the final
        // amount.
        event.setAmount(FormRules.taken(form, blow(target, event.getSource()), before));
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The SERVER map is cleared on server stop, so entities loaded again carry their effect
        // but no record; this re-records them.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity living)) return;
        MaterialForm form = effectForm(living);
        // A diamond effect found on joining is retired instead of recorded.
        if (form == MaterialForm.DIAMOND) { retire(living); return; }
        if (form != null) {
            SERVER.put(living, form);
            // Sand state is rebuilt from the effect, because SandForm's own state is also cleared
            // on stop.
            if (form == MaterialForm.SAND) SandForm.begin(living);
        }
    }

    /** Remove the retired diamond form from an entity, undoing its changes, and count it. */
    public static void retire(LivingEntity e) {
        // The record and the attribute changes are undone before the effect itself is removed.
        RegistryObject<MobEffect> ro = ChemEffects.FORMS.get(MaterialForm.DIAMOND);
        SERVER.remove(e);
        HardForm.ended(e);
        // The effect is removed only if it is registered; the counter below rises either way.
        if (ro != null && ro.isPresent()) e.removeEffect(Effects.ref(ro.get()));
        RETIRED++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Cancelled deaths leave all tracking in place.
        if (e.level().isClientSide() || event.isCanceled()) return;
        // A sand body's tracking is forgotten on death.
        if (SERVER.get(e) == MaterialForm.SAND || SandForm.known(e)) {
            SERVER.remove(e);
            SandForm.forget(e);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A logging-in player gets their own state directly.
        if (event.getEntity() instanceof ServerPlayer p) sendState(p, p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn is broadcast to the player's trackers.
        if (event.getEntity() instanceof ServerPlayer p)
            sync(p, (byte) 0, null, null, -1, 0);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // After a dimension change the player gets their own state again.
        if (event.getEntity() instanceof ServerPlayer p) sendState(p, p);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A clone that is not a death carries the form and the sand state over to the new player.
        if (!event.isWasDeath()) {
            // EntityKeys.move rekeys the record from the old player object to the new one. On a
            // death clone nothing is moved.
            EntityKeys.move(SERVER, event.getOriginal(), event.getEntity());
            SandForm.moved(event.getOriginal(), event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only entities that currently have a form effect are sent; a new tracker of a formless
        // entity gets nothing.
        if (event.getTarget() instanceof LivingEntity living
            && event.getEntity() instanceof ServerPlayer player
            && !living.level().isClientSide() && effectForm(living) != null) sendState(player, living);
    }

    // ─── Upkeep ───────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and not at all while nothing is tracked.
        if (event.phase != TickEvent.Phase.END || SERVER.isEmpty()) return;
        // Every five ticks, check the tracked forms against the entities' effects.
        if (event.getServer().getTickCount() % 5 != 0) return;
        // The entries are copied under the map's lock, as iteration over a synchronizedMap
        // requires, and the loop can then remove or put entries freely.
        List<Map.Entry<Entity, MaterialForm>> all;
        synchronized (SERVER) {
            all = new ArrayList<>(SERVER.entrySet());
        }
        for (Map.Entry<Entity, MaterialForm> entry : all) {
            // Non-living, removed or dead entries skip upkeep.
            if (!(entry.getKey() instanceof LivingEntity e) || e.isRemoved() || !e.isAlive()) {
                // Removed entities drop out of the map; dead ones keep their record until removed.
                if (entry.getKey() != null && entry.getKey().isRemoved()) SERVER.remove(entry.getKey());
                continue;
            }

            // Runs each pass for every living tracked entity, whatever its form.
            IronCarnivore.keep(e);
            MaterialForm now = effectForm(e);
            // For example, if a sand effect expires, now is null: SandForm.end runs, the record is
            // dropped by ended, and trackers receive a formless state. If a different form's
            // effect is present instead, it becomes the new record.
            if (now != entry.getValue()) {
                MaterialForm was = entry.getValue();
                LogOnce.guard("a material serum wearing off", () -> {
                    ended(e, was);
                    if (now != null) SERVER.put(e, now);
                    sync(e, (byte) 0, null, null, -1, 0);
                });
                continue;
            }
            // Only sand and iron bodies have per-pass upkeep; each runs under its own
            // LogOnce.guard label.
            if (now == MaterialForm.SAND) LogOnce.guard("sand upkeep", () -> SandForm.upkeep(e));
            else if (now == MaterialForm.IRON) LogOnce.guard("an iron body's upkeep", () -> IronBody.clamp(e));
        }
    }

    /** Server-side form state does not outlive the server. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Entity-side effects persist with saved entities, while these records do not; onJoin
        // rebuilds them.
        SERVER.clear();
        SandForm.clearAll();
    }

    // ─── The effect ───────────────────────────────────────────────────────────────

    /** Build this form's effect: from the platform ({@code iconEffect}), carrying the form's changes as attributes. */
    static MobEffect formEffect(MaterialForm form) {
        // The item stack is built by a supplier each time the icon needs it, so the item is not
        // looked up at build time.
        MobEffect effect = Platform.services().iconEffect(MobEffectCategory.NEUTRAL, form.liquid.color,
            () -> new ItemStack(VisceralItems.FILLED.get(form.liquid).get()), true, null);
        // The effect's icon is the form's filled item; only IconEffectBase effects carry the attributes.
        if (effect instanceof IconEffectBase base) {
            // The form's modifiers are attached only to effects of this platform type; any other
            // effect is returned without them.
            base.withAttributes(new IconEffectBase.Attributes() {
                @Override
                public void add(AttributeMap map, int amplifier) {
                    // The amplifier is ignored, and changes with amount 0 are never added.
                    for (Mod m : mods(form)) {
                        AttributeInstance inst = AttributeMods.instance(map, m.attribute());
                        if (inst != null && m.amount() != 0) {
                            // The modifier is removed by id first, so a reapplied effect replaces
                            // its modifier instead of adding a second one.
                            AttributeMods.remove(inst, m.id()); // refresh, do not stack
                            inst.addPermanentModifier(AttributeMods.make(m.id(), "visceral " + form.id, m.amount(), m.op()));
                        }
                    }
                }

                @Override
                public void remove(AttributeMap map) {
                    // Removal covers all five changes, including those with amount 0 that add
                    // skipped.
                    for (Mod m : mods(form)) {
                        AttributeInstance inst = AttributeMods.instance(map, m.attribute());
                        if (inst != null) AttributeMods.remove(inst, m.id());
                    }
                }
            });
        }
        return effect;
    }

    /** One of a form's changes: the attribute touched, the modifier's id, its amount, the operation. */
    record Mod(@Nullable Object attribute, UUID id, double amount, AttributeModifier.Operation op) {}

    /** A form's changes: three multipliers of their base, and two additions. */
    static List<Mod> mods(MaterialForm f) {
        // Always five entries. Under MULTIPLY_BASE the attribute gains base × amount: a base speed
        // of 0.1 with amount -0.3 gains -0.03, giving 0.07 before other modifiers. Knockback
        // resistance and attack damage add their amounts directly.
        var out = new ArrayList<Mod>();
        out.add(new Mod(Attributes.MOVEMENT_SPEED, uuid(f, "speed"), f.speed, AttributeMods.MULTIPLY_BASE));
        // The platform supplies the gravity and swim-speed attributes, which is why a Mod's
        // attribute is typed Object and may be null.
        out.add(new Mod(Platform.services().gravityAttribute(), uuid(f, "gravity"), f.gravity, AttributeMods.MULTIPLY_BASE));
        out.add(new Mod(Platform.services().swimSpeedAttribute(), uuid(f, "swim"), f.swim, AttributeMods.MULTIPLY_BASE));
        out.add(new Mod(Attributes.KNOCKBACK_RESISTANCE, uuid(f, "knockback"), f.knockback, AttributeMods.ADDITION));
        out.add(new Mod(Attributes.ATTACK_DAMAGE, uuid(f, "attack"), f.attack, AttributeMods.ADDITION));
        return out;
    }

    /** The modifier id this form's knockback resistance uses. */
    public static UUID knockbackId(MaterialForm f) {
        // Gives the same id that mods uses, so code elsewhere can find or remove this form's
        // knockback modifier.
        return uuid(f, "knockback");
    }

    /** One modifier id per (form, change): derived, so a second application refreshes the first rather than adding. */
    static UUID uuid(MaterialForm f, String what) {
        // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same string always yields the
        // same id, even across restarts. For example, a form with id "iron" and change "speed"
        // hashes "visceral:iron:speed".
        return UUID.nameUUIDFromBytes(("visceral:" + f.id + ":" + what).getBytes(StandardCharsets.UTF_8));
    }
}
