/*
 * Turns the server's drip and swing packets into client visuals. Each handler stops when there is
 * no level, gore is off or blood is hidden, then reads the colour-override setting once and
 * applies it to every droplet. Drip packets carry flat parallel arrays read by index, with three
 * coordinates per droplet; each droplet either stains the surface and may also fall, or only
 * falls. Swing packets are rebuilt into SprayPlan.Drop lists grouped by colour before being handed
 * to GoreEffects.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.blood.SprayPlan;
import dev.tomer.visceral.client.blood.BloodDebug;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.BloodDripPacket;
import dev.tomer.visceral.net.SwingBloodPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of server-driven blood drips: droplets in the air and the stains
 * they leave, plus droplets flung off a swung blade.
 */
public final class FallingDrips {

    private FallingDrips() {}

    /**
     * Drips are sent by the server, so they only exist when the server runs the mod.
     */
    public static boolean serverDrips() {
        return ClientNet.serverHasMod();
    }

    /**
     * Client side of {@link BloodDripPacket}: draws the droplets and drip stains the
     * server sent, as long as this client's gore is on and blood is shown.
     */
    public static void onPacket(BloodDripPacket packet) {
        if (Minecraft.getInstance().level == null) return;
        if (GoreEffects.level() == VisceralConfig.GoreLevel.OFF || !Blood.shown()) return;
        // The blood-colour override is cosmetic and applied on the receiving client.
        Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
        // The loop bound comes from the packet's count, not from the array lengths. Positions are
        // packed three doubles per droplet, so droplet i reads at()[3i], at()[3i+1] and
        // at()[3i+2]; for example, i = 2 reads indices 6, 7 and 8.
        for (int i = 0; i < packet.count(); i++) {
            Vec3 at = new Vec3(packet.at()[i * 3], packet.at()[i * 3 + 1], packet.at()[i * 3 + 2]);
            // A null override keeps the colour the server sent for this droplet.
            int colour = forced != null ? forced : packet.colours()[i];
            // Kind 0 always places a drip stain. Its falling droplet, with 0.16 as the last
            // argument, appears only when ceiling drips are enabled and extra blood quality is on.
            // Any other kind only falls, with the larger 0.26.
            if (packet.kinds()[i] == 0) {
                DecalManager.dripped(at);
                if (VisceralConfig.CLIENT.ceilingDrips.get() && BloodQuality.extras()) {
                    GoreEffects.fall(at, colour, 0.16f);
                }
            } else {
                GoreEffects.fall(at, colour, 0.26f);
            }
        }
    }

    /** Client side of {@link SwingBloodPacket}: droplets flung off a blade with their start
     *  position and velocity. After the colour override they are grouped by colour, and each
     *  group is handed to {@code GoreEffects.flung}. */
    public static void onSwing(SwingBloodPacket packet) {
        if (Minecraft.getInstance().level == null) return;
        if (GoreEffects.level() == VisceralConfig.GoreLevel.OFF || !Blood.shown()) return;
        Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
        // Group by the client's own tint: a single-colour swing becomes one flight,
        // a mixed swing one flight per colour.
        Map<Integer, List<SprayPlan.Drop>> byColour = new HashMap<>();
        // Positions and velocities use the same three-per-droplet layout as the drip packet.
        for (int i = 0; i < packet.count(); i++) {
            int colour = forced != null ? forced : packet.colours()[i];
            // The key masks off the top byte, so colours that differ only above the low 24 bits
            // share one group; for example, 0xFF8A0303 and 0x008A0303 both key 0x8A0303. Each Drop
            // takes the packet's stain and tick entries, with 0.8f and 0 fixed between them.
            byColour.computeIfAbsent(colour & 0xffffff, c -> new ArrayList<>()).add(new SprayPlan.Drop(
                    packet.at()[i * 3], packet.at()[i * 3 + 1], packet.at()[i * 3 + 2],
                    packet.velocity()[i * 3], packet.velocity()[i * 3 + 1], packet.velocity()[i * 3 + 2],
                    packet.stains()[i], 0.8f, 0, packet.ticks()[i]));
        }
        // HashMap iteration order is unspecified, so colour groups are flung in no fixed order.
        for (var e : byColour.entrySet()) GoreEffects.flung(e.getValue(), e.getKey());
        // The entity lookup is only for the debug label; an id the level does not know falls back
        // to printing the raw id.
        if (BloodDebug.on()) {
            Entity by = Minecraft.getInstance().level.getEntity(packet.by());
            BloodDebug.say(by != null ? BloodDebug.name(by) + " swing"
                    : "swing #" + packet.by(),
                    packet.count() + " droplets flung off the blade (the server follows them)");
        }
    }
}
