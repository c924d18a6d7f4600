/*
 * Client half of the mod's hook interface. It takes game events (deaths, dying ticks, damage seen
 * locally) and server packets, and passes each one to the client system that owns it, under a
 * short label given to Safe. Most packet handlers resolve an entity id against the loaded client
 * level. They return early when no level exists and ignore ids that don't resolve to a
 * LivingEntity. The only state kept here is the static DYING watch: onDyingTick fills it,
 * tickDying sweeps it each client tick, and clearDying resets it. Locally seen damage gets a
 * preview only when no server impact for that entity has arrived just before.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.DeathWatch;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitResolver;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.net.BandagePacket;
import dev.tomer.visceral.net.CripplePacket;
import dev.tomer.visceral.net.DownClockPacket;
import dev.tomer.visceral.net.DownedPacket;
import dev.tomer.visceral.net.FlinchPacket;
import dev.tomer.visceral.net.FlingPacket;
import dev.tomer.visceral.net.HardCrackPacket;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.net.LimbPacket;
import dev.tomer.visceral.net.MaterialFormPacket;
import dev.tomer.visceral.net.SandControlPacket;
import dev.tomer.visceral.net.SandPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The client's side of {@link VisceralHooks}: routes each hook and packet to its client
 * system, every call guarded by {@link Safe}. */
final class ClientHooks implements VisceralHooks.Client {
    @Override
    public void onDeath(LivingEntity entity) {
        // Also reached from onDyingTick on an entity's first dying tick, so both paths give the
        // same ragdoll handling.
        Safe.run("death ragdoll", () -> RagdollManager.get().onDeath(entity));
    }

    /**
     * Static, so every instance shares one set of tracked dying entities. Only onDyingTick adds to
     * it; tickDying and clearDying are the other users.
     */
    private static final DeathWatch<LivingEntity> DYING = new DeathWatch<>();
    @Override
    public void onDyingTick(LivingEntity entity) {
        // Both trackers are called before any branch so that each one sees every dying tick,
        // including the first.
        boolean first = DYING.dyingTick(entity);
        // found is this tick's result from OwnCorpses. It is combined below with holds, so a body
        // kept by OwnCorpses goes on being held on later ticks.
        boolean found = OwnCorpses.dyingTick(entity);
        if (first) {
            // the first dying tick runs the death ragdoll
            onDeath(entity);
        }
        // On the first tick this runs after onDeath, so that tick gives the death ragdoll first
        // and then the hold on the mob's own body.
        if (found || OwnCorpses.holds(entity)) {
            Safe.run("a mob's own dead body", () -> RagdollManager.get().holdBody(entity));
        }
    }

    /** Forget every entity tracked as dying. */
    static void clearDying() {
        DYING.clear();
    }

    /** The client-tick sweep: a tracked dying entity that is alive again gets handed back to
     * the ragdoll manager; removed ones are dropped. */
    static void tickDying() {
        // Skips building the sweep when no entity is tracked, which is the usual case.
        if (DYING.isEmpty()) return;
        // An entity counts as back only when it is alive and also no longer dead or dying. Each
        // entity returned gets its own Safe.run call, so every one is handed to the ragdoll
        // manager separately.
        for (LivingEntity back : DYING.cameBack(
                e -> e.isAlive() && !e.isDeadOrDying(), Entity::isRemoved)) {
            Safe.run("came back alive", () -> RagdollManager.get().cameBackAlive(back));
        }
    }
    @Override
    public void onSlimeBrood(dev.tomer.visceral.net.SlimeBroodPacket packet) {
        Safe.run("slime brood", () -> SlimeSacs.onPacket(packet));
    }
    @Override
    public boolean hideDeathPoof(LivingEntity entity) {
        // True when the ragdoll manager already has a corpse for this entity or hides it; either
        // check alone is enough. false is passed as Safe.test's last argument.
        return Safe.test("death poof", () -> RagdollManager.get().corpseOf(entity) != null
                || RagdollManager.get().hides(entity), false);
    }

    @Override
    public void onClientDamage(LivingEntity entity, DamageSource source) {
        Safe.run("client damage", () -> clientDamage(entity, source));
    }

    private void clientDamage(LivingEntity entity, DamageSource source) {
        // This gate comes first: a stoning source or an entity already stoned is marked and gets
        // no impact at all, even if the server sent one.
        if (Stoning.turnsToStone(source) || Stoning.stoned(entity)) {
            Stoning.mark(entity);   // turning to stone is bloodless
            return;
        }
        // the server already delivered an impact for this entity moments ago
        double now = RenderState.now();
        // When serverHasMod is false the cache is never consulted. With the mod present, an impact
        // cached for this entity within 0.25 of RenderState's current time means the server's copy
        // wins and the local preview is dropped.
        if (serverHasMod() && ImpactCache.hasRecentServerImpact(entity.getId(), now, 0.25)) {
            return;
        }
        // our own hit, already accounted for
        if (OwnHits.on()) {
            // Checked only while OwnHits is on. A true from heardPlain means this plain
            // client-side damage was already counted as our own strike.
            if (OwnHits.heardPlain(entity, source)) return;
        }
        // The client doesn't get the real damage amount here, so the hit is resolved from the
        // coarse figure that estimateDamage gives.
        HitInfo hit = HitResolver.resolve(entity, source, estimateDamage(source));
        Entity direct = source.getDirectEntity();
        // false marks this as a locally seen hit; impactPacket passes true for server impacts. The
        // direct entity is passed only when it differs from the cause. An arrow from a skeleton
        // passes the arrow, while a melee hit, whose direct entity is the attacker, passes null.
        RagdollManager.get().onImpact(entity, entity.getId(), hit, false,
                direct != source.getEntity() ? direct : null);
        // Debug drawing records the same hit with the velocity change the ragdoll manager derives
        // from it.
        if (VisceralConfig.CLIENT.debugRender.get()) DebugRenderer.recordHit(hit, RagdollManager.deltaV(hit));
    }

    @Override
    public void onImpactPacket(ImpactPacket packet) {
        Safe.run("impact packet", () -> { impactPacket(packet); });
    }

    private void impactPacket(ImpactPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Packets that arrive with no level loaded are dropped.
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(packet.entityId());
        // living may be null when the id isn't loaded or isn't a living entity. The raw entityId
        // is still passed on, so the manager gets the id even without an entity.
        LivingEntity living = e instanceof LivingEntity l ? l : null;
        // A negative directId means the packet carries no projectile.
        Entity projectile = packet.directId() >= 0 ? mc.level.getEntity(packet.directId()) : null;
        // replay the gore under the server's seed
        Boolean goreShown = OwnHits.heard(living, packet.hit()); // non-null = our own strike
        // Both branches run inside withSeed, so randomness drawn while handling the hit follows
        // the seed the server chose rather than a local one.
        CorpseHits.withSeed(packet.seed(), () -> {
            if (goreShown != null) {
                RagdollManager.get().onHeardOwnHit(living, packet.entityId(), packet.hit(),
                        projectile, packet.gore(), goreShown);
            } else {
                // true marks a server-sent impact, unlike the false used by clientDamage. The
                // server's gore choice is passed through.
                RagdollManager.get().onImpact(living, packet.entityId(), packet.hit(), true,
                        projectile, packet.gore());
            }
        });
        // Debug drawing records the server's hit just as clientDamage records a local one.
        if (VisceralConfig.CLIENT.debugRender.get()) DebugRenderer.recordHit(packet.hit(), RagdollManager.deltaV(packet.hit()));
    }

    @Override
    public void onFlinchPacket(FlinchPacket packet) {
        Safe.run("flinch packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity found = mc.level.getEntity(packet.entityId());
            if (found instanceof LivingEntity living) {
                // ticks are divided by 20 to get seconds at 20 ticks per second, so 10 ticks gives
                // a 0.5 second flinch at the current render time.
                CutFlinch.flinch(living, packet.ticks() / 20.0, RenderState.now());
            }
        });
    }

    @Override
    public void onDownedPacket(DownedPacket packet) {
        Safe.run("downed packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity found = mc.level.getEntity(packet.entityId());
            if (found instanceof LivingEntity living) {
                // Any positive tick count marks the entity downed; zero or less clears the client
                // flag.
                Knockdowns.setClientDowned(living, packet.ticks() > 0);
                // Receives the same tick count in seconds, so a zero count passes 0.0.
                RagdollManager.get().onDowned(living, packet.ticks() / 20.0);
            }
        });
    }

    @Override
    public void onDownClock(DownClockPacket packet) {
        // The four clock fields go to DownBar unchanged; no entity lookup is needed.
        Safe.run("down clock",
                () -> DownBar.onPacket(packet.left(), packet.length(), packet.kind(), packet.struggle()));
    }

    @Override
    public void onLimbPacket(LimbPacket packet) {
        Safe.run("limb packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity found = mc.level.getEntity(packet.entityId());
            if (found instanceof LivingEntity living) {
                // Passes the lost-limb mask and the cut data straight through; decoding them is
                // left to LostLimbs.
                LostLimbs.onPacket(living, packet.lostMask(), packet.cuts());
            }
        });
    }

    @Override
    public void onFlingPacket(FlingPacket packet) {
        Safe.run("fling packet", () -> ClientFlings.spawn(packet.pos(), packet.velocity(), packet.stack()));
    }

    @Override
    public void onTieSync(dev.tomer.visceral.net.TieSyncPacket packet) {
        Safe.run("tie packet", () -> ClientTies.onSync(packet));
    }

    @Override
    public void onCorpseTie(dev.tomer.visceral.net.CorpseTiePacket packet) {
        Safe.run("dead body's rope", () -> ClientTies.onCorpseTie(packet));
    }

    @Override
    public void onCripplePacket(CripplePacket packet) {
        Safe.run("cripple packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity found = mc.level.getEntity(packet.entityId());
            if (found instanceof LivingEntity living) {
                // players crawl on their legs; other living things are crippled
                if (living instanceof net.minecraft.world.entity.player.Player player)
                    LegCrawl.setClient(player, packet.ticks());
                else Crippled.setClient(living, packet.ticks());
                // Runs for players and non-players alike, after the matching flag has been set
                // above.
                RagdollManager.get().onCrippled(living, packet.ticks());
            }
        });
    }

    @Override
    public void onBandagePacket(BandagePacket packet) {
        Safe.run("bandage packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity found = mc.level.getEntity(packet.entityId());
            // Only the bandage mask is applied. An id that isn't a living entity is ignored.
            if (found instanceof LivingEntity living) Bandages.setClient(living, packet.mask());
        });
    }

    @Override
    public void onReviveSplash(dev.tomer.visceral.net.ReviveSplashPacket packet) {
        Safe.run("revive splash", () ->
                ClientRevive.onSplash(packet.x(), packet.y(), packet.z()));
    }

    @Override
    public void onRevived(dev.tomer.visceral.net.RevivedPacket packet) {
        Safe.run("revived", () ->
                ClientRevive.onRevived(packet.deadId(), packet.newId()));
    }

    @Override
    public void onLivingChem(dev.tomer.visceral.net.LivingChemPacket packet) {
        // a liquid of -1 means the exposure wore off
        Safe.run("living chem", () -> {
            Minecraft mc = Minecraft.getInstance();
            // The entity is looked up again for each check and call. An id missing from the level,
            // or no level at all, does nothing.
            if (mc.level != null && mc.level.getEntity(packet.entityId()) != null
                    && packet.liquid() == -1) {
                // The -1 case never reaches Liquid.byOrdinal.
                ClientChem.wornOff(
                        mc.level.getEntity(packet.entityId()));
            } else if (mc.level != null && mc.level.getEntity(packet.entityId()) != null) {
                // Any other value, including other negatives, goes through Liquid.byOrdinal.
                ClientChem.onLiving(
                        mc.level.getEntity(packet.entityId()), Liquid.byOrdinal(packet.liquid()));
            }
        });
    }
    @Override
    public void onMaterialForm(MaterialFormPacket packet) {
        Safe.run("material form", () -> ClientForms.onPacket(packet));
    }
    @Override
    public void onHardCrack(HardCrackPacket packet) {
        Safe.run("hard body cracks", () -> HardCracks.onPacket(packet));
    }
    @Override
    public void onSand(SandPacket packet) {
        Safe.run("sand voxels", () -> ClientForms.onSand(packet));
    }
    @Override
    public void onSandControl(SandControlPacket packet) {
        Safe.run("sand control", () -> ClientForms.onControl(packet));
    }
    @Override
    public void onSandKit(dev.tomer.visceral.net.SandKitPacket packet) {
        Safe.run("sand kit", () -> SandKitClient.onPacket(packet));
    }
    @Override
    public void onSandPower(dev.tomer.visceral.net.SandPowerPacket packet) {
        Safe.run("sand power", () ->
                SandPowerClient.onPacket(packet));
    }
    @Override
    public void onSandEat(dev.tomer.visceral.net.SandEatPacket packet) {
        Safe.run("sand eating", () -> SandEatClient.onPacket(packet));
    }
    @Override
    public void onMimic(dev.tomer.visceral.net.MimicPacket packet) {
        Safe.run("carnivore mimic", () -> MimicClient.onPacket(packet));
    }
    @Override
    public void onCarnivore(dev.tomer.visceral.net.CarnivorePacket packet) {
        Safe.run("carnivore serum", () ->
                CarnivoreClient.onPacket(packet));
    }
    @Override
    public void onChemState(dev.tomer.visceral.net.ChemStatePacket packet) {
        Safe.run("chem state", () -> ClientChem.onState(packet));
    }
    @Override
    public void onChemFx(dev.tomer.visceral.net.ChemFxPacket packet) {
        Safe.run("chem fx", () -> ClientChem.onFx(packet));
    }
    @Override
    public void onHeroState(dev.tomer.visceral.net.HeroStatePacket packet) {
        Safe.run("hero state", () -> HeroFlight.onState(packet));
    }
    @Override
    public void onHeroPower(dev.tomer.visceral.net.HeroPowerPacket packet) {
        Safe.run("hero power", () ->
                dev.tomer.visceral.hero.HeroSerum.setClientPower(
                        packet.power(), packet.winded()));
    }
    @Override
    public void onHeroGrip(dev.tomer.visceral.net.HeroGripPacket packet) {
        Safe.run("hero grip", () ->
                HeroHold.onPacket(packet));
    }
    @Override
    public void onHeroFx(dev.tomer.visceral.net.HeroFxPacket packet) {
        Safe.run("hero fx", () -> HeroFx.onPacket(packet));
    }
    @Override
    public void onHeroSlam(dev.tomer.visceral.net.HeroSlamPacket packet) {
        Safe.run("hero slam", () ->
                HeroSlamFx.onPacket(packet));
    }
    @Override
    public void onHeroBreak(dev.tomer.visceral.net.HeroBreakPacket packet) {
        Safe.run("hero break", () -> {
            // Debris and refusal handling both need a loaded level; without one the packet is
            // dropped.
            if (net.minecraft.client.Minecraft.getInstance().level != null)
                HeroDebris.broken(
                        net.minecraft.client.Minecraft.getInstance().level, packet);
        });
    }
    @Override
    public void onHeroRefused(dev.tomer.visceral.net.HeroRefusedPacket packet) {
        Safe.run("hero refused", () -> {
            if (net.minecraft.client.Minecraft.getInstance().level != null)
                HeroCorridor.onRefused(
                        packet, net.minecraft.client.Minecraft.getInstance().level);
        });
    }
    @Override
    public void onCorpseChem(dev.tomer.visceral.net.CorpseChemPacket packet) {
        // Keyed by the dead entity's id with no level check. The liquid value goes to byOrdinal
        // without the -1 test that onLivingChem makes.
        Safe.run("corpse chem", () ->
                ClientChem.onCorpse(
                        packet.deadId(), Liquid.byOrdinal(packet.liquid())));
    }
    @Override
    public void onShockwave(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.Vec3 dir, int level) {
        // the wave starts just ahead of and below the player's eyes
        Safe.run("shockwave", () -> {
            var eye = player.getEyePosition();
            // A view vector scaled by 0.4 moves the start 0.4 blocks along the look direction,
            // then 0.25 down. For level gaze with eyes at y 65.62, that gives y 65.37 about 0.4
            // ahead.
            ShockwaveFx.add(
                    eye.add(player.getViewVector(1f).scale(0.4)).subtract(0, 0.25, 0), dir, level);
            // ClientChem receives the eye position without that offset, while the visual wave uses
            // the shifted point.
            ClientChem.shockwave(eye, dir, level);
        });
    }
    @Override
    public void onBloodGun(net.minecraft.world.entity.player.Player player) {
        Safe.run("blood gun", () ->
                BloodGun.fire(player));
    }

    @Override
    public void onBloodGunHeld(net.minecraft.world.entity.player.Player player) {
        Safe.run("blood gun", () ->
                BloodGun.held(player));
    }

    /**
     * Opens a fresh BloodGunScreen each time it is called.
     */
    @Override
    public void openBloodGun() {
        Safe.run("blood gun screen", () ->
                Minecraft.getInstance().setScreen(
                        new BloodGunScreen()));
    }
    @Override
    public void onShockwaveFx(dev.tomer.visceral.net.ShockwaveFxPacket p) {
        Safe.run("shockwave fx", () -> {
            // Unlike onShockwave, the packet's point is used as sent, with no forward or downward
            // shift.
            net.minecraft.world.phys.Vec3 eye = new net.minecraft.world.phys.Vec3(p.x(), p.y(), p.z());
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(p.dx(), p.dy(), p.dz());
            ShockwaveFx.add(eye, dir, p.level());
            // Both the visual wave and the chemical effect get the same point, direction and
            // level.
            ClientChem.shockwave(eye, dir, p.level());
        });
    }
    @Override
    public void onPumpkinBurst(dev.tomer.visceral.net.PumpkinBurstPacket p) {
        Safe.run("pumpkin falls off", () ->
                WornPumpkins.fallOff(p));
    }
    @Override
    public void onMendBody(dev.tomer.visceral.net.MendBodyPacket p) {
        Safe.run("perma-mend body", () -> dev.tomer.visceral.client.MendBodies.on(p));
    }
    @Override
    public void onHalloween(dev.tomer.visceral.net.HalloweenPacket p) {
        Safe.run("halloween packet", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Kind 3 is handled whether or not a level is loaded; the entity is only looked up for
            // sizing.
            if (p.kind() == 3) {
                net.minecraft.world.entity.LivingEntity body = mc.level != null
                        && mc.level.getEntity(p.entityId()) instanceof net.minecraft.world.entity.LivingEntity l
                        ? l : null;
                // The burst height is 60 percent of the body's box height, so a 1.95 block tall
                // mob gives 1.17. It falls back to 1 when the body isn't found. The undead flag is
                // false without a body.
                dev.tomer.visceral.client.gore.CandyBurst.pop(p.at(),
                        body == null ? 1f : body.getBbHeight() * 0.6f,
                        body != null && dev.tomer.visceral.platform.MobKinds.undead(body));
                return;
            }
            // Kind 0 does nothing, and the other kinds need a level.
            if (p.kind() == 0 || mc.level == null) return;
            Entity found = mc.level.getEntity(p.entityId());
            if (found instanceof LivingEntity living) {
                // Kinds 1 and 2 both reach onHeadless; the flag is true only for kind 2.
                LostLimbs.onHeadless(living, p.kind() == 2);
            }
        });
    }
    @Override
    public void onInjuryList(dev.tomer.visceral.net.InjuryListPacket p) {
        Safe.run("injury screen", () -> dev.tomer.visceral.client.InjuryScreen.receive(p));
    }

    @Override
    public void onBodyStatus(dev.tomer.visceral.net.BodyStatusPacket p) {
        Safe.run("body status", () ->
                BodyPanel.update(p.levels(), p.lost(), p.bleeding(), p.healing()));
    }
    @Override
    public void onArmourHit(dev.tomer.visceral.net.ArmourHitPacket p) {
        Safe.run("armour hit", () -> ArmourSparks.onPacket(p));
    }
    @Override
    public void onGrabPose(dev.tomer.visceral.net.GrabPosePacket p) {
        Safe.run("grab pose", () -> GrabPose.onPacket(p));
    }
    @Override
    public void onGrabReply(dev.tomer.visceral.net.GrabReplyPacket p) {
        // Passes the entity id and the accepted and letGo flags from the reply.
        Safe.run("grab reply", () -> LivingGrab.onReply(p.entityId(), p.accepted(), p.letGo()));
    }
    @Override
    public void onArrowPulled(int projectileId) {
        Safe.run("arrow pulled", () -> StuckProjectiles.pulledElsewhere(projectileId));
    }
    @Override
    public void onGrabTug(float x, float z) {
        Safe.run("grab tug", () -> {
            var p = Minecraft.getInstance().player;
            // Adds the tug to the local player's current horizontal motion and leaves vertical
            // motion as it is. Nothing happens when there is no local player.
            if (p != null) p.setDeltaMovement(p.getDeltaMovement().add(x, 0, z));
        });
    }
    @Override
    public void onBluntBlow(dev.tomer.visceral.net.BluntPacket p) {
        Safe.run("blunt blow", () -> ClientBlunt.heard(p.entityId(), p.head(), p.weight()));
    }
    @Override
    public void onBodyOwner(dev.tomer.visceral.net.BodyOwnerPacket p) {
        Safe.run("body owner", () -> BodyStream.onOwner(p));
    }
    @Override
    public void onPoseRelay(dev.tomer.visceral.net.PoseRelayPacket p) {
        Safe.run("pose relay", () -> BodyStream.onRelay(p));
    }

    @Override
    public void onPoseRelay(dev.tomer.visceral.net.PoseRelayPacket p, double arrival) {
        // Same relay as the one-argument overload, plus the arrival time, which is passed through
        // to BodyStream.
        Safe.run("pose relay", () -> BodyStream.onRelay(p, arrival));
    }
    @Override
    public void onBodyRecord(dev.tomer.visceral.net.BodyRecordPacket p) {
        Safe.run("body record", () -> dev.tomer.visceral.client.BodyReplay.onPacket(p));
    }
    @Override
    public void onCarve(dev.tomer.visceral.net.CarvePacket p) {
        Safe.run("carve", () -> CorpseHits.onCarve(p.deadId(), p.entry()));
    }
    @Override
    public void onShotPath(dev.tomer.visceral.net.ShotPathPacket p) {
        Safe.run("shot path", () -> StuckProjectiles.onShotPath(p));
    }
    @Override
    public void onBodyTouched(dev.tomer.visceral.net.BodyTouchedPacket p) {
        // Forwards the body id with how many ticks ago it was touched.
        Safe.run("body touched", () -> BodyStream.onTouched(p.id(), p.ticksAgo()));
    }
    @Override
    public void onThrowSpeed(dev.tomer.visceral.net.ThrowSpeedPacket p) {
        // The packet's velocity is stored together with the current render time, so GrabThrows can
        // tell how old the sample is.
        Safe.run("throw speed", () -> GrabThrows.note(p.id(),
                new org.joml.Vector3d(p.vx(), p.vy(), p.vz()), RenderState.now()));
    }
    @Override
    public void onCrush(dev.tomer.visceral.net.CrushPacket p) {
        // The squeeze and tier are stamped with the current render time, as throw speeds are.
        Safe.run("crushed", () -> CrushMarks.note(p.id(), p.squeeze(), p.tier(), RenderState.now()));
    }
    @Override
    public void onFallGore(dev.tomer.visceral.net.FallGorePacket p) {
        Safe.run("a hard landing", () -> FallGore.onPacket(p));
    }
    @Override
    public void onHeroScorch(dev.tomer.visceral.net.HeroScorchPacket p) {
        // Scorch marks are also stamped with the current render time.
        Safe.run("a beam's scorch", () -> ScorchMarks.onPacket(p, RenderState.now()));
    }
    @Override
    public void onCarcass(dev.tomer.visceral.net.CarcassPacket p) {
        Safe.run("a butchered body", () -> ClientButchery.onState(p));
    }
    @Override
    public void onDying(int playerId, boolean dying, boolean revived) {
        // Passes the dying and revived flags for the given player id to ClientDying.
        Safe.run("dying", () -> ClientDying.onState(playerId, dying, revived));
    }
    @Override
    public void onGrabArm(int playerId, boolean holding, float x, float y, float z, byte flags) {
        // Forwards the player id, the holding flag, the arm position and the flag byte without
        // decoding them.
        Safe.run("grab arm", () -> GrabArms.onPacket(playerId, holding, x, y, z, flags));
    }
    @Override
    public void onCoGrip(dev.tomer.visceral.net.CoGripPacket p) {
        Safe.run("another hand on a body", () -> CoGrips.onPacket(p));
    }
    @Override
    public void onBleedOut(int seconds) {
        Safe.run("bleed out", () -> ClientDying.onBleedOut(seconds));
    }
    @Override
    public void onDyingCause(net.minecraft.network.chat.Component message) {
        Safe.run("dying cause", () -> ClientDying.onCause(message));
    }
    @Override
    public void onRemainsBreak(dev.tomer.visceral.net.RemainsBreakPacket p) {
        Safe.run("remains break", () ->
                ClientRemains.onBreak(p.remainsId(),
                        new org.joml.Vector3d(p.dx(), p.dy(), p.dz())));
    }
    @Override
    public void onDeathGear(dev.tomer.visceral.net.DeathGearPacket p) {
        Safe.run("death gear", () -> ClientLoot.onGear(p.entityId(), p.gear()));
    }
    @Override
    public void onBodyGear(dev.tomer.visceral.net.BodyGearPacket p) {
        Safe.run("body gear", () -> ClientLoot.onBodyGear(p.bagId(), p.gear()));
    }
    @Override
    public void onWounded(dev.tomer.visceral.net.WoundedPacket p) {
        Safe.run("wounded", () -> {
            Minecraft mc = Minecraft.getInstance();
            // The entity is looked up twice, and the stance is applied only when the id resolves
            // in a loaded level. It need not be a living entity.
            if (mc.level != null && mc.level.getEntity(p.entityId()) != null)
                Wounded.setClient(mc.level.getEntity(p.entityId()), p.stance());
        });
    }
    @Override
    public void onTransform(dev.tomer.visceral.net.TransformPacket p) {
        Safe.run("transform", () -> {
            Minecraft mc = Minecraft.getInstance();
            // Same lookup rule as onWounded; the transform kind and timing go through unchanged.
            if (mc.level != null && mc.level.getEntity(p.entityId()) != null)
                ClientTransforms.onPacket(
                        mc.level.getEntity(p.entityId()), p.kind(), p.elapsed(), p.duration());
        });
    }

    @Override
    public void onServerSettings(java.util.Map<String, Object> values) {
        // The map is handed over whole; reading its keys is left to ServerValues.
        Safe.run("server settings", () ->
                ServerValues.heard(values));
    }

    /** Whether the current server's connection carries this mod's network. */
    static boolean serverHasMod() {
        net.minecraft.client.multiplayer.ClientPacketListener conn =
                Minecraft.getInstance().getConnection();
        // A null connection, meaning not connected, gives false without checking for the network.
        return conn != null
                && dev.tomer.visceral.net.VisceralNetwork.isPresent(conn.getConnection());
    }

    /** Coarse damage estimate for the local preview, approximated from the source
     *  (explosion, projectile speed, or the attacker's attack damage). */
    private static float estimateDamage(DamageSource source) {
        // Checks run in a fixed order and the first match wins: explosion, then projectile, then
        // the attacker's attack damage, then a flat default.
        Entity cause = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Explosions always count as 12, even when a projectile carried them.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return 12.0F;
        // A non-living direct entity that differs from the cause counts as a projectile. This
        // includes one with no cause at all, since null differs from it.
        if (direct != null && direct != cause && !(direct instanceof LivingEntity)) {
            // projectile — scale with its speed
            net.minecraft.world.phys.Vec3 v = direct.getDeltaMovement();
            // Speed per tick is scaled by 20 to get per second, then by 0.12, on top of a base of
            // 2. An arrow at 3 blocks per tick gives 2 + 3 × 20 × 0.12 = 9.2, and a still one
            // gives 2.
            return (float) (2.0 + v.length() * 20.0 * 0.12);
        }
        if (cause instanceof LivingEntity attacker) {
            if (attacker.getAttributes().hasAttribute(
                    net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)) {
                // The attribute value is floored at 1, so an attacker with 0.5 attack damage still
                // counts as 1.
                return (float) Math.max(1.0, attacker.getAttributeValue(
                        net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
            }
        }
        // Used for sources with no living attacker, or with an attacker that has no attack damage
        // attribute.
        return 4.0F;
    }
}
