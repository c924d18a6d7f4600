/*
 * Holds the simulation parameters both sides must agree on. fromConfig builds them from the local
 * common config, and write and read carry them over the network, so those two must keep the same
 * field order. The last set received from a server is kept in a shared static field set through
 * heard. The static accessors use it only when no server runs in this process and otherwise read
 * local config. Incoming values are clamped to fixed ranges before use.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.remains.RotSchedule;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The constants that shape the simulation rather than one player's view of it, so
 * they have to be the same on both sides.
 *
 * <p>A server in this process uses its own config; a client without one uses the
 * rules it last {@link #heard} from the server.
 */
public record Rules(double gravity, int substeps, double grip, int hz, int bodySeconds,
                    boolean stream, DragRule drag, boolean revive, Halloween.Mode pinata,
                    int rotStart, int rotSeconds, int skeletonSeconds) {

    /**
     * Reads the live config values at each call, so the result reflects the config at that moment.
     */
    public static Rules fromConfig() {
        VisceralConfig.Common c = VisceralConfig.COMMON;
        return new Rules(
                c.physicsGravity.get(), c.physicsSubsteps.get(), c.physicsGrip.get(),
                c.physicsHz.get(), c.bodyLife(),
                (Boolean) VisceralConfig.setting((ForgeConfigSpec.ConfigValue) c.streamRagdolls),
                VisceralConfig.setting(c.dragDownedPlayers), c.revive.get(),
                VisceralConfig.setting(c.pinata),
                c.rotStartSeconds.get(), c.rotSeconds.get(), c.skeletonSeconds.get());
    }

    /** The rules last heard from a server. */
    private static volatile @Nullable Rules heard;

    /**
     * Passing null forgets the heard rules, so the accessors fall back to local config.
     */
    public static void heard(@Nullable Rules rules) { heard = rules; }

    /** Whether revive is on, by the server's word when connected remotely. */
    public static boolean reviveOn() {
        Rules r = remote();
        // Falls back to this process's own config when a server runs here or nothing has been
        // heard.
        return r != null ? r.revive : VisceralConfig.COMMON.revive.get();
    }

    /** The pinata mode, by the server's word when connected remotely. */
    public static Halloween.Mode pinataMode() {
        Rules r = remote();
        return r != null ? r.pinata : VisceralConfig.setting(VisceralConfig.COMMON.pinata);
    }

    /** Rot timing, by the server's word when connected remotely. */
    public static RotSchedule.Timing rotTiming() {
        Rules r = remote();
        // Builds the timing from the three rot fields, in the same order the record declares them.
        return r != null ? new RotSchedule.Timing(r.rotStart, r.rotSeconds, r.skeletonSeconds)
                : RotSchedule.serverTiming();
    }

    /** The heard rules when no server runs in this process, otherwise {@code null}. */
    private static @Nullable Rules remote() {
        // A server in this process always wins, even if rules were heard earlier, so the host's
        // own config is used.
        return Platform.services().currentServer() != null ? null : heard;
    }

    // -- wire --------------------------------------------------------------------

    public void write(FriendlyByteBuf buf) {
        // Field order here is the wire format; read consumes the same sequence, so adding or
        // moving a field means changing both.
        buf.writeDouble(gravity);
        buf.writeVarInt(substeps);
        buf.writeDouble(grip);
        buf.writeVarInt(hz);
        buf.writeVarInt(bodySeconds);
        buf.writeBoolean(stream);
        // Enums travel as one byte of their ordinal, so both sides need the same constant order.
        buf.writeByte(drag.ordinal());
        buf.writeBoolean(revive);
        buf.writeByte(pinata.ordinal());
        buf.writeVarInt(rotStart);
        buf.writeVarInt(rotSeconds);
        buf.writeVarInt(skeletonSeconds);
    }

    public static Rules read(FriendlyByteBuf buf) {
        double gravity = buf.readDouble();
        int substeps = buf.readVarInt();
        double grip = buf.readDouble();
        int hz = buf.readVarInt();
        int seconds = buf.readVarInt();
        boolean stream = buf.readBoolean();
        DragRule drag = DragRule.byOrdinal(buf.readByte());
        boolean revive = buf.readBoolean();
        int mode = buf.readByte();
        // An ordinal outside the known constants, including a negative byte, falls back to AUTO
        // rather than failing the read.
        Halloween.Mode pinata = mode >= 0 && mode < Halloween.Mode.values().length
                ? Halloween.Mode.values()[mode] : Halloween.Mode.AUTO;
        int rotStart = buf.readVarInt(), rotSeconds = buf.readVarInt();
        int skeletonSeconds = buf.readVarInt();
        // Clamped on arrival, not only at the config, so a bad packet cannot
        // set extreme values.
        return new Rules(clamp(gravity, 1, 60), (int) clamp(substeps, 1, 16),
                clamp(grip, 0.1, 4), (int) clamp(hz, 20, 240),
                (int) clamp(seconds, 1, 4 * 3600), stream, drag, revive, pinata,
                (int) clamp(rotStart, 0, 4 * 3600), (int) clamp(rotSeconds, 10, 4 * 3600),
                (int) clamp(skeletonSeconds, 5, 600));
    }

    private static double clamp(double v, double lo, double hi) {
        // A non-finite value, such as NaN or infinity, maps to the lower bound instead of passing
        // through.
        return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }
}
