/*
 * Plays a local impact effect where a blow struck armour on a corpse, chosen by the piece's
 * material. Metal gives a spray of crit particles and a chain hit sound; anything else gives one
 * slow puff and a wool hit. Nothing is sent anywhere, so only this client sees or hears it.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.armour.ArmourAnswer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Sparks for a blow turned by a corpse's armour.
 *
 * <p>What answers depends on the piece's material ({@link ArmourAnswer.Material}):
 * {@link ParticleTypes#CRIT} sparks and a chain sound for metal, a {@link ParticleTypes#POOF}
 * and a wool sound for anything else.
 */
final class CorpseArmourSparks {

    private CorpseArmourSparks() {}

    /** sparks and sound, on this client only, where a blow caught {@code piece} on a corpse. */
    static void show(ItemStack piece, Vec3 at, Vec3 dir) {
        ClientLevel level = Minecraft.getInstance().level;
        // summing the coordinates catches any NaN or infinite component in a single check.
        if (level == null || at == null || !Double.isFinite(at.x + at.y + at.z)) return;
        ArmourAnswer.Material mat = Armor.materialOf(piece);
        // a spray pointing back the way the blow came, so it reads as struck not ambient
        Vec3 back = dir != null && dir.lengthSqr() > 1e-8 ? dir.normalize().scale(-0.12) : Vec3.ZERO;
        if (mat.metal) {
            // each crit adds a random sideways spread of ±0.1 and up to 0.15 upward to the back
            // bias.
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                        back.x + (level.random.nextDouble() - 0.5) * 0.2,
                        back.y + level.random.nextDouble() * 0.15,
                        back.z + (level.random.nextDouble() - 0.5) * 0.2);
            }
            // the pitch follows the material, scaled by 1.3 and capped at 2; for example, a
            // material pitch of 1.2 plays at 1.56.
            level.playLocalSound(at.x, at.y, at.z, SoundEvents.CHAIN_HIT, SoundSource.HOSTILE,
                    0.5F, Math.min(2F, mat.pitch * 1.3F), false);
        } else {
            // cloth: no sparks that fly, a puff that does not
            level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z, back.x * 0.2, 0.01, back.z * 0.2);
            level.playLocalSound(at.x, at.y, at.z, SoundEvents.WOOL_HIT, SoundSource.HOSTILE, 0.6F, 0.6F, false);
        }
    }
}
