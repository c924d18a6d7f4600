/*
 * Picks a wound sound from the hit's weapon and the gore's sound material, drops repeats close in
 * time and place, sets the volume from the impact strength or projectile speed, and may add a
 * quieter wet layer. The last played position and time are shared static state, reset by clear.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.SoundMaterial;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

import org.joml.Vector3d;

/**
 * The sound of a hit on the living, rate-limited so hits close together in time and place play
 * once.
 */
final class WoundSounds {
    private static final RandomSource RANDOM = RandomSource.create();
    @Nullable
    private static Vector3d last;
    /**
     * Far enough in the past that the first hit is never treated as a repeat.
     */
    private static double lastTime = -10.0;

    private WoundSounds() {
    }

    /**
     * Plays the wound sound for one hit at {@code at}, plus a wet layer if the material has one;
     * the pitch is jittered.
     */
    static void play(Vector3d at, HitInfo hit, double deltaV, GoreMaterial gore) {
        WeaponWounds.Sound weapon = WeaponWounds.sound(hit.kind(), hit.weapon());
        boolean projectile = hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN;
        SoundMaterial material = SoundMaterial.of(gore);
        String sound = SoundMaterial.wound(material, weapon, projectile);
        if (sound == null) {
            return;
        }
        // Skip a hit within 0.3 s and 0.5 blocks of the last one.
        double now = RenderState.now();
        // 0.25 is 0.5 squared. A skipped hit does not update last, so the window counts from the
        // last hit that actually played.
        if (last != null && now - lastTime < 0.3 && last.distanceSquared(at) < 0.25) {
            return;
        }
        last = new Vector3d(at);
        lastTime = now;
        // 0.18 plus 0.03 per unit of deltaV, capped at 0.5; e.g. deltaV 4 gives 0.30.
        float vol = (float) Math.min(0.5, 0.18 + deltaV * 0.03);
        if (projectile && weapon == WeaponWounds.Sound.NONE) {
            // A plain projectile is louder the faster it flies.
            double speed = Math.max(0.0f, hit.projectileSpeed());
            // 0.15 plus 0.005 per unit of speed, capped at 0.6; speed 20 gives 0.25, and a
            // negative speed counts as 0.
            vol = (float) Math.min(0.6, 0.15 + speed * 0.005);
        }
        float pitch = 0.9f + RANDOM.nextFloat() * 0.2f;
        Sounds.play(at, sound, vol, pitch);
        String wet = SoundMaterial.wetLayer(material, weapon);
        if (wet != null) {
            // At 70% of the main volume with its own random pitch.
            Sounds.play(at, wet, vol * 0.7f, 0.9f + RANDOM.nextFloat() * 0.2f);
        }
    }

    static void clear() {
        last = null;
        lastTime = -10.0;
    }
}
