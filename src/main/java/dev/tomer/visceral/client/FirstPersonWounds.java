/*
 * Draws the local player's first-person arm with limb loss and carving applied: a lost arm becomes
 * its stump, a carved arm is drawn through VoxelDamage in the part's own transform, and any other
 * arm is left to vanilla. The boolean result tells the caller whether vanilla must skip this arm.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Wounds on the local player's first-person arms: the arm part is drawn through
 * its {@link VoxelDamage} carving, and a lost arm is drawn as a stump by
 * {@code ArmStump}.
 */
public final class FirstPersonWounds {
    private FirstPersonWounds() {}

    /** Draws this arm's stump if it is lost, else its wounds, each guarded by
     *  {@link Safe}. True when the arm was drawn here and vanilla must not draw it;
     *  a failing wound draw counts as false. */
    public static boolean drawSafe(com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            net.minecraft.client.player.AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve, boolean right) {
        BodyRegion region = right ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
        // The player's lost-limb bits are tested against this region's bit; only the stump draw
        // uses the sleeve.
        if ((Combat.lostLimbs(player) & region.bit()) != 0) {
            Safe.run("arm stump", () -> ArmStump.render(ps, buffers, light, player, arm, sleeve, right));
            // This true does not depend on how the stump draw inside Safe.run turned out.
            return true; // the stump is the arm: vanilla must not draw it too
        }
        return Safe.test("first-person wounds",
                () -> draw(ps, buffers, light, player, arm), false);
    }

    /**
     * Draws this player's carved arm part in the part's own transform. False when the
     * arm is not carved, leaving the vanilla pass to draw it.
     */
    static boolean draw(com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light,
            net.minecraft.client.player.AbstractClientPlayer player, ModelPart arm) {
        if (!VoxelDamage.carved(player, arm)) return false;
        // The push is popped in finally, so the caller's PoseStack stays balanced even if the part
        // draw throws.
        ps.pushPose();
        try {
            arm.translateAndRotate(ps);
            // The result is whatever drawPart reports, so a carved arm it declines to draw still
            // falls back to vanilla.
            return VoxelDamage.drawPart(player, arm, ps, buffers, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        } finally {
            ps.popPose();
        }
    }
}
