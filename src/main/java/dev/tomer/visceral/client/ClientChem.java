/*
 * Keeps the client's record of chemical effects and applies them to mobs and ragdoll corpses.
 * Identity-keyed weak maps hold per-mob live effects and freeze/rubber expiries, and id-keyed maps
 * hold shatter/blast effects and rocket flights that are waiting for a body to appear. Server
 * packets (onState, onFx) and local events (onLiving, wornOff) fill these maps. onCorpseCreated
 * moves matching state onto a newly spawned corpse. tick expires entries and runs per-corpse
 * chemical progress and particles, and step adds rocket thrust during physics steps.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.item.ShockwaveItem;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.net.ChemFxPacket;
import dev.tomer.visceral.net.ChemLandingPacket;
import dev.tomer.visceral.net.ChemStatePacket;
import dev.tomer.visceral.net.InjectCorpsePacket;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.client.event.InputEvent;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Client-side chemical bookkeeping. */
final class ClientChem {

    /** A live-mob chem and the time it was applied. */
    private record Active(Liquid liquid, double start) {}
    /** A chem-driven FX waiting for the body to spawn; exactly one of shatter / blast is set. */
    private record Due(double time, @Nullable Vector3d shatter, @Nullable Vec3 blast, float power) {}

    /** Live-mob effects not yet known to have followed to the corpse. Weakly keyed. */
    private static final Map<LivingEntity, Active> ACTIVE = EntityMaps.weakIdentity();
    /** Flash-freeze expiry time per living mob, in {@link RenderState#now()} time. */
    private static final Map<LivingEntity, Double> ICE = EntityMaps.weakIdentity();
    /** Rubber-bones expiry time per living mob, tracked separately from {@link #ICE}. */
    private static final Map<LivingEntity, Double> RUBBER = EntityMaps.weakIdentity();
    /**
     * Shatter or blast effects keyed by entity id, waiting for a non-knockdown body;
     * onCorpseCreated consumes an entry, and tick drops any entry older than 2 seconds.
     */
    private static final Map<Integer, Due> DUE = new HashMap<>();
    /** Firework rocket flight end time per entity id. */
    private static final Map<Integer, Double> ROCKETS = new HashMap<>();

    /**
     * Both the immediate shatter in onFx and the deferred one in onCorpseCreated use this force,
     * so a late body breaks apart the same way as one that was already present.
     */
    private static final double SHATTER_FORCE = 6.0;
    /**
     * step only raises bodies that are below this speed; a body already rising faster is left
     * unchanged.
     */
    private static final double RISE_SPEED = 15.0; // upward speed cap, m/s
    /**
     * Upward acceleration per second, scaled by dt and by 1.25 for the main body or 0.9 for the
     * others; at dt 0.05 the main body gains 48*0.05*1.25 = 3.0 m/s per step until it reaches the
     * cap.
     */
    private static final double THRUST = 48.0;

    /** Burst colours of the firework liquid. */
    private static final int[] SPARKS = {0xFF5FA2, 0xFFE066, 0x6CE0FF, 0xA9FF7A};

    /**
     * The id-keyed maps otherwise expire only in tick, and tick returns early while there is no
     * level, so this is the only way they are emptied between levels.
     */
    static void clear() {
        ACTIVE.clear(); ICE.clear(); RUBBER.clear(); DUE.clear(); ROCKETS.clear();
    }
    /**
     * Because && binds tighter than ||, there are two alternatives: RIGOR applied less than
     * JOINT_LOCK_SECONDS ago, or a freeze expiry still in the future. RIGOR applied at 100 counts
     * at 110 but not at 116. A non-living entity finds nothing in either map and returns false.
     */
    static boolean rigid(Entity entity) {
        Active active = entity instanceof LivingEntity living ? ACTIVE.get(living) : null;
        Double frozen = entity instanceof LivingEntity living ? ICE.get(living) : null;
        return active != null && active.liquid == Liquid.RIGOR
                && RenderState.now() - active.start < JOINT_LOCK_SECONDS
                || frozen != null && RenderState.now() < frozen;
    }

    /** How long after injection a live effect still carries into a newly created corpse. */
    static final double JOINT_LOCK_SECONDS = 15.0;
    /**
     * Carry window for every liquid except RIGOR; it matches the 40-second age at which tick drops
     * ACTIVE entries.
     */
    static final double CARRIES_INTO_BODY = 40.0;

    /**
     * The comparison is inclusive: RIGOR applied exactly 15 seconds ago still carries but 15.1
     * does not, while ACID applied 30 seconds ago carries.
     */
    static boolean carriesIntoBody(Liquid liquid, double ago) {
        return ago <= (liquid == Liquid.RIGOR ? JOINT_LOCK_SECONDS : CARRIES_INTO_BODY);
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ClientChem() {}

    /** Handles using a filled syringe on an aimed corpse and asks the server to inject it. */
    static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Returns true whenever the event has been taken over, including when the injection is
        // refused with a message.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Anything other than a use action, or no local player, leaves the event untouched.
        if (!event.isUseItem() || player == null) return false;
        InteractionHand hand = event.getHand();
        ItemStack stack = player.getItemInHand(hand);
        // An empty syringe, whose liquid is null, falls through to normal item use.
        if (!(stack.getItem() instanceof SyringeItem syringe) || syringe.liquid == null) return false;
        Corpse c = ClientRevive.aimed(mc, player);
        if (c == null) return false;
        // The event is cancelled before the refusal checks, so a refused injection still blocks
        // vanilla use. The hand swing stays off unless the packet is actually sent.
        event.setCanceled(true);
        event.setSwingHand(false);
        Liquid liquid = syringe.liquid;
        // A liquid marked as not working on corpses only shows a message; nothing is sent.
        if (!liquid.worksOnCorpses) {
            player.displayClientMessage(Component.translatable("visceral.chem.corpse_nothing"), true);
            return true;
        }
        // The three reviving liquids need a revivable corpse, which the message text ties to
        // having a head.
        boolean revive = liquid == Liquid.LIFE || liquid == Liquid.CURE || liquid == Liquid.REANIMATION;
        if (revive && !ClientRevive.revivable(c)) {
            player.displayClientMessage(Component.translatable("visceral.revive.no_head"), true);
            return true;
        }
        // Without the mod on the server nothing could handle the packet, so the player is told
        // instead.
        if (!ClientNet.serverHasMod()) {
            player.displayClientMessage(Component.translatable("visceral.no_server"), true);
            return true;
        }
        // The main body's current position is sent with the entity id, and the flag records
        // whether the off hand holds the syringe.
        Vector3d p = c.mainBody().pos;
        BodyStream.handled(c);
        ClientNet.send(new InjectCorpsePacket(c.entity.getId(), p.x, p.y, p.z,
                hand == InteractionHand.OFF_HAND));
        // The swing is enabled only on the path that actually sent the injection.
        event.setSwingHand(true);
        return true;
    }

    /**
     * Called when a live-world effect is applied.
     */
    static void onLiving(Entity entity, Liquid liquid) {
        // Only living entities are tracked; any other entity is ignored.
        if (!(entity instanceof LivingEntity living)) return;
        double now = RenderState.now();
        // Replaces any earlier entry, so only the latest liquid is kept per mob and its start time
        // restarts.
        ACTIVE.put(living, new Active(liquid, now));
        ClientLevel level = Minecraft.getInstance().level;
        // Healing liquids spawn six heart particles at once; the other liquids make their
        // particles later, in tick.
        if (level != null && (liquid == Liquid.LIFE || liquid == Liquid.MENDING
                || liquid == Liquid.IMMORTALITY || liquid == Liquid.REGEN)) {
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.HEART, living.getRandomX(0.6),
                        living.getRandomY(), living.getRandomZ(0.6), 0, 0.05, 0);
            }
        }
        // A knockdown corpse is never given chemicals by onCorpse or tick, so bone eater must take
        // effect on it here.
        Corpse existing = RagdollManager.get().corpseOf(living);
        if (existing != null && existing.knockdown && liquid == Liquid.BONE_EATER) {
            existing.makeBoneless();
        }
    }

    /**
     * Clears only the per-mob maps; corpses that already took an effect keep it, and DUE/ROCKETS
     * are not touched.
     */
    static void wornOff(Entity entity) {
        if (entity instanceof LivingEntity living) {
            ACTIVE.remove(living);
            ICE.remove(living);
            RUBBER.remove(living);
        }
    }

    /** Server-authoritative remaining duration, counted in 20 Hz game ticks. */
    static void onState(ChemStatePacket packet) {
        // The liquid arrives as an ordinal and is turned back into the enum.
        Liquid liquid = Liquid.byOrdinal(packet.liquid());
        double now = RenderState.now();
        // At 20 ticks per second, 100 ticks become 5.0 seconds.
        double seconds = packet.ticks() / 20.0;
        // A corpse packet updates only the dead body it names; no per-mob timer is stored.
        if (packet.corpse()) {
            Corpse corpse = BodyStream.deadBody(packet.id());
            if (corpse != null) hold(corpse, liquid, seconds, now);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The entity must be loaded and living; otherwise the packet is ignored.
        if (mc.level == null || !(mc.level.getEntity(packet.id()) instanceof LivingEntity living)) return;
        // The two timers are independent. A zero duration clears the entry
        // instead of being stored as an expiry.
        Map<LivingEntity, Double> independent = liquid == Liquid.FLASH_FREEZE ? ICE : RUBBER;
        // Every liquid other than FLASH_FREEZE is stored in RUBBER, so its expiry lives there even
        // though hold ignores it.
        if (packet.ticks() > 0) independent.put(living, now + seconds);
        else independent.remove(living);
        // The standing flag is set only while time remains, so a zero-duration packet always
        // clears it.
        if (liquid == Liquid.FLASH_FREEZE) FlashFreeze.setClientStanding(living, packet.standing() && packet.ticks() > 0);
        Corpse corpse = RagdollManager.get().corpseOf(living);
        // A valid corpse that already exists for this living mob, such as a knockdown body, gets
        // the same state right away.
        if (corpse != null && !corpse.invalid) hold(corpse, liquid, seconds, now);
    }

    /** Applies a freeze or rubber state carried in a corpse record. */
    static void onRecord(Corpse corpse, Liquid liquid, double seconds) {
        hold(corpse, liquid, seconds, RenderState.now());
    }

    /**
     * Only freeze and rubber states are handled; a duration of zero or less ends the state instead
     * of starting it.
     */
    private static void hold(Corpse corpse, Liquid liquid, double seconds, double now) {
        if (liquid == Liquid.FLASH_FREEZE) {
            if (seconds > 0) corpse.freezeSolid(now, seconds);
            else corpse.thaw(now);
        } else if (liquid == Liquid.RUBBER_BONES) {
            if (seconds > 0) corpse.goRubber(now, seconds);
            else corpse.endRubber();
        }
    }

    /**
     * kind selects the effect: 0 shatter, 1 rocket launch, 2 firework burst, 3 liquid splash;
     * other values are ignored.
     */
    static void onFx(ChemFxPacket packet) {
        double now = RenderState.now();
        switch (packet.kind()) {
            // A non-knockdown body shatters at once. With no body yet, or only a knockdown one,
            // the direction is queued for onCorpseCreated.
            case 0 -> {
                Vector3d direction = new Vector3d(packet.dx(), packet.dy(), packet.dz());
                Corpse existing = BodyStream.bodyOf(packet.id());
                if (existing != null && !existing.knockdown) existing.shatterAll(direction, SHATTER_FORCE, now);
                else DUE.put(packet.id(), new Due(now, direction, null, 0));
            }
            case 1 -> {
                // The rocket flight ends 2.25 seconds from now, so at now 10 it ends at 12.25. A
                // body created later is launched by onCorpseCreated using this same end time.
                double until = now + 2.0 + 0.25;
                ROCKETS.put(packet.id(), until);
                Corpse existing = BodyStream.bodyOf(packet.id());
                if (existing != null) existing.launch(now, until);
            }
            // The burst also ends the rocket flight; see burst.
            case 2 -> burst(packet, now);
            case 3 -> splash(packet);
            default -> { }
        }
    }

    private static void burst(ChemFxPacket packet, double now) {
        // Removing the rocket entry stops the live-mob trail in tick and stops onCorpseCreated
        // from launching a later body.
        ROCKETS.remove(packet.id());
        Vec3 at = new Vec3(packet.x(), packet.y(), packet.z());
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            CompoundTag star = new CompoundTag();
            star.putBoolean("Flicker", true); star.putBoolean("Trail", true);
            star.putByte("Type", (byte) 1); star.putIntArray("Colors", SPARKS);
            star.putIntArray("FadeColors", new int[]{0xFFFFFF});
            ListTag stars = new ListTag(); stars.add(star);
            // A large-ball firework in the SPARKS colours, with flicker and trail both on, is
            // spawned at the burst point with no velocity.
            level.createFireworks(at.x, at.y, at.z, 0, 0, 0,
                    List.of(new FireworkExplosion(FireworkExplosion.Shape.LARGE_BALL,
                            IntList.of(SPARKS), IntList.of(0xFFFFFF), true, true)));
        }
        Corpse corpse = BodyStream.bodyOf(packet.id());
        // Setting the end time to -1 makes now >= rocketUntil true, so step thrust and the corpse
        // trail stop at once.
        if (corpse != null) corpse.rocketUntil = -1;
        // Every ragdoll receives the explosion at the burst point with the packet's power.
        RagdollManager.get().onExplosion(at, packet.power());
        // A knockdown corpse also queues the blast; onCorpseCreated applies it only to a
        // non-knockdown body created within 2 seconds.
        if (corpse != null && corpse.knockdown) DUE.put(packet.id(), new Due(now, null, at, packet.power()));
    }

    private static void splash(ChemFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Splits a 0xRRGGBB value into 0..1 channels; 0x336699 gives 0.2, 0.4 and 0.6.
        Vector3f rgb = new Vector3f(((packet.color() >> 16) & 0xFF) / 255f,
                ((packet.color() >> 8) & 0xFF) / 255f, (packet.color() & 0xFF) / 255f);
        DustParticleOptions drop = Particles.dust(rgb, 1.4f);
        // Forty drops are placed at a uniform random angle and radius up to 4 blocks, and up to
        // 0.8 above the point, all drifting upward. The uniform radius makes them denser near the
        // centre.
        for (int i = 0; i < 40; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = level.random.nextDouble() * 4;
            level.addParticle(drop, packet.x() + Math.cos(a) * r,
                    packet.y() + level.random.nextDouble() * 0.8, packet.z() + Math.sin(a) * r, 0, 0.1, 0);
        }
    }

    /** A tracked body that landed at {@code speed}. */
    static void landed(Corpse corpse, float speed) {
        if (!ClientNet.serverHasMod()) return; // the server cannot receive it
        // Knockdown bodies report as a ragdoll impact with 0 in the second field; other bodies
        // report a chemical landing.
        if (corpse.knockdown) ClientNet.send(new RagdollImpactPacket(corpse.entity.getId(), 0, speed));
        else ClientNet.send(new ChemLandingPacket(corpse.entity.getId(), speed));
    }

    // Synthesised per-corpse effects -------------------------------------

    /** Pushes a rocketing corpse's enabled bodies upward toward {@link #RISE_SPEED}. */
    static void step(Corpse corpse, double dt) {
        // Does nothing once the flight end has passed, including after burst sets it to -1.
        if (RenderState.now() >= corpse.rocketUntil) return;
        RigidBody main = corpse.mainBody();
        for (RigidBody body : corpse.ragdoll.bodies) {
            // Disabled bodies are skipped. Math.min keeps the boosted speed from going past the
            // cap.
            if (!body.disabled && body.vel.y < RISE_SPEED)
                body.vel.y = Math.min(RISE_SPEED, body.vel.y + THRUST * dt * (body == main ? 1.25 : 0.9));
        }
        // The ragdoll is woken on every thrusting step, even when no body's speed changed.
        corpse.ragdoll.wake();
    }

    // Entities -----------------------------------------------------------

    static void onCorpse(int deadId, Liquid liquid) {
        // Only a valid, non-knockdown corpse of this entity receives the liquid.
        for (Corpse corpse : RagdollManager.get().corpses()) {
            // Only the first matching corpse is changed; the method then returns.
            if (!corpse.invalid && !corpse.knockdown && corpse.entity.getId() == deadId) {
                apply(corpse, liquid, RenderState.now());
                return;
            }
        }
    }

    /**
     * Freeze, rubber and rocket state apply to every new body, knockdown ones included. Queued FX
     * and carried liquids apply only to non-knockdown bodies, so for a knockdown body they stay in
     * their maps for a later body.
     */
    static void onCorpseCreated(Corpse corpse) {
        double now = RenderState.now();
        // These maps hold only future expiries.
        Double expires = ICE.get(corpse.entity);
        // Only the time left is passed on: an expiry at 30 with now 27 freezes the body for 3
        // seconds.
        if (expires != null && expires > now) corpse.freezeSolid(now, expires - now);
        expires = RUBBER.get(corpse.entity);
        if (expires != null && expires > now) corpse.goRubber(now, expires - now);
        Double until = ROCKETS.get(corpse.entity.getId());
        // launch gets the absolute end time, so the rocket flight ends at the same moment it would
        // have for the mob.
        if (until != null && until > now) corpse.launch(now, until);
        if (corpse.knockdown) return;
        // The entry is removed before use, so a queued effect is applied once at most.
        Due due = DUE.remove(corpse.entity.getId());
        if (due != null && due.shatter() != null) corpse.shatterAll(due.shatter(), SHATTER_FORCE, now);
        else if (due != null && due.blast() != null) {
            corpse.shockwave(new RagdollManager.Blast(due.blast(), due.power(), now), now);
        }
        // Carry a recent live effect over to the new body.
        Active active = ACTIVE.remove(corpse.entity);
        if (active == null || !carriesIntoBody(active.liquid, now - active.start)) return;
        switch (active.liquid) {
            // Only these six destructive liquids carry over; healing or other liquids are dropped.
            case ACID, FLESH_EATER, NECROSIS, BONE_EATER, OSTEO, RIGOR -> apply(corpse, active.liquid, now);
            default -> { }
        }
    }

    /** Applies a liquid's effect to a corpse. */
    private static void apply(Corpse corpse, Liquid liquid, double now) {
        // Freeze and rubber are timed states set through hold, so apply skips them.
        if (liquid == Liquid.FLASH_FREEZE || liquid == Liquid.RUBBER_BONES) return;
        // Firework only makes the corpse fizz for 0.8 seconds; chem and chemStart are left
        // unchanged.
        if (liquid == Liquid.FIREWORK) { corpse.fizzUntil = now + 0.8; return; }
        // tick measures each liquid's progress from chemStart.
        corpse.chem = liquid; corpse.chemStart = now;
        Vector3d p = corpse.mainBody().pos;
        if (liquid == Liquid.ACID) {
            if (corpse.gore.bleeds() && corpse.gore.decals()) {
                // The pool sits just above the ground under the main body: its centre height minus
                // the bounding radius, plus 0.05. It is added only when the corpse's gore settings
                // allow bleeding and decals.
                DecalManager.addPool(new Vec3(p.x, p.y - corpse.mainBody().boundingRadius + 0.05, p.z),
                        1.6f, 0x8BD420, now);
            }
            Sounds.play(p, "body.sizzle", 0.6f, 0.75f);
        } else if (liquid == Liquid.FLESH_EATER || liquid == Liquid.NECROSIS) {
            corpse.skeletal = true;
        } else if (liquid == Liquid.BONE_EATER) {
            corpse.makeBoneless();
        } else if (liquid == Liquid.OSTEO) {
            VoxelDamage.ossify(corpse); corpse.skeletal = true;
        } else if (liquid == Liquid.RIGOR) {
            corpse.makeRigid();
        } else if (liquid == Liquid.MENDING) {
            VoxelDamage.mend(corpse);
            corpse.mended = true; corpse.charred = 0; corpse.skeletal = false;
            corpse.chem = null;
        } else if (liquid == Liquid.ADRENALINE) {
            // chem is cleared, so only the spasm window remains; corpse.spasm in tick runs it.
            corpse.spasmUntil = now + 2.5; corpse.chem = null;
        }
    }

    // Tick ---------------------------------------------------------------

    static void tick() {
        // With no level, nothing expires, including the id-keyed maps.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        double now = RenderState.now();
        Iterator<Map.Entry<LivingEntity, Active>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity mob = entry.getKey(); Active active = entry.getValue();
            double age = now - active.start;
            // An entry is dropped if the mob was removed, after 40 seconds, or if the mob is dead
            // with no corpse after a 2-second grace. The grace gives a corpse time to spawn and
            // take the effect in onCorpseCreated.
            if (mob.isRemoved() || age > 40.0
                    || (!mob.isAlive() && RagdollManager.get().corpseOf(mob) == null
                    && age > 2.0)) { iterator.remove(); continue; }
            // Dead mobs keep their entry so a body can take it, but get no particles.
            if (!mob.isAlive()) continue; // kept for the corpse, but no particles
            switch (active.liquid) {
                case ACID -> {
                    // Acid fizzes for 8 seconds. Each tick has a 1-in-10 chance to queue acid
                    // damage and play a quiet sizzle.
                    if (age < 8.0) {
                        fizz(level, mob, 0.55f, 0.95f, 0.2f);
                        if (level.random.nextInt(10) == 0) {
                            VoxelDamage.queueAcid(mob, 2);
                            Sounds.play(new Vector3d(mob.getX(), mob.getY() + 1, mob.getZ()),
                                    "body.sizzle", 0.25f, 1.5f);
                        }
                    }
                }
                // Flesh eater has no age limit; it fizzes and queues heavier damage on a 1-in-6
                // chance until the entry expires.
                case FLESH_EATER -> {
                    fizz(level, mob, 0.8f, 0.85f, 0.3f);
                    if (level.random.nextInt(6) == 0) VoxelDamage.queueAcid(mob, 3);
                }
                case NECROSIS -> {
                    if (age < 15 && level.random.nextInt(3) == 0)
                        level.addParticle(Particles.dust(new Vector3f(0.3f, 0.34f, 0.18f), 1f),
                                mob.getRandomX(0.6), mob.getRandomY(), mob.getRandomZ(0.6), 0, 0.02, 0);
                }
                // Each channel of the liquid's packed colour is scaled to 0..1 for a three-second
                // particle effect.
                case OSTEO, REANIMATION, CURE -> {
                    if (age < 3) {
                        int color = active.liquid.color;
                        Particles.addEffect(level, mob.getRandomX(0.6), mob.getRandomY(), mob.getRandomZ(0.6),
                                ((color >> 16) & 0xFF) / 255.0,
                                ((color >> 8) & 0xFF) / 255.0,
                                (color & 0xFF) / 255.0);
                    }
                }
                case RIGOR -> {
                    if (age < 15 && level.random.nextInt(4) == 0)
                        level.addParticle(ParticleTypes.SNOWFLAKE, mob.getRandomX(0.6),
                                mob.getRandomY(), mob.getRandomZ(0.6), 0, 0, 0);
                }
                case FLASH_FREEZE -> {
                    // Particles depend on rigid(mob), so they stop when the freeze expiry passes
                    // even though the entry remains.
                    if (rigid(mob) && level.random.nextInt(3) == 0)
                        level.addParticle(ParticleTypes.SNOWFLAKE, mob.getRandomX(0.6),
                                mob.getRandomY(), mob.getRandomZ(0.6), 0, 0, 0);
                }
                // The fuse burns at 70% of the mob's height for 0.8 seconds. After that the trail
                // shows only while the flight is tracked and no corpse exists, because the corpse
                // loop draws a corpse's trail.
                case FIREWORK -> {
                    if (age < 0.8) fuse(level, mob.getX(), mob.getY() + mob.getBbHeight() * 0.7, mob.getZ());
                    else if (ROCKETS.containsKey(mob.getId()) && RagdollManager.get().corpseOf(mob) == null)
                        trail(level, mob.getX(), mob.getY(), mob.getZ());
                }
                default -> { }
            }
        }
        // Queued FX are thrown away if no body takes them within 2 seconds.
        DUE.values().removeIf(due -> now - due.time() > 2.0);
        // A rocket entry is dropped once its flight end time has passed.
        ROCKETS.values().removeIf(time -> time < now);

        for (Corpse corpse : RagdollManager.get().corpses()) {
            if (corpse.invalid) continue;
            if (corpse.iced) {
                // Knockdown bodies thaw two seconds later.
                if (now >= corpse.thawAt + (corpse.knockdown ? 2.0 : 0.0)) {
                    corpse.thaw(now);
                } else if (level.random.nextInt(4) == 0) {
                    // Frost particles on a random body while frozen.
                    RigidBody b = corpse.ragdoll.bodies.get(level.random.nextInt(corpse.ragdoll.bodies.size()));
                    level.addParticle(ParticleTypes.SNOWFLAKE, b.pos.x + level.random.nextGaussian() * 0.2,
                            b.pos.y + 0.1, b.pos.z + level.random.nextGaussian() * 0.2, 0, 0, 0);
                }
            }
            // Rubber ends with the same extra 2 seconds for knockdown bodies.
            if (corpse.rubber && now >= corpse.rubberUntil + (corpse.knockdown ? 2.0 : 0.0))
                corpse.endRubber();
            RigidBody main = corpse.mainBody();
            if (now < corpse.fizzUntil) fuse(level, main.pos.x, main.pos.y + 0.3, main.pos.z);
            if (now < corpse.rocketUntil) trail(level, main.pos.x, main.pos.y, main.pos.z);
        }
        // Chemical progress runs only on valid non-knockdown corpses.
        for (Corpse corpse : RagdollManager.get().corpses()) {
            if (corpse.invalid || corpse.knockdown) continue;
            // Spasm is updated for every corpse, with or without a chemical.
            corpse.spasm(now);
            if (corpse.chem == null) continue;
            double t = now - corpse.chemStart;
            switch (corpse.chem) {
                case ACID -> {
                    // Dissolve progress is t/7, so 3.5 seconds gives 0.5 and the body is fully
                    // dissolved at 7 seconds.
                    VoxelDamage.strip(corpse, t / 7.0, VoxelDamage.Strip.DISSOLVE);
                    if (level.random.nextInt(2) == 0) {
                        RigidBody b = corpse.ragdoll.bodies.get(level.random.nextInt(corpse.ragdoll.bodies.size()));
                        level.addParticle(Particles.dust(new Vector3f(0.55f, 0.95f, 0.2f), 1f),
                                b.pos.x, b.pos.y + 0.1, b.pos.z, 0, 0.06, 0);
                    }
                    // Half a second after it is fully dissolved, the corpse is marked invalid and
                    // skipped from then on.
                    if (t > 7.5) corpse.invalid = true;
                }
                // Flesh eater strips faster: progress t/5 is complete at 5 seconds.
                case FLESH_EATER -> VoxelDamage.strip(corpse, t / 5.0, VoxelDamage.Strip.ACID);
                case NECROSIS -> {
                    // Rot starts at 6 seconds, reaches 0.5 at 10 and completes at 14.
                    if (t > 6.0)
                        VoxelDamage.strip(corpse, (t - 6.0) / 8.0,
                                VoxelDamage.Strip.ROT);
                    // Late in the rot the corpse crumbles.
                    if (t > 17.0) corpse.crumble(now);
                    if (level.random.nextInt(4) == 0) {
                        RigidBody b = corpse.ragdoll.bodies.get(level.random.nextInt(corpse.ragdoll.bodies.size()));
                        level.addParticle(Particles.dust(new Vector3f(0.05f, 0.05f, 0.05f), 0.5f),
                                b.pos.x + level.random.nextGaussian() * 0.4, b.pos.y + 0.3,
                                b.pos.z + level.random.nextGaussian() * 0.4, 0, 0, 0);
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * Two firework sparks with small random sideways speed and upward speed of 0.1–0.2, plus one
     * smoke puff.
     */
    private static void fuse(ClientLevel level, double x, double y, double z) {
        for (int i = 0; i < 2; i++)
            level.addParticle(ParticleTypes.FIREWORK, x, y, z, level.random.nextGaussian() * 0.08, 0.1 + level.random.nextDouble() * 0.1, level.random.nextGaussian() * 0.08);
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0.05, 0);
    }

    /**
     * The sparks and smoke are placed below the given point and move downward, so the trail
     * appears behind a rising body.
     */
    private static void trail(ClientLevel level, double x, double y, double z) {
        for (int i = 0; i < 3; i++)
            level.addParticle(ParticleTypes.FIREWORK, x + level.random.nextGaussian() * 0.15, y - 0.3, z + level.random.nextGaussian() * 0.15, level.random.nextGaussian() * 0.05, -0.25, level.random.nextGaussian() * 0.05);
        level.addParticle(ParticleTypes.LARGE_SMOKE, x, y - 0.4, z, 0, -0.02, 0);
        level.addParticle(ParticleTypes.SMOKE, x, y - 0.6, z, 0, 0, 0);
    }

    /**
     * Each call has a 50% chance of one dust particle around the mob.
     */
    private static void fizz(ClientLevel level, LivingEntity mob, float r, float g, float b) {
        if (level.random.nextInt(2) == 0)
            level.addParticle(Particles.dust(new Vector3f(r, g, b), 0.7f), mob.getRandomX(0.7), mob.getRandomY(), mob.getRandomZ(0.7), 0, 0.04, 0);
    }

    /** Pushes corpses inside a cone in front of {@code eye}, within the item's range. */
    static void shockwave(Vec3 eye, Vec3 dir, int level) {
        // A corpse is hit if its main body lies within range and within about 42 degrees of the
        // look direction (cosine 0.74). Distances under 0.001 are skipped so a zero vector is
        // never normalised.
        Vec3 look = dir.normalize(); double range = ShockwaveItem.range(level);
        for (Corpse corpse : RagdollManager.get().corpses()) {
            if (corpse.invalid || corpse.knockdown) continue;
            Vector3d p = corpse.mainBody().pos;
            Vec3 to = new Vec3(p.x - eye.x, p.y - eye.y, p.z - eye.z);
            double d = to.length();
            if (d > range || d < 1.0e-3 || to.normalize().dot(look) < 0.74) continue;
            double speed = ShockwaveItem.speedAt(d, level);
            // Scaling the impulse by the total mass gives every corpse about the same velocity
            // change, whatever its size.
            corpse.ragdoll.applyCentralImpulse(new Vector3d(dir.x, dir.y, dir.z).mul(speed * corpse.ragdoll.totalMass()));
            for (RigidBody b : corpse.ragdoll.bodies)
                b.angVel.add((Math.random() * 4 - 2), (Math.random() * 4 - 2), (Math.random() * 4 - 2));
            // Debris is simulated separately and gets its own push.
            corpse.debris.applyCentralImpulse(new Vector3d(dir.x, dir.y, dir.z)
                    .mul(speed * Math.max(0.1, corpse.debris.totalMass())));
        }
    }
}
