/*
 * Lets a body-pose read run without a living renderer's extra layers. strip swaps in a new list
 * holding only the layers needed for the pose (currently slime outer layers) and returns the
 * original list. restore must later get that returned list to put it back. A null from strip means
 * nothing was changed, and restore then does nothing. Access failures are logged once and the read
 * goes ahead with all layers.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.mixin.client.LivingEntityRendererAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.SlimeOuterLayer;

/**
 * What a body-pose read keeps a renderer from drawing: its render layers are taken away for the read, except those that are part of
 * the body itself, and put back afterwards.
 */
final class CaptureLayers {

	private CaptureLayers() {}

	/** Layers that belong to the body and stay on during a pose read. */
	static boolean neededForPose(Object layer) {
		return layer instanceof SlimeOuterLayer;
	}

	/**
	 * Keeps the layers' original order; the result is a fresh list, so the input is never
	 * modified.
	 */
	static <T> List<T> kept(List<T> layers, Predicate<Object> needed) {
		List<T> out = new ArrayList<>(2);
		for (T layer : layers) if (needed.test(layer)) out.add(layer);
		return out;
	}

	/**
	 * Strips the renderer down to the layers needed for the pose and returns the full list it had, to be handed to
	 * {@link #restore}. Null when there was nothing to remove or the layers could not be reached.
	 */
	@Nullable
	static List<RenderLayer<?, ?>> strip(EntityRenderer<?> renderer) {
		// Only living renderers have layers to strip.
		if (!(renderer instanceof LivingEntityRenderer<?, ?> living)) return null;
		try {
			LivingEntityRendererAccessor acc = (LivingEntityRendererAccessor) living;
			List<RenderLayer<?, ?>> own = acc.visceral$layers();
			if (own == null || own.isEmpty()) return null;
			List<RenderLayer<?, ?>> kept = kept(own, CaptureLayers::neededForPose);
			// Null when every layer is needed, so restore has nothing to undo.
			if (kept.size() == own.size()) return null;
			// The renderer gets the new filtered list, while the original list is returned
			// untouched for restore.
			acc.visceral$setLayers(kept);
			return own;
		} catch (RuntimeException | LinkageError e) {
			// The read still goes on, only with the layers drawn.
			LogOnce.warn("leaving a renderer's layers out of a pose read", e);
			return null;
		}
	}

	static void restore(EntityRenderer<?> renderer, @Nullable List<RenderLayer<?, ?>> own) {
		if (own == null || !(renderer instanceof LivingEntityRenderer<?, ?> living)) return;
		try {
			((LivingEntityRendererAccessor) living).visceral$setLayers(own);
		} catch (RuntimeException | LinkageError e) {
			LogOnce.warn("putting a renderer's layers back after a pose read", e);
		}
	}
}
