/*
 * Sends one sound to every player in a level who is within the sound's audible range of a point,
 * choosing for each player between the mod's registered event and a fallback event. The range
 * always comes from the mod's own event at the given volume, so both kinds of client are reached
 * out to the same distance.
 */
package dev.tomer.visceral.sound;

import dev.tomer.visceral.net.VisceralNetwork;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays one of Visceral's Minecraft sounds to every player in range.
 *
 * A client with the mod gets Visceral's own event; a client without it gets the fallback.
 * All players get the same seed, so they hear the same variant.
 */
public final class ServerSounds {

    private ServerSounds() {
    }

    public static void play(
            ServerLevel level,
            double x,
            double y,
            double z,
            String name,
            SoundEvent fallback,
            SoundSource source,
            float volume,
            float pitch
    ) {
        // An unknown name throws here, before any packet is sent.
        SoundEvent own = VisceralSounds.get(name);
        double range = own.getRange(volume);
        long seed = level.random.nextLong();

        for (ServerPlayer p : level.players()) {
            // Squared distances are compared, so no square root is needed. A player with no
            // connection is skipped because there is nothing to send the packet on.
            if (p.distanceToSqr(x, y, z) > range * range || p.connection == null) {
                continue;
            }
            SoundEvent sound = VisceralNetwork.hasMod(p) ? own : fallback;
            p.connection.send(new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, x, y, z, volume, pitch, seed));
        }
    }
}
