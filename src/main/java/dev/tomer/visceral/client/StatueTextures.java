/*
 * Builds statue versions of entity textures on the render thread and substitutes them while bodies
 * are drawn. formOf picks the form from the corpse being rendered, the sand-kit morph state or
 * MaterialForms. of looks up or builds one texture per texture, form and reveal step, reading the
 * original back from the GPU and shading it with StatueLook. swap and baseDraw wrap the result in
 * a replacement render type, and layer does the same for render layers. MADE, TRIED, TYPES and
 * SWAPPED are static caches shared by all of these, and clear empties them together and releases
 * the built textures.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The statue as it is drawn.
 *
 * <p>{@link StatueLook} computes the looks; this class turns them into registered
 * textures and swaps them into the render types and layers of bodies in a hard
 * (or sand) form. Results are cached per texture, form and reveal step.</p>
 */
public final class StatueTextures {

	/** The number of reveal steps from statue back to the body's own texture. */
	public static final int REVEAL_STEPS = 10;

	/** Cache key: source texture, form and reveal step (0 unless the form is sand). */
	private record Key(ResourceLocation texture, MaterialForm form, int step) {
	}
	/**
	 * The render-type cache key; as in Key, step is 0 except for sand.
	 */
	private record TypeKey(RenderType type, MaterialForm form, int step) {
	}

	/**
	 * How far a sand morph has been revealed, in steps of {@link #REVEAL_STEPS};
	 * at {@link #REVEAL_STEPS} or more the morph is drawn as itself.
	 */
	public static int morphReveal = REVEAL_STEPS;
	/** A statue texture for every (texture, form, reveal step). */
	private static final Map<Key, ResourceLocation> MADE = new HashMap<>();
	/** The frame a statue texture last could not be built, for each key. */
	private static final Map<Key, Long> TRIED = new HashMap<>();

	/** The render type to draw in place of each (type, form, step). */
	private static final Map<TypeKey, RenderType> TYPES = new HashMap<>();

	/** The frame in which each entity's base render type was last swapped. */
	private static final Map<LivingEntity, Long> SWAPPED = EntityKeys.weakMap();

	/** Frames worth waiting after a failure, before the same texture is tried again. */
	private static final long RETRY_FRAMES = 40;

	/** The largest texture side that is turned into a statue. */
	private static final int MAX_SIZE = 1024;

	/** The path prefix of our own statue textures, which are never re-statued. */
	private static final String PREFIX = "statue/";

	/** Set once building a texture throws; statues are then off until {@link #clear()}. */
	private static boolean broken;

	private StatueTextures() {
	}

	// ── textures

	/**
	 * The form a body is drawn in, or null when it is drawn as itself. A sand morph is
	 * sand until fully revealed; otherwise only hard forms count.
	 */
	@Nullable
	public static MaterialForm formOf(@Nullable LivingEntity e) {
		if (e == null) {
			return null;
		}
		// Outside corpse rendering c is null, and the entity's live form is used.
		Corpse c = RenderState.mode == RenderState.Mode.CORPSE ? RenderState.corpse : null;
		if (SandKitClient.isMorph(e)) {
			// The morph check comes before the corpse lookup, so a morph is drawn as sand or as
			// itself, never in a corpse form.
			return morphReveal >= REVEAL_STEPS ? null : MaterialForm.SAND;
		}
		// A corpse being drawn supplies its own form only for its own entity.
		MaterialForm f = c != null && c.entity == e ? c.form() : MaterialForms.of(e);
		return MaterialForm.hard(f) ? f : null;
	}

	/** Whether the form is drawn as a statue. */
	static boolean statueForm(@Nullable MaterialForm form) {
		return MaterialForm.hard(form) || form == MaterialForm.SAND;
	}

	/**
	 * The statue texture for {@code texture} in {@code form}.
	 *
	 * @return the statue texture, or {@code texture} itself when there is none (yet)
	 */
	public static ResourceLocation of(@Nullable ResourceLocation texture, @Nullable MaterialForm form) {
		// Building needs GL calls, so off the render thread the source texture comes back
		// unchanged. After one build failure, every statue is off until clear.
		if (texture == null || !statueForm(form) || broken || !RenderSystem.isOnRenderThread()) {
			return texture;
		}
		// already a statue texture
		if ("visceral".equals(texture.getNamespace()) && texture.getPath().startsWith(PREFIX)) {
			return texture;
		}
		// Only sand puts its reveal step in the key, and a negative step counts as 0. Each sand
		// step therefore gets its own texture, while hard forms share one.
		Key key = new Key(texture, form, form == MaterialForm.SAND ? Math.max(0, morphReveal) : 0);
		ResourceLocation done = MADE.get(key);
		if (done != null) {
			return done;
		}
		// a recent failure is not retried until RETRY_FRAMES have passed
		Long tried = TRIED.get(key);
		// A failure at frame 100 is skipped through frame 139 and retried at 140. A frame counter
		// that has gone below the stamp retries at once.
		if (tried != null && RenderState.frame - tried < RETRY_FRAMES && RenderState.frame >= tried) {
			return texture;
		}
		try {
			done = build(texture, form, key.step());
		} catch (RuntimeException | LinkageError e) {
			broken = true;
			LogOnce.warn("making a statue texture (bodies of iron, diamond and stone are drawn as themselves)", e);
			return texture;
		}
		if (done == null) {
			TRIED.put(key, RenderState.frame);
			return texture;
		}
		// Success clears any failure stamp so TRIED does not keep stale entries.
		TRIED.remove(key);
		MADE.put(key, done);
		return done;
	}

	/** The texture to draw a body's {@code texture} with. */
	public static ResourceLocation forBody(@Nullable LivingEntity e, @Nullable ResourceLocation texture) {
		return of(texture, formOf(e));
	}

	/**
	 * The render type to draw a body of {@code form} with, in place of {@code type}.
	 *
	 * <p>Only entity render types are swapped; translucent ones stay translucent, the rest
	 * become cutout-no-cull on the statue texture.</p>
	 */
	public static RenderType swap(RenderType type, @Nullable MaterialForm form) {
		if (type == null || !statueForm(form) || broken) {
			return type;
		}
		TypeKey key = new TypeKey(type, form, form == MaterialForm.SAND ? Math.max(0, morphReveal) : 0);
		RenderType known = TYPES.get(key);
		if (known != null) {
			return known;
		}
		// Types are told apart by their string form. Non-entity types are cached as themselves, so
		// the string check runs once per key.
		String name = type.toString();
		if (!name.startsWith("RenderType[entity_")) {
			TYPES.put(key, type);
			return type;
		}
		ResourceLocation tex = MobTextures.textureOf(type);
		ResourceLocation statue = of(tex, form);
		// Nothing is cached when no statue exists yet, so a later call can try again once the
		// texture is built.
		if (statue == null || statue == tex) {
			return type;
		}
		// Any name containing "translucent" keeps blending; every other entity type, solid or
		// cutout, becomes cutout-no-cull on the statue texture.
		boolean clear = name.contains("translucent");
		RenderType made = clear ? RenderType.entityTranslucent(statue) : RenderType.entityCutoutNoCull(statue);
		TYPES.put(key, made);
		return made;
	}

	/**
	 * The render type for the body currently being drawn, swapped if it is a statue.
	 * A swap is recorded for this frame. Capture passes are left alone.
	 */
	public static RenderType baseDraw(RenderType type) {
		if (RenderState.mode == RenderState.Mode.CAPTURE) {
			return type;
		}
		// With no current entity, formOf returns null and the type is left as it is.
		LivingEntity e = PoseRestore.currentEntity();
		MaterialForm form = formOf(e);
		if (form == null) {
			return type;
		}
		RenderType out = swap(type, form);
		// The comparison is by reference, because swap returns the same instance when nothing
		// changed.
		if (out != type) {
			SWAPPED.put(e, RenderState.frame);
		}
		return out;
	}

	/** Whether the entity's base render type was swapped in the current frame. */
	static boolean swappedNow(LivingEntity e) {
		// A stamp from an earlier frame reads as false, so entries never need clearing between
		// frames.
		Long f = SWAPPED.isEmpty() ? null : SWAPPED.get(e);
		return f != null && f.longValue() == RenderState.frame;
	}

	/**
	 * The texture a render layer of the current body should use. Capture passes are
	 * left alone.
	 */
	public static ResourceLocation layer(ResourceLocation texture) {
		if (RenderState.mode == RenderState.Mode.CAPTURE) {
			return texture;
		}
		return of(texture, formOf(PoseRestore.currentEntity()));
	}

	/** Whether the body currently being drawn is a statue, outside capture passes. */
	public static boolean layerIsStatue() {
		return RenderState.mode != RenderState.Mode.CAPTURE
				&& formOf(PoseRestore.currentEntity()) != null;
	}

	/**
	 * Reads the texture back from the GPU, re-shades it and registers the result.
	 *
	 * @return the new texture's name, or null when the texture is missing, too large or
	 * has no look in this form
	 */
	@Nullable
	private static ResourceLocation build(ResourceLocation texture, MaterialForm form, int step) {
		Minecraft mc = Minecraft.getInstance();
		TextureManager tm = mc.getTextureManager();
		AbstractTexture t = tm.getTexture(texture);
		if (t == null) {
			return null;
		}
		int id = t.getId();
		// Binding first makes the level queries and downloadTexture below act on this texture.
		RenderSystem.bindTexture(id);
		// GL_TEXTURE_2D, level 0, GL_TEXTURE_WIDTH / GL_TEXTURE_HEIGHT
		int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
		int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
		// A zero size means the level is missing. MAX_SIZE keeps arrays to at most 1024*1024
		// texels, and a null result here is retried after RETRY_FRAMES.
		if (w <= 0 || h <= 0 || w > MAX_SIZE || h > MAX_SIZE) {
			return null;
		}
		int[] argb = new int[w * h];
		// try-with-resources closes the read-back image; the image made below is handed to
		// DynamicTexture instead.
		try (NativeImage image = new NativeImage(w, h, false)) {
			image.downloadTexture(0, false);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					argb[y * w + x] = abgrToArgb(image.getPixelRGBA(x, y));
				}
			}
		}

		int[] statue = StatueLook.statue(argb, w, h, form);
		if (statue == null) {
			return null;
		}
		// Step 0 is the plain statue, and step k blends k/10 of the way back: step 3 reveals with
		// share 0.3.
		if (step > 0) {
			statue = StatueLook.reveal(argb, statue, w, h, step / (double) REVEAL_STEPS);
		}
		NativeImage made = new NativeImage(w, h, false);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				made.setPixelRGBA(x, y, argbToAbgr(statue[y * w + x]));
			}
		}
		// statue/<skin>[_<step>]/<namespace>/<path>
		ResourceLocation name = Visceral.id(PREFIX + form.skin + (step > 0 ? "_" + step : "") + "/"
				+ pathOf(texture));
		// The built image is registered under the derived name, and clear later releases it
		// through the names kept in MADE.
		tm.register(name, new DynamicTexture(made));
		return name;
	}

	/** The texture's namespace and path, lower-cased, with characters outside [a-z0-9/._-] as '_'. */
	static String pathOf(ResourceLocation texture) {
		// Example: namespace "Mod", path "Textures/A B.png" gives "mod/textures/a_b.png".
		String raw = (texture.getNamespace() + "/" + texture.getPath()).toLowerCase(Locale.ROOT);
		StringBuilder out = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			out.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '/' || c == '.'
					|| c == '_' || c == '-' ? c : '_');
		}
		return out.toString();
	}

	/** NativeImage stores ABGR; swaps the red and blue channels. */
	static int abgrToArgb(int abgr) {
		// Alpha and green stay put while the low and high colour bytes trade places: 0x80112233
		// becomes 0x80332211.
		return (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
	}

	/** The inverse of {@link #abgrToArgb(int)}. */
	static int argbToAbgr(int argb) {
		// This is the same bit operation as abgrToArgb, since trading two bytes twice restores
		// them.
		return (argb & 0xff00ff00) | ((argb & 0xff) << 16) | ((argb >> 16) & 0xff);
	}

	/** Forgets every cached statue, releases the made textures and lifts {@link #broken}. */
	public static void clear() {
		TextureManager tm = Minecraft.getInstance().getTextureManager();
		// The names are copied before MADE is cleared so they can still be released. A failed
		// release is logged, and the rest are still released.
		List<ResourceLocation> made = new ArrayList<>(MADE.values());
		MADE.clear();
		TRIED.clear();
		TYPES.clear();
		SWAPPED.clear();
		broken = false;
		for (ResourceLocation r : made) {
			try {
				tm.release(r);
			} catch (RuntimeException e) {
				LogOnce.warn("letting go of a statue texture", e);
			}
		}
	}
}
