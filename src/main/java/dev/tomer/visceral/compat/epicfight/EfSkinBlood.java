/*
 * Puts skin blood on the mobs Epic Fight renders, hooked into its prepare-model event. init looks
 * up the classes and methods and registers onPrepare. On each prepare, onPrepare records the frame
 * and blood picture for the mob and adds a proxy overlay once per decorations object when
 * decorations exist. It draws on the posed vanilla model only when that overlay has not asked to
 * render within ASK_FRAMES frames. The proxy reads the same DRAWN, PICTURE and off state and
 * writes ASKED, so the two paths hand over to each other from frame to frame. Any failure sets off
 * and stops both paths.
 */
package dev.tomer.visceral.compat.epicfight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.blood.SplatMath;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.client.blood.BloodDebug;
import dev.tomer.visceral.client.blood.SkinBloodClient;
import dev.tomer.visceral.client.blood.SkinBloodLayer;
import dev.tomer.visceral.client.blood.SkinBloodTypes;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.event.EventPriority;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/// Blood on the mobs Epic Fight draws.
///
/// Where Epic Fight has entity decorations, the blood is added to them as an
/// overlay that Epic Fight draws on its own mesh. Otherwise, or while that
/// overlay has not asked to render lately, the blood is drawn on the mob's
/// model posed as Epic Fight last posed it.
///
/// Everything here reaches Epic Fight through reflection.
public final class EfSkinBlood {
    /**
     * This is the key the overlay is added under in each mob's decorations.
     */
    private static final ResourceLocation ID = Visceral.id("skin_blood");

    /// The frame each mob was last prepared by Epic Fight.
    private static final Map<LivingEntity, Long> DRAWN = EntityKeys.weakMap();
    /// The blood picture each mob had when last prepared.
    private static final Map<LivingEntity, ResourceLocation> PICTURE = EntityKeys.weakMap();
    /// Decorations already carrying our overlay.
    private static final Map<Object, Boolean> ADDED = new WeakHashMap<>();
    /// The frame the overlay last asked whether to render for each mob.
    private static final Map<LivingEntity, Long> ASKED = EntityKeys.weakMap();
    /// Frames after its last ask during which the overlay still counts as drawing.
    static final long ASK_FRAMES = 3;
    /// Epic Fight has entity decorations to add the overlay to.
    private static volatile boolean decorated;
    /// Setup or a draw failed - every pass stands down.
    private static volatile boolean off = true;

    /**
     * These handles are filled in by init. onPrepare uses them only after off has been cleared,
     * and uses getDecorations, addOverlay and overlayType only when decorated is true.
     */
    private static Method getEntityPatch;
    private static Method getOriginal;
    private static Method getDecorations;
    private static Method addOverlay;
    private static Class<?> overlayType;

    private EfSkinBlood() {
    }

    /**
     * The required lookups come first, and if any of them fails, off stays true and no listener is
     * registered. The lookup of the decorations is optional.
     */
    public static void init() {
        try {
            Class<?> event = Class.forName("yesman.epicfight.api.client.forgeevent.PrepareModelEvent");
            Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Class<?> livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            getEntityPatch = event.getMethod("getEntityPatch");
            getOriginal = entityPatch.getMethod("getOriginal");

            try {
                Class<?> decorations = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityDecorations");
                overlayType = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityDecorations$DecorationOverlay");
                getDecorations = livingPatch.getMethod("getEntityDecorations");
                addOverlay = decorations.getMethod("addDecorationOverlay", ResourceLocation.class, overlayType);
                decorated = true;
            } catch (ReflectiveOperationException | LinkageError noDecorations) {
                // Without decorations the mod still records frames, and onPrepare draws every
                // picture on the posed model.
                decorated = false;
                LogOnce.warn("Epic Fight's decorations (blood drawn on the posed model instead)", noDecorations);
            }
            // off is cleared before registering so an event raised at once is handled; if
            // registering throws, the catch below sets it again.
            off = false;
            Platform.events().addRawListener(EventPriority.LOWEST, event, EfSkinBlood::onPrepare);
            Visceral.LOGGER.info("Visceral: blood on Epic Fight's mobs drawn on its own meshes");
        } catch (Throwable t) {
            off = true;
            LogOnce.warn("blood on Epic Fight's mobs (off: no blood shows on the mobs it draws)", t);
        }
    }

    /// Whether Epic Fight prepared this mob's model this frame.
    public static boolean drawsItself(LivingEntity entity) {
        // This returns at once while nothing is recorded, such as before any prepare or after a
        // failure has cleared the map.
        if (DRAWN.isEmpty()) return false;
        Long frame = DRAWN.get(entity);
        // Only the exact current frame counts: a mob prepared last frame but not this one counts
        // as not drawn by Epic Fight.
        return frame != null && frame == RenderState.frame;
    }

    private static void onPrepare(Object event) {
        if (off) return;
        try {
            Object patch = getEntityPatch.invoke(event);
            if (patch == null) return;
            Object original = getOriginal.invoke(patch);
            if (!(original instanceof LivingEntity entity)) return;
            // The frame is recorded before the picture check, so drawsItself holds for every
            // prepared mob, even one with no blood.
            DRAWN.put(entity, RenderState.frame);

            ResourceLocation picture = picture(entity);
            if (picture == null) {
                // Dropping the old picture makes the overlay's shouldRender return false for a mob
                // whose blood no longer shows.
                PICTURE.remove(entity);
                return;
            }
            PICTURE.put(entity, picture);

            if (decorated) {
                Object decorations = getDecorations.invoke(patch);
                // ADDED makes this happen once per decorations object; the overlay removes its own
                // entry when it asks to be removed, so a later prepare can add a new one.
                if (decorations != null && !ADDED.containsKey(decorations)) {
                    addOverlay.invoke(decorations, ID, overlay(entity, decorations));
                    ADDED.put(decorations, Boolean.TRUE);
                }
            }
            // Until the overlay asks, including the first frames after it is added, the blood is
            // drawn here on the vanilla model instead.
            if (!overlayDrawn(entity)) drawPosed(entity, picture);
        } catch (Throwable t) {
            // Clearing DRAWN makes drawsItself false for every mob, and with off set the overlay's
            // shouldRender also returns false.
            off = true;
            DRAWN.clear();
            LogOnce.warn("blood on Epic Fight's mobs (now off)", t);
        }
    }

    @Nullable
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ResourceLocation picture(LivingEntity entity) {
        // Null means no blood this frame: no coat, no level, an invisible mob, weapon blood
        // hidden, capture mode, or too far away.
        SplatMath.Coat coat = SkinBloodClient.coat(entity);
        Minecraft mc = Minecraft.getInstance();
        if (coat == null || mc.level == null) return null;
        if (entity.isInvisible()) return null;
        if (!WeaponBloodLook.shown()) return null;
        if (RenderState.mode == RenderState.Mode.CAPTURE) return null;
        double d = entity.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition());
        // 2304 is 48 squared, so a mob more than 48 blocks from the camera gets no picture.
        if (d > 2304.0) return null;

        EntityRenderer<?> base = mc.getEntityRenderDispatcher().getRenderer(entity);
        // Only a living renderer gives the model and texture the picture is built from.
        if (!(base instanceof LivingEntityRenderer living)) return null;
        EntityModel model = living.getModel();
        if (model == null) return null;
        return SkinBloodLayer.picture(entity, model,
                living.getTextureLocation(entity), coat,
                mc.level.getGameTime(), null, 0, false,
                "Epic Fight's overlay");
    }

    /// Whether the overlay asked to render within the last [#ASK_FRAMES]
    /// frames, so Epic Fight draws the blood itself.
    static boolean overlayDrawn(LivingEntity entity) {
        Long asked = ASKED.get(entity);
        // Because decorated is required, this is always false without decorations, and then
        // onPrepare draws on the posed model every time.
        return decorated && asked != null && overlayAskedLately(asked, RenderState.frame);
    }

    static boolean overlayAskedLately(long asked, long now) {
        // Asked at frame 10, frames 10 to 13 count and frame 14 does not; a frame before the ask
        // never counts.
        return now >= asked && now - asked <= ASK_FRAMES;
    }

    /// Draws the picture over the mob's model with each part posed as Epic
    /// Fight last posed it.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void drawPosed(LivingEntity entity, ResourceLocation picture) {
        Minecraft mc = Minecraft.getInstance();
        Matrix4f space = EfPoseAdapter.modelSpace(entity);
        // Nothing is drawn without a model space from EfPoseAdapter or when posedNow says the mob
        // was not posed this frame.
        if (space == null || !EfPoseAdapter.posedNow(entity)) return;
        // The local player's own model gets no blood in first person.
        if (entity == mc.player && mc.options.getCameraType().isFirstPerson()) return;

        EntityRenderer<?> base = mc.getEntityRenderDispatcher().getRenderer(entity);
        if (!(base instanceof LivingEntityRenderer living)) return;
        EntityModel model = living.getModel();
        if (model == null) return;

        PoseStack mine = new PoseStack();
        mine.last().pose().set(space);
        Matrix3f linear = new Matrix3f(space);
        // For example, a uniform scale of 2 has a determinant of 8; the inverse transpose halves
        // the normals and cbrt(8) = 2 restores them. A determinant at or below 1e-12 skips the
        // correction.
        float det = Math.abs(linear.determinant());
        // normal matrix with the space's uniform scale divided back out
        mine.last().normal().set(linear.invert().transpose())
                .scale(det > 1.0e-12f ? (float) Math.cbrt(det) : 1.0f);

        ModelInfo info = ModelInfo.of(model);
        // The part state saved here is restored in finally, so Epic Fight's pose written onto the
        // parts does not stay on the model, even if drawing throws.
        Object saved = info.saveState();
        try {
            for (Object part : info.all) {
                Matrix4f local = EfPoseAdapter.lastLocal(entity, part);
                // Parts with no recorded local pose keep the state the model already had.
                if (local != null) info.writeLocal(part, local);
            }
            int light = mc.getEntityRenderDispatcher().getPackedLightCoords(entity, RenderState.partialTick);
            VertexConsumer vc = mc.renderBuffers().bufferSource()
                    .getBuffer(SkinBloodTypes.over(picture));
            // White at full alpha, so the picture's own colours show unchanged.
            Draw.model(model, mine, vc, light, OverlayTexture.NO_OVERLAY,
                    1.0f, 1.0f, 1.0f, 1.0f);
            if (BloodDebug.on()) BloodDebug.note(entity, "skin",
                    "drawn on the model as Epic Fight posed it");
        } finally {
            info.restoreState(saved);
        }
    }

    /// The decoration overlay, as a dynamic proxy of Epic Fight's overlay
    /// interface. It asks to be removed once the mob is gone or has no blood.
    private static Object overlay(LivingEntity entity, Object decorations) {
        // Weak references keep the proxy, which the decorations hold, from keeping the mob or the
        // decorations in memory.
        WeakReference<LivingEntity> ref = new WeakReference<>(entity);
        WeakReference<Object> owner = new WeakReference<>(decorations);
        // A one-slot array lets the handler keep the last picture it rendered between calls.
        ResourceLocation[] last = {null};
        return Proxy.newProxyInstance(overlayType.getClassLoader(),
                new Class[]{overlayType}, (proxy, method, args) -> {
            // e is null once the mob has been collected.
            LivingEntity e = ref.get();
            return switch (method.getName()) {
                case "shouldRemove" -> {
                    // The mob counts as gone once it is collected, removed, or without a coat;
                    // clearing its ADDED entry lets a later prepare add a new overlay to the same
                    // decorations.
                    boolean gone = e == null || e.isRemoved()
                            || SkinBloodClient.coat(e) == null;
                    if (gone) {
                        Object d = owner.get();
                        if (d != null) ADDED.remove(d);
                    }
                    yield gone;
                }
                case "shouldRender" -> {
                    // The ask is recorded before any check, so overlayDrawn sees the overlay as
                    // active, and onPrepare stops drawing on the posed model, even on frames it
                    // declines to render.
                    if (e != null) ASKED.put(e, RenderState.frame);
                    // It renders only while not off, when Epic Fight prepared this mob this frame
                    // and a picture is stored.
                    ResourceLocation p = e != null && !off && drawsItself(e)
                            ? PICTURE.get(e) : null;
                    if (p != null) {
                        last[0] = p;
                        if (BloodDebug.on()) BloodDebug.note(e, "skin",
                                "Epic Fight draws its blood overlay on its mesh");
                    }
                    yield p != null;
                }
                // falls back to the last picture shown, then to a clear one
                case "getRenderType" -> {
                    ResourceLocation p = e == null ? null : PICTURE.get(e);
                    yield SkinBloodTypes.over(p != null ? p
                            : last[0] != null ? last[0] : SkinBloodTypes.clearPicture());
                }
                case "color" -> new Vector4f(1, 1, 1, 1);
                // The identity methods answer by the proxy's own identity, since it has no other
                // state to compare.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> "Visceral skin blood";
                default -> null;
            };
        });
    }
}
