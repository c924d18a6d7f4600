/*
 * Keeps a server-side crack model for every entity in a hard material form and mirrors it to the
 * entity's persistent data and to tracking clients. Hurt events come in two passes: the HIGH pass
 * records the raw amount and the LOW pass charges it through struck, which turns damage into
 * energy, picks spots and calls strike once per spot. Stone landings take their own route through
 * onFallFirst, onFall and landed, and struck skips stone falls so a landing is not charged twice.
 * strike is the only place that saves, counts, broadcasts, plays sounds and turns damage into cut
 * limbs or a lost head. The lifecycle handlers resync clients, move the model across clones that
 * are not from a death, and drop all state on death and on server stop.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.net.HardCrackPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.size.BodySize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Crack models for hard material forms. This class wires the hard-side pipeline
 * to entities:
 * <p>
 * {@link MaterialForms} reports the form → {@link CrackGrid} gives its
 * hardness → the hurt and fall handlers forward a blow → the blow picks spots via
 * {@link HardRules} → the {@link HardBody} applies them → lost limbs are cut and
 * the head goes via {@link IronBody} → persistent data saves → the
 * {@link HardCrackPacket} replicates to trackers. Each {@link HardBody} holds
 * the impacts of one entity.
 */
public final class HardForm {
    /** Impact list key on the entity's persistent data. */
    static final String NBT = "visceral_hard_cracks";

    /** Live models, loaded from {@link #NBT} and reloaded when the form changes. */
    private static final Map<Entity, HardBody> BODIES =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Per-hit state for {@link #onHurtFirst}/{@link #onHurt}: damage and the tick it was seen. */
    private static final Map<Entity, float[]> RAW =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Damage multiplier and fall distance seen by {@link #onFallFirst}, before
     * later handlers can change them.
     */
    private static final Map<Entity, float[]> GROUND =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Total chunks broken from all shells. */
    public static int CHUNKS_BROKEN;

    private HardForm() {
    }

    /** The target's hard-crack model, matched to its current form, or null. */
    @Nullable
    public static HardBody body(LivingEntity e) {
        // Only the server keeps models and clients learn state from packets, so every client-side
        // caller gets null and does nothing.
        if (e.level().isClientSide()) {
            return null;
        }
        MaterialForm form = MaterialForms.of(e);
        // A form with no hardness entry has no model, and every caller treats null as nothing to
        // crack.
        if (CrackGrid.of(form) == null) {
            return null;
        }
        HardBody b = BODIES.get(e);
        // A cached body built for another form is replaced by one rebuilt from persistent data for
        // the current form, so a form change never keeps striking the old model.
        if (b == null || b.form != form) {
            b = load(e, form);
            BODIES.put(e, b);
        }
        return b;
    }

    private static HardBody load(LivingEntity e, MaterialForm form) {
        // An absent key reads as an empty array, which skips HardBody.load entirely.
        int[] saved = e.getPersistentData().getIntArray(NBT);
        // If HardBody.load gives null for the saved data and this form, a fresh uncracked body is
        // used instead of failing.
        HardBody b = saved.length > 0 ? HardBody.load(saved, form) : null;
        return b != null ? b : new HardBody(form);
    }

    private static void save(LivingEntity e, HardBody b) {
        // An empty impact list removes the key rather than writing an empty array, so an uncracked
        // body leaves nothing in the entity's data.
        if (b.impacts().isEmpty()) {
            e.getPersistentData().remove(NBT);
        } else {
            e.getPersistentData().putIntArray(NBT, b.save());
        }
    }

    /** Wipe the crack model and the persistent data, telling clients to clear. */
    private static void clear(LivingEntity e, @Nullable MaterialForm form) {
        // had is true when either an in-memory model or saved data existed, so clearing an entity
        // that never cracked sends no packet.
        boolean had = BODIES.remove(e) != null
                | e.getPersistentData().contains(NBT);
        e.getPersistentData().remove(NBT);
        if (had) {
            // The empty impact list tells trackers to drop their impacts; the form is the current
            // one from mended or null from ended.
            VisceralNetwork.sendToTrackers(e, HardCrackPacket.state(e.getId(), form, List.of()));
        }
    }

    /** The body healed: every shell crack is gone. */
    public static void mended(LivingEntity e) {
        if (e.level().isClientSide()) {
            return;
        }
        clear(e, MaterialForms.of(e));
    }

    /** The form ended: forget the model and clear clients. */
    static void ended(LivingEntity e) {
        clear(e, null);
    }

    // ---- Hit pipeline ---------------------------------------------------

    /**
     * {@code HIGH}, before later handlers lower the amount — {@link #onHurt}
     * charges this raw amount, so it rides {@link #RAW} for the tick only.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurtFirst(LivingHurtEvent event) {
        LivingEntity t = event.getEntity();
        if (t.level().isClientSide() || CrackGrid.of(MaterialForms.of(t)) == null) {
            return;
        }
        // Game time is stored beside the amount, split into two exact float parts, so onHurt can
        // reject a record left from an earlier tick; only entities with a hard form enter RAW.
        long time = t.level().getGameTime();
        RAW.put(t, new float[]{event.getAmount(), (float) (time >>> 24), (float) (time & 0xFFFFFFL)});
    }

    /**
     * {@code LOW}: charges the raw amount seen this tick by {@link #onHurtFirst},
     * or the event's own amount if none was recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity t = event.getEntity();
        if (t.level().isClientSide() || !t.isAlive()) {
            return;
        }
        MaterialForm form = MaterialForms.of(t);
        if (CrackGrid.of(form) == null) {
            return;
        }
        // Removing the record consumes it, so one recorded amount is never charged twice. Example:
        // HIGH saw 10 and armour lowered it to 6 by LOW; a same-tick record charges 10, while a
        // stale or missing record charges the event's 6.
        float[] raw = RAW.remove(t);
        float amount = raw != null
                && (((long) raw[1] << 24) | (long) raw[2]) == t.level().getGameTime()
                ? raw[0] : event.getAmount();
        LogOnce.guard("a hard body cracking", () -> struck(t, event.getSource(), amount));
    }

    /** Charge one blow to a shell. Fire and acid don't crack it. */
    static void struck(LivingEntity t, DamageSource source, float amount) {
        HardBody body = body(t);
        // Zero, negative, NaN or infinite amounts charge nothing.
        if (body == null || amount <= 0.0F || !Float.isFinite(amount)) {
            return;
        }
        DamageKind kind = FormRules.kind(MaterialForms.blow(t, source));
        // A null kind, meaning the blow maps to no damage kind, also charges nothing.
        if (kind == null || kind == DamageKind.FIRE || kind == DamageKind.ACID) {
            return;
        }
        boolean fall = source.is(DamageTypeTags.IS_FALL);
        // Without this return, a stone fall would be charged here and again by the landing in
        // onFall.
        if (fall && body.form == MaterialForm.STONE) {
            return; // stone landings are handled by onFall
        }
        // fallWeight is 1 for non-fall damage, so energy starts as the amount capped at 60.
        // Example: a fall of 20 at weight 4 gives 80, capped to 60, and a stone factor of 0.5 then
        // gives 30; the iron factor is applied without a second cap.
        float energy = Math.min(60f, amount * fallWeight(t, source, body.form));
        if (body.form == MaterialForm.IRON) {
            energy *= IronBody.kindFactor(kind);
        } else if (body.form == MaterialForm.STONE) {
            energy = Math.min(60f, energy * HardRules.stoneFactor(kind));
        }
        HitInfo hit = Combat.hitOf(t);
        // The blow counts as a fall when the source carries the fall tag or when the recorded hit
        // is of kind FALL.
        int blow = HardRules.blowKind(kind,
                fall || hit != null && hit.kind() == HitKind.FALL);
        List<HardRules.Spot> spots = spots(t, source, body);
        // a blast on stone spreads from the first spot over the present regions
        if (body.form == MaterialForm.STONE && blow == 3 && !spots.isEmpty()) {
            // The replacement list is built from the first spot and the present-region mask from
            // has, so lost limbs receive none of it.
            spots = HardRules.blastSpots(spots.get(0), has(t));
        }
        for (HardRules.Spot spot : spots) {
            // Each spot receives energy times its share, so the shares divide one blow between
            // spots.
            strike(t, body, spot, energy * spot.share(), blow);
        }
    }

    /**
     * Scoring for blows that glanced off: non-stone shells still record them
     * (iron at its pierce factor); stone records nothing.
     */
    public static void glanced(LivingEntity t, DamageSource source, float energy) {
        if (t.level().isClientSide() || energy <= 0.0F || !Float.isFinite(energy)) {
            return;
        }
        HardBody body = body(t);
        if (body == null || body.form == MaterialForm.STONE) {
            return;
        }
        // Iron always uses the pierce factor whatever the actual kind, other non-stone forms keep
        // the energy unchanged, and the result is capped at 60; glances always strike with kind 1.
        energy = Math.min(60f, energy * (body.form == MaterialForm.IRON
                ? IronBody.kindFactor(DamageKind.PIERCE) : 1.0f));
        for (HardRules.Spot spot : spots(t, source, body)) {
            strike(t, body, spot, energy * spot.share(), 1);
        }
    }

    /** Which body regions are present, by ordinal: non-limbs always, limbs unless lost. */
    static boolean[] has(LivingEntity t) {
        // lostLimbs is a bitmask that is tested with each region's bit.
        int lost = Combat.lostLimbs(t);
        boolean[] out = new boolean[BodyRegion.values().length];
        for (BodyRegion r : BodyRegion.values()) {
            // Example: with the left arm's bit set, out[LEFT_ARM] is false, while every non-limb
            // region stays true whatever the mask holds.
            out[r.ordinal()] = !r.isLimb() || (lost & r.bit()) == 0;
        }
        return out;
    }

    // ---- Landings -------------------------------------------------------

    /** {@code HIGHEST}: records a stone body's fall multiplier and distance before others change them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFallFirst(LivingFallEvent event) {
        LivingEntity t = event.getEntity();
        if (!t.level().isClientSide() && MaterialForms.of(t) == MaterialForm.STONE) {
            // Only stone bodies are recorded; onFall removes the entry whatever the outcome.
            GROUND.put(t, new float[]{event.getDamageMultiplier(), event.getDistance()});
        }
    }

    /** {@code LOWEST}: a stone body landing cracks whether the drop hurts or not, unless the fall was canceled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFall(LivingFallEvent event) {
        LivingEntity t = event.getEntity();
        // The entry is removed before the early returns, so a record never outlives the event that
        // made it, even when the landing is skipped.
        float[] ground = GROUND.remove(t);
        if (t.level().isClientSide() || event.isCanceled()
                || !t.isAlive() || t.isInWater()
                || MaterialForms.of(t) != MaterialForm.STONE) {
            return;
        }
        // prefer the values recorded at HIGHEST; fall back to the event's own
        float soft = Math.max(0f, Math.min(1f,
                ground != null ? ground[0] : event.getDamageMultiplier()));
        double scale = BodySize.scale(t);
        // fall[0] feeds fallEnergy with the stone mass and fall[1] multiplies the result, both
        // derived from the distance and the body scale.
        float[] fall = SerumRules.stoneFall(
                ground != null ? ground[1] : event.getDistance(), scale);
        float energy = HardRules.fallEnergy(fall[0], MaterialForm.massOf(MaterialForm.STONE))
                * soft * fall[1];
        LogOnce.guard("a stone body landing", () -> {
            // Rubble appears only when the drop counted as a landing and the scale is at least
            // 1.5, so ordinary-sized stone bodies get only strike's own sound.
            if (landed(t, energy) && scale >= 1.5) {
                rubble(t, scale);
            }
        });
    }

    /** Stone block particles at the feet and a deepslate break sound, scaled with body size. */
    static void rubble(LivingEntity t, double scale) {
        if (!(t.level() instanceof ServerLevel level)) {
            return;
        }
        // Half the bounding-box width is the horizontal particle spread, so the dust covers the
        // footprint.
        double w = t.getBbWidth() * 0.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.STONE.defaultBlockState()),
                t.getX(), t.getY() + 0.2, t.getZ(),
                SerumRules.rubble(scale), w, 0.2, w, 0.25);
        // Volume is 1 + scale/4 capped at 4 and pitch is 1/sqrt(scale) floored at 0.4. Example:
        // scale 4 gives volume 2 and pitch 0.5; scale 16 gives volume 4 (capped from 5) and pitch
        // 0.4 (raised from 0.25).
        level.playSound(null, t.getX(), t.getY(), t.getZ(),
                SoundEvents.DEEPSLATE_BREAK, SoundSource.NEUTRAL,
                (float)Math.min(4.0, 1.0 + scale / 4.0),
                (float)Math.max(0.4, 1.0 / Math.sqrt(scale)));
    }

    /** A stone body came down at the given energy: crack it by its resting pose
     *  (flat when prone, asleep or downed). Returns whether the drop counted as
     *  a landing at all (stone, at least as hard as its toughness). */
    public static boolean landed(LivingEntity t, float energy) {
        HardBody body = body(t);
        CrackGrid.Hardness hard = CrackGrid.of(body == null ? null : body.form);
        // A drop below toughness returns false without striking, which also stops onFall from
        // making rubble.
        if (body == null || body.form != MaterialForm.STONE || hard == null
                || energy < hard.toughness()) {
            return false;
        }
        boolean[] has = has(t);
        // Prone and flat are worked out as in the fall branch of spots, and the landing spots also
        // depend on which legs and arms remain.
        boolean prone = t.getPose() == Pose.SWIMMING || t.isFallFlying()
                || Combat.isCrawling(t);
        boolean flat = prone || t.isSleeping()
                || dev.tomer.visceral.hit.Knockdowns.isDowned(t);
        for (HardRules.Spot spot : HardRules.stoneLanding(flat, prone,
                has[BodyRegion.LEFT_LEG.ordinal()],
                has[BodyRegion.RIGHT_LEG.ordinal()],
                has[BodyRegion.LEFT_ARM.ordinal()],
                has[BodyRegion.RIGHT_ARM.ordinal()],
                energy, hard.shatterAt())) {
            // Landings strike with kind 2, while hurt blows use blowKind and glances use 1.
            strike(t, body, spot, energy * spot.share(), 2);
        }
        return true;
    }

    /** Fall damage scaled by the form's mass, unless the target is a mob and
     *  heavy falls are on. 1 for every other damage. */
    static float fallWeight(LivingEntity t, DamageSource source, MaterialForm form) {
        // Only fall damage is weighted; everything else passes through at 1.
        if (!source.is(DamageTypeTags.IS_FALL)) {
            return 1.0f;
        }
        boolean weighed;
        try {
            weighed = t instanceof Mob
                    && (Boolean) VisceralConfig.setting(
                    VisceralConfig.COMMON.heavyFalls);
        } catch (IllegalStateException notLoaded) {
            weighed = false; // config not loaded yet
        }
        // When a mob is weighed, the amount stays unscaled here; players and every other case
        // always get the mass-based self scale of the form.
        return weighed ? 1.0f : (float) dev.tomer.visceral.hit.FallWeight.selfScale(
                MaterialForm.massOf(form));
    }

    // ---- Routing ----------------------------------------------------------

    /** Spots for a hit — model-space coordinates the crack grid digests. */
    static List<HardRules.Spot> spots(LivingEntity t, DamageSource source, HardBody body) {
        // a lost limb is no surface to hit
        int lost = Combat.lostLimbs(t);
        // Each flag is true when the limb is still present, since its bit is clear in the lost
        // mask.
        boolean leftLeg = (lost & BodyRegion.LEFT_LEG.bit()) == 0;
        boolean rightLeg = (lost & BodyRegion.RIGHT_LEG.bit()) == 0;
        boolean leftArm = (lost & BodyRegion.LEFT_ARM.bit()) == 0;
        boolean rightArm = (lost & BodyRegion.RIGHT_ARM.bit()) == 0;
        // A fall has no hit point, so the landing spots come only from pose and the remaining
        // limbs.
        if (source.is(DamageTypeTags.IS_FALL)) {
            boolean prone = t.getPose() == Pose.SWIMMING || t.isFallFlying()
                    || Combat.isCrawling(t);
            boolean flat = prone || t.isSleeping()
                    || dev.tomer.visceral.hit.Knockdowns.isDowned(t);
            return HardRules.landing(flat, prone, leftLeg, rightLeg, leftArm, rightArm);
        }
        HitInfo hit = Combat.hitOf(t);
        BodyRegion region = Combat.regionOf(t);
        if (region == null) {
            region = BodyRegion.TORSO;
        }
        // a hit on a lost limb lands on the torso instead
        if (region.isLimb() && (lost & region.bit()) != 0) {
            // Both a missing region and a lost limb fall back to the torso, so a spot always lands
            // on a surface that exists.
            region = BodyRegion.TORSO;
        }
        // The seed mixes the UUID with the current impact count, so each new impact on the same
        // entity gets a different but reproducible seed.
        int seed = HardRules.seed(
                t.getUUID().getMostSignificantBits(), t.getUUID().getLeastSignificantBits(),
                body.impacts().size());
        // There is no usable point when no hit was recorded, when the hit is a FALL, or when an
        // OTHER hit has no source position.
        if (hit == null || hit.kind() == HitKind.FALL
                || (hit.kind() == HitKind.OTHER && source.getSourcePosition() == null)) {
            // no measured hit point: a seeded spot on one of two faces
            int face = (seed & 1) == 0 ? 4 : 5;
            // Example: seed 0x1234 has a clear low bit, giving face 4 with w 0, and (0x1234 >>> 8)
            // & 0x7f is 18, giving v 82; u is always 128, and v always stays within 64..191.
            return List.of(new HardRules.Spot(region, face, 128,
                    64 + ((seed >>> 8) & 0x7f), face == 4 ? 0 : 255, 1.0f));
        }
        Vec3 point = hit.point();
        Vec3 dir = hit.direction();
        // The recorded direction is replaced for explosions only; every other kind keeps
        // hit.direction().
        if (hit.kind() == HitKind.EXPLOSION) { // explosions push from the blast point toward the body centre
            Vec3 centre = t.position().add(0, t.getBbHeight() * 0.5, 0);
            dir = centre.subtract(point);
        }
        // The point is taken relative to the entity's feet and turned into model space with the
        // body yaw and height, and the direction uses the same yaw.
        double[] m = HardRules.toModel(point.x - t.getX(), point.y - t.getY(), point.z - t.getZ(),
                t.yBodyRot, t.getBbHeight());
        double[] d = HardRules.dirToModel(dir.x, dir.y, dir.z, t.yBodyRot);
        return List.of(HardRules.spot(region, m, d));
    }

    /** Strike one spot with blow kind 0. */
    public static void strike(LivingEntity t, HardBody body, HardRules.Spot spot, float energy) {
        strike(t, body, spot, energy, 0);
    }

    /**
     * Strike one spot; if anything changed, save, tally the chunks, broadcast it,
     * play the material's sound, cut any limbs it reached and take the head if
     * it went.
     */
    public static void strike(LivingEntity t, HardBody body, HardRules.Spot spot, float energy,
                              int kind) {
        // The seed uses the impact count before this impact is added, matching the seed spots
        // derived for the same blow.
        int seed = HardRules.seed(
                t.getUUID().getMostSignificantBits(), t.getUUID().getLeastSignificantBits(),
                body.impacts().size());
        HardBody.Impact imp = new HardBody.Impact(spot.region(), spot.face(), spot.u(), spot.v(),
                spot.w(), energy, seed, kind);
        // index is the impact count at the moment of the blow and travels with the impact in the
        // packet.
        int index = body.impacts().size();
        CrackGrid.Outcome out = body.strike(imp);
        // A null or empty outcome means no save, packet, sound or cut.
        if (out == null || !out.any()) {
            return;
        }
        // The save comes before the broadcast, so persistent data already matches what trackers
        // are told.
        save(t, body);
        CHUNKS_BROKEN += out.chunks.size();
        VisceralNetwork.sendToTrackers(t, HardCrackPacket.strike(t.getId(), body.form, index, imp));
        sound(t, body.form, out);
        // a shell can lose limbs too — cut them now
        for (BodyRegion r : body.newCuts()) {
            // The level handed to cutLimb is the body's current level for that limb, and applied
            // records that same level.
            int level = body.limbLevel(r);
            Combat.cutLimb(t, r, level);
            body.applied(r, level); // mark this level as cut
            save(t, body);           // ...and saved, so a reload never cuts it again
        }
        // The head is checked after the limb cuts, on every strike that changed something.
        if (body.headOff()) {
            IronBody.headOff(t);
        }
    }

    /** The hard-hit sound: stone cracks, diamond rings, iron clanks or breaks. */
    private static void sound(LivingEntity t, MaterialForm form, CrackGrid.Outcome out) {
        boolean broke = out.lost() > 0;
        SoundEvent s;
        float pitch;
        switch (form) {
            case IRON -> {
                // Iron plays the anvil sound only when nothing was lost and nothing tore;
                // otherwise it plays the chain break, at pitch 0.8 on a loss and 1.7 on a tear
                // alone.
                boolean warped = !broke && !out.tore;
                s = warped ? SoundEvents.ANVIL_LAND : SoundEvents.CHAIN_BREAK;
                pitch = broke ? 0.8f : 1.7f;
            }
            case DIAMOND -> {
                s = broke ? SoundEvents.AMETHYST_CLUSTER_BREAK
                        : SoundEvents.AMETHYST_BLOCK_HIT;
                pitch = 0.8f;
            }
            // Stone and any other form use the stone sounds.
            default -> {
                s = broke ? SoundEvents.STONE_BREAK : SoundEvents.STONE_HIT;
                pitch = 0.9f;
            }
        }
        // The sound plays at mid-height. Iron is louder when something broke (1.0 against 0.5),
        // other forms use 0.7, and pitch gets up to 0.15 of random lift.
        t.level().playSound(null, t.getX(), t.getY() + t.getBbHeight() * 0.5, t.getZ(), s,
                SoundSource.NEUTRAL,
                form == MaterialForm.IRON ? (broke ? 1.0f : 0.5f) : 0.7f,
                pitch + t.getRandom().nextFloat() * 0.15f);
    }

    // ---- Lifecycle: sync, persistence, cleanup ----------------------------

    static HardCrackPacket stateOf(LivingEntity e) {
        HardBody b = body(e);
        // The impacts are copied into a new list for the packet; with no body it carries a null
        // form and an empty list, the same shape clear sends when a form ends.
        return HardCrackPacket.state(e.getId(), b == null ? null : b.form,
                b == null ? List.of() : new ArrayList<>(b.impacts()));
    }

    /** Sync state to every watcher picking the entity up. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity living)
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The form check runs before body, so entities without a hard form never build or load a
        // model just because a player started watching.
        if (!living.level().isClientSide() && CrackGrid.of(MaterialForms.of(living)) != null) {
            HardBody b = body(living);
            if (b != null && !b.impacts().isEmpty()) { // nothing to say about an uncracked shell
                VisceralNetwork.sendTo(player, stateOf(living));
            }
        }
    }

    /** Sync a player's own state to them on login and on changing dimension. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Unlike onStartTracking, this always sends, even for an uncracked body, so the
            // player's own client is reset on every login.
            VisceralNetwork.sendTo(p, stateOf(p));
        }
    }

    /**
     * Same as login: a player arriving in a new dimension is sent its own state unconditionally.
     */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            VisceralNetwork.sendTo(p, stateOf(p));
        }
    }

    /** A respawned player is a new entity: re-sync its state to trackers. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            VisceralNetwork.sendToTrackers(p, stateOf(p));
        }
    }

    /** Carry the crack model over to the new player entity when the clone isn't from a death. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // After a death nothing moves, and onDeath has already dropped the model and its saved
        // data, so the respawned player starts uncracked.
        if (!event.isWasDeath()) {
            EntityKeys.move(BODIES, event.getOriginal(), event.getEntity());
        }
    }

    /** A dead body keeps no cracks. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // At LOWEST priority, earlier handlers have had their chance to cancel; a canceled death
        // keeps its cracks. No packet is sent here.
        if (!e.level().isClientSide() && !event.isCanceled()) {
            BODIES.remove(e);
            e.getPersistentData().remove(NBT);
        }
    }

    /** Leave no model behind across server stops. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // All three maps are emptied so no model or pending record carries over into a server
        // started later in the same process.
        BODIES.clear();
        RAW.clear();
        GROUND.clear();
    }
}
