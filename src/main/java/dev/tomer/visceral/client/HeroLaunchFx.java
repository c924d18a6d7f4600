/*
 * Client-side effects and input handling for the hero launch, driven by three calls: onInput
 * captures jump plus sneak each input poll, the packet handlers began, stopped and went report
 * what the server decided, and tick runs once per client tick to paint windup cracks and blow
 * dust. WINDING holds a start time per winding entity and is the source for charge and for which
 * players get cracks; CRACKED remembers where each entity's cracks were painted so uncrack can
 * clear them; TRAILS counts down dust ticks. The own, refused and launched flags track this
 * client's own windup so one keypress cannot start two windups.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hero.HeroBreak;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.net.HeroAskPacket;
import dev.tomer.visceral.platform.client.Moves;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effects for the hero launch: the launch keys, windup cracks and grain under the
 * player, the shockwaves, impact and debris at release, and the dust trail while flying.
 */
final class HeroLaunchFx {
    private static final Random RANDOM = new Random();
    private static final double CRACK_REACH = 1.0;
    private static final double CRACK_REACH_FULL = 2.5;
    private static final int MOST_CRACKS = 30;
    /**
     * Both terms are equal, so force runs from 0.45 at no charge to 0.9 at full; charge 0.5 gives
     * 0.675.
     */
    private static final double FORCE = 0.45;
    private static final double FORCE_FULL = 0.45;
    /** Ticks of dust trail after a launch. */
    private static final int TRAIL_TICKS = 24;

    /** Base key for painted crack progress, negative so it stays clear of real entity ids. */
    private static final int CRACK_IDS = -6000;
    /** Entity id -> render-clock time the windup began. Doubles as "who is winding up". */
    private static final Map<Integer, Double> WINDING = new HashMap<>();
    /** Entity id -> the blocks painted with cracks, for clearing. */
    private static final Map<Integer, List<BlockPos>> CRACKED = new HashMap<>();
    /** Entity id -> ticks of launch dust left to blow. */
    private static final Map<Integer, Integer> TRAILS = new HashMap<>();

    /** True while this client is winding up a launch it asked for. */
    private static boolean own;
    /**
     * Set when the server stops a windup this client started; holds until the keys are released,
     * so the same keypress doesn't start another windup.
     */
    private static boolean refused;
    /** True while this client is flying a launch and has not landed. */
    private static boolean launched;

    private HeroLaunchFx() {}

    /**
     * Takes jump and sneak together as the launch keys: starts a windup when allowed, holds the
     * player still while winding, and asks the server to stop when the keys are let go.
     *
     * @return true when the input was captured and jumping is off
     */
    static boolean onInput(LocalPlayer player, Input input) {
        boolean both = Moves.jumping(input) && Moves.shift(input);
        // Landing ends the launch first, so a landing tick can start a new windup in the same
        // call.
        if (launched && player.onGround()) {
            launched = false;
        }
        // Releasing either key lifts the refusal set in stopped, which allows the next press.
        if (!both) {
            refused = false;
        }
        // While our windup runs, input stays captured every poll; letting go or losing the serum
        // ends it locally and asks the server to stop.
        if (own) {
            Moves.noJump(input);
            still(input);
            if (!both || !HeroSerum.active(player)) {
                own = false;
                ClientNet.send(new HeroAskPacket((byte) 6));
            }
            return true;
        }
        // Needs both keys, no pending refusal, ground contact, active serum and at least 15 power.
        if (both && !refused && player.onGround() && HeroSerum.active(player) && HeroSerum.power(player) >= 15.0) {
            own = true;
            Moves.noJump(input);
            still(input);
            // The start time is recorded locally so cracks show before the server answers.
            WINDING.put(player.getId(), RenderState.now());
            ClientNet.send(new HeroAskPacket((byte) 5));
            return true;
        }
        return false;
    }

    private static void still(Input input) {
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        Moves.noWalk(input);
    }

    /** True while this client is flying a launch and has not landed. */
    static boolean launched() {
        return launched;
    }

    /** A windup began for the given entity. */
    static void began(int id) {
        // putIfAbsent keeps the local start time when the server echoes our own windup, so the
        // charge is not reset.
        WINDING.putIfAbsent(id, RenderState.now());
    }

    /** The server ended a windup without a launch. */
    static void stopped(int id) {
        WINDING.remove(id);
        uncrack(id);

        Minecraft mc = Minecraft.getInstance();

        if (mc.player != null && mc.player.getId() == id) {
            /* A stop of our own windup blocks a new one until the keys are released. */
            refused = own;
            own = false;
        }
    }

    /**
     * A launch went off: clears the windup, starts the dust trail, and plays the shockwaves,
     * impact and debris.
     *
     * @param at        where the launch started
     * @param charge    [0..1] windup charge
     */
    static void went(ClientLevel level, int id, Vec3 at, Vec3 way, double charge) {
        WINDING.remove(id);
        uncrack(id);
        TRAILS.put(id, TRAIL_TICKS);

        Minecraft mc = Minecraft.getInstance();

        if (mc.player != null && mc.player.getId() == id) {
            // own is cleared so the next onInput does not send a stop for a windup that already
            // launched.
            launched = HeroFlight.launch(mc.player, way, charge);
            own = false;
        }

        double force = FORCE + FORCE_FULL * charge;
        HeroImpact.impact(at, force);
        ShockwaveFx.addFlat(at.add(0.0, 0.2, 0.0), new Vec3(0.0, 1.0, 0.0), HeroMath.launchReach(charge) * 1.3);

        // Skips the directional ring when way is near zero, which would make normalize
        // meaningless.
        if (way.lengthSqr() > 1.0e-6) {
            ShockwaveFx.addFlat(at.add(0.0, 1.0, 0.0), way.normalize(), HeroMath.launchReach(charge) * 0.9);
        }

        Vec3 surface = HeroFx.surfaceUnder(level, at.add(0.0, 0.5, 0.0), 3);

        if (surface != null) {
            HeroDebris.burst(level, surface, force, 1.5 + 2.0 * charge);
        }
    }

    /**
     * Windup charge for the player, from the time the windup began. 0 for anyone not winding.
     */
    static double charge(Player player) {
        // The isEmpty check skips the lookup and boxing on the common path where nobody winds up.
        Double at = WINDING.isEmpty() ? null : WINDING.get(player.getId());

        // Elapsed render-clock time times 20 is passed as a tick count; a windup begun 1.5 units
        // ago gives 30.
        return at == null ? 0.0 : HeroMath.launchCharge((long) ((RenderState.now() - at) * 20.0));
    }

    /** True while anyone is winding up. */
    static boolean any() {
        return !WINDING.isEmpty();
    }

    /** Drops windups of players gone or without the serum, paints the rest, and blows launch dust. */
    static void tick(ClientLevel level) {
        // Removal goes through the iterator so entries can be dropped mid-loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Double>> winding = WINDING.entrySet().iterator();

        while (winding.hasNext()) {
            Map.Entry<Integer, Double> entry = winding.next();
            Entity entity = level.getEntity(entry.getKey());

            if (entity instanceof Player player && HeroSerum.active(player)) {
                windUp(level, player, charge(player));
            } else {
                uncrack(entry.getKey());
                winding.remove();
            }
        }

        Iterator<Map.Entry<Integer, Integer>> trails = TRAILS.entrySet().iterator();

        while (trails.hasNext()) {
            Map.Entry<Integer, Integer> trail = trails.next();
            // A trail at zero ticks yields no entity and is removed; 24 ticks give 24 bursts of 6
            // clouds, with the entry dropped on the call after that.
            Entity entity = trail.getValue() > 0 ? level.getEntity(trail.getKey()) : null;

            if (!(entity instanceof Player player)) {
                trails.remove();
                continue;
            }

            trail.setValue(trail.getValue() - 1);

            for (int dust = 0; dust < 6; dust++) {
                level.addParticle(ParticleTypes.CLOUD,
                        player.getX() + RANDOM.nextGaussian() * 0.25,
                        player.getY() + RANDOM.nextDouble(),
                        player.getZ() + RANDOM.nextGaussian() * 0.25, 0.0, -0.1, 0.0);
            }
        }
    }

    /**
     * Paints crack stages in a disc under the player and draws ground grain inward; called every
     * tick while the windup lasts.
     */
    private static void windUp(ClientLevel level, Player player, double charge) {
        BlockPos under = player.blockPosition().below();
        // Reach grows from 1.0 to 3.5 with charge; charge 0.4 gives 2.0.
        double reach = HeroLaunchFx.CRACK_REACH + HeroLaunchFx.CRACK_REACH_FULL * charge;
        /* Crack stage 0..9 follows the charge. */
        int stage = Math.min(9, (int) (charge * 10.0));
        int id = player.getId();
        List<BlockPos> cracked = CRACKED.computeIfAbsent(id, k -> new ArrayList<>());
        // A radius of -1 makes the loops start at 1 and end at -1, so they never run.
        int radius = HeroBreak.enabled() ? (int) Math.ceil(reach) : -1;
        int n = 0;

        /* Paint cracks on the solid blocks in a circle under the player, capped, with keys stable
         * by index. With breaking off, no cracks are painted. */
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // At full charge reach 3.5 covers dx*dx + dz*dz up to 12.25; once 30 cracks are
                // painted, the remaining cells are skipped.
                if (dx * dx + dz * dz > reach * reach || n >= HeroLaunchFx.MOST_CRACKS) {
                    continue;
                }

                BlockPos pos = under.offset(dx, 0, dz);

                if (level.getBlockState(pos).isAir()) {
                    continue;
                }

                // Slot n keeps the first position recorded for it, so uncrack clears by the same
                // index keys painted here.
                if (n >= cracked.size()) {
                    cracked.add(pos);
                }

                // Each entity gets 30 keys below CRACK_IDS - id * 30, one per n in 0..29; id 2
                // uses -6060 down to -6089, next to id 3 starting at -6090.
                Minecraft.getInstance().levelRenderer.destroyBlockProgress(HeroLaunchFx.CRACK_IDS - id * 30 - n, pos, stage);
                n++;
            }
        }

        BlockState ground = HeroFx.groundUnder(level, player.position().add(0.0, 0.2, 0.0), 2);

        if (ground == null) {
            return;
        }

        BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, ground);

        /* Grain of the ground drawn inward toward the player, more with charge. */
        int grains = 2 + (int) (6.0 * charge);

        for (int i = 0; i < grains; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // Grains start 1 to 2 blocks beyond the crack reach, with velocity pointing back
            // toward the player.
            double from = reach + 1.0 + RANDOM.nextDouble();

            level.addParticle(grain,
                    player.getX() + Math.cos(angle) * from,
                    player.getY() + 0.1,
                    player.getZ() + Math.sin(angle) * from,
                    -Math.cos(angle) * 0.3, 0.05, -Math.sin(angle) * 0.3);
        }

        // Dust clouds appear with probability equal to the charge, spread wider as reach grows.
        if (RANDOM.nextDouble() < charge) {
            level.addParticle(ParticleTypes.CLOUD,
                    player.getX() + RANDOM.nextGaussian() * reach * 0.5,
                    player.getY() + 0.1,
                    player.getZ() + RANDOM.nextGaussian() * reach * 0.5, 0.0, 0.02, 0.0);
        }
    }

    /**
     * Stage -1 on each stored key removes the crack painted for it; a missing entry means nothing
     * was painted.
     */
    private static void uncrack(int id) {
        List<BlockPos> cracked = CRACKED.remove(id);

        if (cracked == null) {
            return;
        }

        for (int n = 0; n < cracked.size(); n++) {
            Minecraft.getInstance().levelRenderer.destroyBlockProgress(HeroLaunchFx.CRACK_IDS - id * 30 - n, cracked.get(n), -1);
        }
    }

    static void clear() {
        // Cracks are cleared before WINDING is emptied because uncrack is keyed by the windup ids;
        // CRACKED.clear then drops any list not reached that way.
        WINDING.keySet().forEach(HeroLaunchFx::uncrack);
        WINDING.clear();
        CRACKED.clear();
        TRAILS.clear();
        own = false;
        refused = false;
        launched = false;
    }
}
