/*
 * Drives the per-tick client effects of a hero's serum surge, measured in ticks since the 48-tick
 * surge began. Each `tick` first drops heroes from both sets once they stop surging. Any surging
 * hero still before tick 40 then gets a pull of motes, and one looping `Rumble` the first time it
 * is seen. From tick 40 on, a single hush plays if the local player is within 32 blocks.
 * `narrowing` exposes the local player's own build for rendering, and `clear` empties both sets.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client effects for a hero's surge: motes drawn into the hero's chest, a
 *  rumble that builds with the surge, and a brief hush for nearby players
 *  once the draw completes. Derived from {@link HeroSerum#surgeLeft}. */
final class HeroSurgeFx {
    private HeroSurgeFx() {}

    /**
     * Colour of the gold dust trails.
     */
    private static final Vector3f GOLD = new Vector3f(1.0f, 0.85f, 0.35f);
    private static final Random RANDOM = new Random();

    /** Motes begin this far out (blocks) and gather to the chest. */
    private static final double PULL_FROM = 3.5;

    /** The hush only plays for players within this distance of the hero. */
    private static final double FELT_WITHIN = 32.0;
    /**
     * Strength and duration in seconds passed to `SoundDip` for the hush.
     */
    private static final double SILENCE = 0.9;
    private static final double SILENCE_SECONDS = 0.45;

    /**
     * Heroes whose current surge already has a `Rumble` playing, so each surge starts exactly one.
     */
    private static final Set<Integer> RUMBLING = new HashSet<>();

    /** Heroes whose current surge already got its hush. */
    private static final Set<Integer> HUSHED = new HashSet<>();

    /** How far the local player's own surge has built, with partial tick; 0 when not surging. */
    static double narrowing() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || !HeroSerum.surging(me)) return 0;
        // Adding the partial tick makes the build move smoothly between ticks.
        return HeroMath.surgeBuild(ticksIn(me) + RenderState.partialTick);
    }

    /** How many ticks into the 48-tick surge {@code p} is. */
    static int ticksIn(Player p) { return 48 - HeroSerum.surgeLeft(p); }

    /** Any hero with a live surge gathers motes and rumbles until tick 40, then
     *  hushes once; heroes no longer surging are forgotten. */
    static void tick(ClientLevel level) {
        // Pruning heroes whose surge has ended lets their next surge rumble and hush again.
        RUMBLING.removeIf(entityId -> !HeroSerum.surging(level.getEntity(entityId)));
        HUSHED.removeIf(entityId -> !HeroSerum.surging(level.getEntity(entityId)));
        for (int id : HeroSerum.clientHeroes()) {
            if (!(level.getEntity(id) instanceof Player p) || !HeroSerum.surging(p)) continue;
            int in = ticksIn(p);
            if (in >= 40) {
                // `add` succeeds only the first time, so the hush plays once per surge.
                if (HUSHED.add(id)) hush(p);
                continue;
            }
            pull(level, p, in);
            if (RUMBLING.add(id)) Minecraft.getInstance().getSoundManager().play(new Rumble(p));
        }
    }

    private static void pull(ClientLevel level, Player p, int in) {
        double build = HeroMath.surgeBuild(in);
        Vec3 chest = p.position().add(0, 1.2, 0);

        BlockState ground = HeroFx.groundUnder(level, p.position(), 3);

        // More motes as the surge builds.
        int count = 3 + (int) (9 * build);
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Offsets lie on a ring 1.75 to 3.5 blocks out, from 1.2 below to 0.4 above the chest.
            double r = PULL_FROM * (0.5 + 0.5 * RANDOM.nextDouble());
            double h = RANDOM.nextDouble() * 1.6 - 1.2;
            double dx = Math.cos(a) * r, dz = Math.sin(a) * r;
            // ENCHANT particles drift from the offset toward the chest.
            level.addParticle(ParticleTypes.ENCHANT, chest.x, chest.y, chest.z, dx, h, dz);
            // Every other mote also leaves a trail moving inward: ground block
            // grains near the feet, gold dust otherwise.
            if (i % 2 == 0) {
                double speed = 0.12 + 0.2 * build;
                Vec3 at = chest.add(dx, h, dz);
                // Every fourth mote, when there is ground within 3 blocks, becomes a block grain
                // at foot height rising at 0.2. The rest leave gold dust.
                if (ground != null && i % 4 == 0) {
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            at.x, p.getY() + 0.1, at.z, -dx * speed, 0.2, -dz * speed);
                } else {
                    // The velocity is the negated offset times speed, so dust heads back toward
                    // the chest, faster as build rises.
                    level.addParticle(Particles.dust(GOLD, 0.9f), at.x, at.y, at.z,
                            -dx * speed, -h * speed, -dz * speed);
                }
            }
        }
    }

    /** A brief hit-stop and sound dip for the local player near the hero. */
    private static void hush(Player p) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || me.distanceTo(p) > FELT_WITHIN) return;
        // A 0.3-second hit-stop together with the sound dip.
        HitFeel.holdFor(0.3);
        SoundDip.dip(SILENCE, SILENCE_SECONDS);
    }

    /**
     * Forgets every rumble and hush, so any hero's surge after this starts fresh.
     */
    static void clear() {
        RUMBLING.clear();
        HUSHED.clear();
    }

    /**
     * A looping sound that follows the hero each tick and grows louder and higher as the surge
     * builds.
     */
    private static final class Rumble extends AbstractTickableSoundInstance {
        private final Player player;

        Rumble(Player player) {
            super(VisceralSounds.get("hero.rumble"), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            // Starts at 0.05 volume, the same as `tick` gives at zero build.
            this.volume = 0.05f;
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            // Stops once the surge ends or reaches tick 40.
            if (player.isRemoved() || !HeroSerum.surging(player) || ticksIn(player) >= 40) { stop(); return; }
            x = player.getX();
            y = player.getY();
            z = player.getZ();
            double build = HeroMath.surgeBuild(ticksIn(player));
            // At build 1, volume reaches 1.15 and pitch 0.95.
            volume = (float) (0.05 + 1.1 * build);
            pitch = (float) (0.6 + 0.35 * build);
        }
    }
}
