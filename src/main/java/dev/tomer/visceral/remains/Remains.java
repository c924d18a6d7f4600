/*
 * Represents a dead mob's or player's remains as a server-driven entity whose display data reaches
 * clients through synced accessors. A death that passes `onDeath`'s filters calls `spawn`, which
 * fills the data and registers the body with `RemainsLimits`. A body loaded from disk instead gets
 * its limit check on its first tick, through the `checked` flag. Age is the overworld game time
 * minus `born`: the body passes through the body stage, the bone stage and a lifetime, then sinks
 * and is discarded. A player may pose a body once, and a breakable body breaks when hit; a
 * destroying removal then frees its slot in the limits.
 */
package dev.tomer.visceral.remains;

import dev.tomer.visceral.Humans;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.hit.FireAsh;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.net.RemainsBreakPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.platform.Texts;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingConversionEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.sound.ServerSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Remains extends Entity {

    public static final int MAX_PER_PLAYER = 3;

    public static final int MAX_PER_DIMENSION = 32;
    /**
     * Sinking lasts 60 ticks, which is three seconds at 20 ticks per second, before the body is
     * discarded.
     */
    public static final int SINK_TICKS = 60;
    private static final double REPORT_RANGE = 12.0;

    /**
     * Holds the dead entity's runtime id, or -1 by default. `forgetBody` matches on it, and it is
     * not saved, so a reloaded body keeps -1.
     */
    private static final EntityDataAccessor<Integer> DATA_SOURCE =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_TYPE =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Component> DATA_NAME =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.COMPONENT);
    /**
     * For players this holds the written game profile, and for babies a tag with `YOUNG` set. Any
     * other body keeps an empty tag.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_PROFILE =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Stays empty until posed. Its "P" byte array marks the body as posed, and its X/Y/Z entries
     * hold the anchor.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_POSE =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_SINKING =
        SynchedEntityData.defineId(Remains.class, EntityDataSerializers.BOOLEAN);

    private static final String YOUNG = "Young";

    /** Client-side test for whether the skeleton is shown; decides pickability on the client. */
    public static Predicate<Remains> skeletonShown = r -> false;
    /**
     * Set only for players. Whether it is non-null picks the player or the mob lifetime in `tick`.
     */
    @Nullable
    private UUID owner;
    /**
     * Stored as overworld game time, so bodies in every dimension are aged by one clock.
     */
    private long born;
    /**
     * The place the body fell; `acceptPose` rejects anchors more than 12 blocks away from it.
     */
    private Vec3 origin = Vec3.ZERO;
    private int sinkTicks;
    /**
     * True once the limits know about this body. `spawn` and `testLoaded` set it so that `tick`
     * does not run `onLoaded` again.
     */
    private boolean checked;

    /**
     * Compared by reference to the current pose tag, to tell whether `decoded` is stale.
     */
    @Nullable
    private CompoundTag decodedFrom;
    @Nullable
    private List<RemainsPose.Bone> decoded;

    public Remains(EntityType<? extends Remains> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public static boolean isHumanoid(Entity e) {
        return e instanceof Player
            || e instanceof AbstractVillager
            || e instanceof AbstractIllager
            || e instanceof Witch
            || e instanceof Zombie
            || Humans.isHuman(e);
    }

    /**
     * A body only leaves bones if it has bones to leave. Players always do; other living
     * bodies are judged by their material.
     */
    public static boolean leavesBones(Entity e) {
        if (e instanceof Player) return true;
        if (e instanceof LivingEntity living) {
            // The creature's material supplies the gore kind and bleeding. For example, a squid
            // with no gore kind gives false even though it bleeds.
            CreatureMaterial m = Materials.of(living);
            return BonyBodies.hasBones(m.gore, m.bleeds,
                MobKinds.arthropod(living),
                living instanceof Squid);
        }
        return false;
    }

    public static long lifetimeTicks(boolean player) {
        // The cast widens the configured minutes to long before multiplying by 60 and by 20 ticks,
        // so 5 minutes gives 6000 ticks.
        return (long) (player ? VisceralConfig.COMMON.playerRemainsMinutes.get() : VisceralConfig.COMMON.mobRemainsMinutes.get()) * 60 * 20;
    }

    /**
     * Makes the remains, unless something else already ended the body.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // Remains are skipped when the feature is off, when dust applies to everyone, when the
        // body has no bones or is blacklisted, or when another effect has already ended the body.
        if (
            !VisceralConfig.setting(VisceralConfig.COMMON.skeletonRemains)
                || BodyEnd.everyoneDustsHere()
                || !leavesBones(dead)
                || MobBlacklist.listed(dead)
                || OwnCorpses.keeps(dead)
                || Stoning.stoned(dead)
                || Chemistry.diedFullOf(dead) == Liquid.ACID
                || FlashFreeze.broke(dead)
                || FireAsh.ashes(dead, event.getSource())) return;
        // failing to make remains only logs a warning
        try {
            spawn(level, dead, dead.position());
        } catch (RuntimeException e) {
            LogOnce.warn("making remains", e);
        }
    }

    /**
     * A body that became a different entity in place loses the remains tied to its old id.
     */
    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        LivingEntity old = event.getEntity();
        if (old.level().isClientSide()) return;
        // Uses the old entity's id and position, which the remains recorded when it died.
        forgetBody(old.level(), old.getId(), old.position());
    }

    /** Discard any nearby remains that recorded {@code deadId} as its source. */
    public static void forgetBody(Level level, int deadId, Vec3 at) {
        // A negative id is skipped because -1 is the default source, and it would match every body
        // whose source is unknown.
        if (level.isClientSide() || deadId < 0) return;
        // The search box is the point grown by 16 blocks each way, so a 32-block cube.
        for (Remains r : level.getEntitiesOfClass(Remains.class, new AABB(at, at).inflate(16.0),
            r -> r.source() == deadId)) r.discard();
    }

    /** Remove all loaded remains. Returns how many were cleared. */
    public static int clearAll(MinecraftServer server) {
        int n = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Bodies are gathered first and discarded afterwards, so the level's entity list is
            // not changed while it is being iterated.
            List<Remains> here = new ArrayList<>();
            for (Entity e : level.getAllEntities()) if (e instanceof Remains r && !r.isRemoved()) here.add(r);
            for (Remains r : here) {
                r.discard();
                n++;
            }
        }
        // After the loaded bodies are gone, the limits retire their remaining records at the
        // current overworld time.
        RemainsLimits.get(server).retireAll(server.overworld().getGameTime());
        return n;
    }

    /** Restarts the body's clock unless it is already sinking. */
    public void touch() {
        if (!isSinking() && level() instanceof ServerLevel level) born = level.getServer().overworld().getGameTime();
    }

    long bornAt() {
        return born;
    }

    /** Runs the load-time limit check now. */
    public void testLoaded() {
        if (level() instanceof ServerLevel level) {
            checked = true;
            RemainsLimits.get(level.getServer()).onLoaded(level, this);
        }
    }

    /** Moves the birth time back by {@code ticks}. */
    public void backdate(long ticks) {
        // Makes the body older. For example, `backdate(1200)` brings every stage one minute
        // closer.
        born -= ticks;
    }

    @Nullable
    public static Remains spawn(ServerLevel level, LivingEntity dead, Vec3 at) {
        // Creation can fail and give null, and the caller then gets null too.
        Remains r = Entities.create(VisceralEntities.REMAINS.get(), level);
        if (r == null) return null;
        // Data and position are set before the body is added, so it enters the level complete.
        r.setup(dead, at, level.getServer().overworld().getGameTime());
        // A rejected spawn leaves no body and takes no room in the limits.
        if (!level.addFreshEntity(r)) return null;
        // The body is marked as checked and counted in the limits only after the level accepts it.
        r.checked = true;
        RemainsLimits.get(level.getServer()).add(level, r);
        return r;
    }

    private void setup(LivingEntity dead, Vec3 at, long now) {
        entityData.set(DATA_SOURCE, dead.getId());
        entityData.set(DATA_TYPE, EntityType.getKey(dead.getType()).toString());
        entityData.set(DATA_NAME, dead.getName());

        // Players get an owner and a profile, and baby mobs get only the `YOUNG` marker.
        if (dead instanceof Player player) {
            owner = player.getUUID();
            entityData.set(DATA_PROFILE, Texts.writeProfile(player.getGameProfile()));
        } else if (dead.isBaby()) {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean(YOUNG, true);
            entityData.set(DATA_PROFILE, tag);
        }

        born = now;
        origin = at;
        setYRot(dead.yBodyRot);
        setPos(at.x, at.y, at.z);
    }

    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        // The -1 default is the value `forgetBody` refuses to match.
        entityData.define(DATA_SOURCE, -1);
        entityData.define(DATA_TYPE, "");
        entityData.define(DATA_NAME, Component.empty());
        entityData.define(DATA_PROFILE, new CompoundTag());
        entityData.define(DATA_POSE, new CompoundTag());
        entityData.define(DATA_SINKING, false);
    }

    public int source() {
        return entityData.get(DATA_SOURCE);
    }

    public String deadType() {
        return entityData.get(DATA_TYPE);
    }

    public Component deadName() {
        return entityData.get(DATA_NAME);
    }

    public CompoundTag profileTag() {
        return entityData.get(DATA_PROFILE);
    }

    public boolean young() {
        return profileTag().getBoolean(YOUNG);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public boolean hasPose() {
        return entityData.get(DATA_POSE).contains("P");
    }

    /** Where the player posed this body, or null when it has no pose. */
    @Nullable
    public Vec3 poseAnchor() {
        CompoundTag t = entityData.get(DATA_POSE);
        // The anchor is read only when "P" is present, because `acceptPose` writes X/Y/Z and P
        // together.
        return t.contains("P") ? new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")) : null;
    }

    /** The decoded bones, cached until the pose tag changes. */
    @Nullable
    public List<RemainsPose.Bone> pose() {
        CompoundTag t = entityData.get(DATA_POSE);
        // Setting a new pose replaces the tag object, so a reference check is enough to trigger a
        // fresh decode. An undecodable pose caches null.
        if (t != decodedFrom) {
            decodedFrom = t;
            decoded = t.contains("P") ? RemainsPose.decode(t.getByteArray("P")) : null;
        }
        return decoded;
    }

    public boolean isSinking() {
        return entityData.get(DATA_SINKING);
    }

    public void startSink() {
        // Repeated calls do nothing, so an ongoing sink is not restarted.
        if (isSinking()) return;
        entityData.set(DATA_SINKING, true);
        sinkTicks = 0;
    }

    /**
     * Records a pose sent by a player, once, and moves the body to its anchor if the anchor
     * is plausible.
     */
    public void acceptPose(ServerPlayer from, Vec3 anchor, byte[] bytes) {
        if (hasPose()) return;                                           // a body is posed only once
        if (isRemoved()) return;
        // Summing the three coordinates makes any NaN or infinite component fail the test.
        if (!Double.isFinite(anchor.x + anchor.y + anchor.z)) return;
        // 144 is 12 squared, which keeps the anchor within 12 blocks of `origin`.
        if (anchor.distanceToSqr(origin) > 144.0) return;   // at most 12 blocks from where it fell
        // 64 * 64 is 4096, so the poser must be within 64 blocks of the anchor.
        if (from.distanceToSqr(anchor) > 64.0 * 64.0) return; // the poser must be within 64 blocks
        if (RemainsPose.decode(bytes) == null) return;      // the pose must decode

        CompoundTag t = new CompoundTag();
        t.putDouble("X", anchor.x);
        t.putDouble("Y", anchor.y);
        t.putDouble("Z", anchor.z);
        t.putByteArray("P", bytes);
        entityData.set(DATA_POSE, t);
        // The body moves to the anchor only after the pose has been stored.
        setPos(anchor.x, anchor.y, anchor.z);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !(level() instanceof ServerLevel level)) return;
        // A body created by `spawn` already has `checked` set, so this block only runs for a body
        // loaded from disk.
        if (!checked) {
            checked = true;
            // Loaded rather than spawned: run the limit check once.
            RemainsLimits.get(level.getServer()).onLoaded(level, this);
            if (isRemoved()) return; // the check may have removed it
        }

        if (isSinking()) {
            // The counter starts at 0 in `startSink`, so the body is discarded on the 60th sinking
            // tick.
            if (++sinkTicks >= SINK_TICKS) discard();
            return;
        }

        // For example, with 30 body seconds, 60 skeleton seconds and 5 mob minutes, sinking starts
        // after 600 + 1800 + 6000 = 8400 ticks.
        if (level.getServer().overworld().getGameTime() - born > sinkAfterTicks(owner != null)) startSink();
    }

    /**
     * Posed bodies can always be broken; others only once the body and bone stages are over.
     */
    public boolean breakable() {
        if (hasPose()) return true;
        // With the same settings, an unposed body becomes breakable after 2400 ticks. On a client
        // the level is not a `ServerLevel`, so this is false there.
        return level() instanceof ServerLevel level
            && level.getServer().overworld().getGameTime() - born > VisceralConfig.COMMON.bodySeconds.get() * 20L + bonesLateTicks();
    }

    /** Length of the bone stage in ticks: the configured seconds plus 30. */
    public static long bonesLateTicks() {
        // With 60 configured seconds this gives (60 + 30) * 20 = 1800 ticks.
        return (VisceralConfig.COMMON.skeletonSeconds.get() + 30L) * 20L;
    }

    /** Age in ticks after which the remains start to sink. */
    public static long sinkAfterTicks(boolean player) {
        return VisceralConfig.COMMON.bodySeconds.get() * 20L + bonesLateTicks() + lifetimeTicks(player);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only the server breaks bodies, and only live, breakable bodies that are not invulnerable
        // to the source.
        if (level().isClientSide() || isRemoved() || Entities.invulnerableTo(this, source) || !breakable()) return false;

        // Throw the broken carcass away from whatever hit it.
        Vec3 from = source.getSourcePosition();
        Vec3 dir = from == null ? new Vec3(0, 1, 0) : position().subtract(from);
        // Straight up is used when the source has no position, or when it sits on the body so that
        // the squared length is below 1e-6.
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        // Tracking clients receive the entity id and a unit direction for the break effect.
        VisceralNetwork.sendToTrackers(this, new RemainsBreakPacket(
            getId(), (float) dir.x, (float) dir.y, (float) dir.z));

        if (level() instanceof ServerLevel server) ServerSounds.play(server, getX(), getY(), getZ(),
            "body.collapse", SoundEvents.SKELETON_DEATH, SoundSource.NEUTRAL, 0.6f, 1.0f);
        // Discarding goes through `remove`, which also drops the body from the limits.
        discard();
        return true;
    }

    /** Drops a destroyed body from the limits. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Only removals that destroy the body free its slot, so unloading keeps the limit record.
        if (reason.shouldDestroy() && level() instanceof ServerLevel level) {
            RemainsLimits.get(level.getServer()).forget(getUUID());
        }
    }

    @Override
    public boolean isPickable() {
        // Clients cannot compute `breakable`, so they use the `skeletonShown` predicate, while the
        // server uses the stage timing.
        return level().isClientSide() ? skeletonShown.test(this) : breakable();
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean displayFireAnimation() {
        return false;
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        // The source id is not read back, so it stays -1. A missing compound reads as an empty
        // tag, which leaves the body unposed.
        entityData.set(DATA_TYPE, tag.getString("Type"));

        if (tag.contains("Name")) {
            Component name = Texts.fromJson(tag.getString("Name"), level().registryAccess());
            // A name that fails to parse becomes an empty component.
            entityData.set(DATA_NAME, name == null ? Component.empty() : name);
        }

        entityData.set(DATA_PROFILE, tag.getCompound("Profile"));
        entityData.set(DATA_POSE, tag.getCompound("Pose"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        born = tag.getLong("Born");
        origin = new Vec3(tag.getDouble("OX"), tag.getDouble("OY"), tag.getDouble("OZ"));

        // The sink counter is restored only for a body that was already sinking, so it resumes
        // where it stopped.
        if (tag.getBoolean("Sinking")) {
            entityData.set(DATA_SINKING, true);
            sinkTicks = tag.getInt("SinkTicks");
        }
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Type", deadType());
        tag.putString("Name", Texts.toJson(deadName(), level().registryAccess()));
        // The profile and pose tags are copied so the saved tag does not share objects with the
        // synced data.
        tag.put("Profile", profileTag().copy());
        tag.put("Pose", entityData.get(DATA_POSE).copy());
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putLong("Born", born);
        tag.putDouble("OX", origin.x);
        tag.putDouble("OY", origin.y);
        tag.putDouble("OZ", origin.z);
        if (isSinking()) {
            tag.putBoolean("Sinking", true);
            tag.putInt("SinkTicks", sinkTicks);
        }
    }
}
