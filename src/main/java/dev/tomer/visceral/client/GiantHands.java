/*
 * Slows the hand animations of scaled-up players by a time factor that grows with size as s^0.35,
 * and draws the first-person hand bob from the stride phase kept by GiantCamera. For normal or
 * unknown size, each helper returns the vanilla value.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.size.BodySize;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class GiantHands {
	private GiantHands() {
	}

	public static final double TIME_POWER = 0.35;

	public static double handTime(double s) {
		// Example: scale 8 gives 8^0.35 ≈ 2.07.
		return s > 1.0 && Double.isFinite(s) ? Math.pow(s, TIME_POWER) : 1.0;
	}

	public static int swingTicks(int vanilla, double s) {
		if (!(s > 1.0)) return vanilla;
		// A NaN scale also keeps vanilla. The result is never shorter than vanilla; for example, 6
		// ticks at scale 8 becomes round(12.4) = 12.
		return Math.max(vanilla, (int) Math.round(vanilla * handTime(s)));
	}

	public static float equipStep(float vanilla, double s) {
		return s > 1.0 ? (float) (vanilla / handTime(s)) : vanilla;
	}

	public static float swayFollow(float vanilla, double s) {
		// Stretches a per-frame blend fraction so that handTime frames match one vanilla frame.
		// Example: 0.5 with time 2 gives 1 − 0.5^0.5 ≈ 0.29.
		return s > 1.0 ? (float) (1.0 - Math.pow(1.0F - vanilla, 1.0 / handTime(s))) : vanilla;
	}

	public static float[] bob(float walk, float amount) {
		// Returns {x shift, y shift, roll degrees, pitch degrees}, matching the view bob with no
		// reach factor.
		float f = -walk;
		float pi = (float) Math.PI;
		return new float[] {
			Mth.sin(f * pi) * amount * 0.5F,
			-Math.abs(Mth.cos(f * pi) * amount),
			Mth.sin(f * pi) * amount * 3.0F,
			Math.abs(Mth.cos(f * pi - 0.2F) * amount) * 5.0F
		};
	}

	public static double scale(@Nullable Entity e) {
		return e != null && BodySize.anyone(true) ? BodySize.scale(e) : 1.0;
	}

	public static double ownScale() {
		return scale(Minecraft.getInstance().player);
	}

	public static boolean bobHand(PoseStack ps, float partialTick) {
		Entity cam = Minecraft.getInstance().getCameraEntity();
		double walk = GiantCamera.strideWalk(partialTick);
		// Returns false when GiantCamera is not driving the stride, so the caller applies its own
		// bob.
		if (Double.isNaN(walk) || !(cam instanceof Player p)) return false;
		float[] b = bob((float) walk, Mth.lerp(partialTick, p.oBob, p.bob));
		ps.translate(b[0], b[1], 0.0F);
		ps.mulPose(Axis.ZP.rotationDegrees(b[2]));
		ps.mulPose(Axis.XP.rotationDegrees(b[3]));
		return true;
	}
}
