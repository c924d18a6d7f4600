/*
 * Puts a material serum skin onto mobs that Epic Fight renders with its own mesh. init resolves
 * Epic Fight's classes by reflection and registers onPrepare on PrepareModelEvent. Each event
 * records in DRAWN the frame the entity was prepared in. For a mob with a material form, it also
 * adds one overlay proxy to the patch's decorations, and ADDED stops a second one being added. The
 * proxy answers Epic Fight's render queries through shown and statueOf, which gate on visibility,
 * capture mode, the DRAWN frame and a hard form.
 */
package dev.tomer.visceral.compat.epicfight;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.MaterialSkinLayer;
import dev.tomer.visceral.client.MobTextures;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.StatueTextures;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector4f;

/**
 * Draws the material serum skin on mobs that Epic Fight renders itself, as a decoration overlay on
 * Epic Fight's own mesh. Epic Fight is optional, so its surface is reached by reflection: a
 * listener on {@code PrepareModelEvent} at {@link EventPriority#LOWEST} records the frame each
 * entity was prepared in and adds a {@code DecorationOverlay} proxy to the entity's decorations.
 */
public final class EfMaterialSkin {
    private static final ResourceLocation ID = Visceral.id("material_skin");

    /** The frame each entity was last prepared in. Weak, so entries die with the entities. */
    private static final Map<LivingEntity, Long> DRAWN = EntityKeys.weakMap();

    /** Decorations already carrying the overlay, weak so a per-entity patch can still be collected. */
    private static final Map<Object, Boolean> ADDED = new WeakHashMap<>();

    /** Off until {@link #init} finds the surface; latches off again if it ever throws at runtime. */
    private static volatile boolean off = true;

    /** True once {@link #init} has run. */
    private static volatile boolean present;

    /**
     * These reflected handles are written only by init. They stay null if init fails before
     * reaching them.
     */
    private static Method getEntityPatch, getOriginal, getDecorations, addOverlay;
    private static Class<?> overlayType;

    private EfMaterialSkin() {}

    /**
     * Resolves the surface and registers the listener. A missing class or method turns the compat
     * off once, with a warning.
     */
    public static void init() {
        // present is set before anything can fail, so drawsItself still consults DRAWN after a
        // failed init.
        present = true;
        try {
            Class<?> event = Class.forName("yesman.epicfight.api.client.forgeevent.PrepareModelEvent");
            Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Class<?> livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            Class<?> decorations = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityDecorations");
            getEntityPatch = event.getMethod("getEntityPatch");
            getOriginal = entityPatch.getMethod("getOriginal");
            // The listener is registered before the overlay types are looked up. If a later lookup
            // fails, onPrepare still records frames in DRAWN, while off stays true and no overlay
            // is added.
            Platform.events().addRawListener(EventPriority.LOWEST, event, EfMaterialSkin::onPrepare);
            overlayType = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityDecorations$DecorationOverlay");
            getDecorations = livingPatch.getMethod("getEntityDecorations");
            addOverlay = decorations.getMethod("addDecorationOverlay", ResourceLocation.class, overlayType);
            off = false;
            Visceral.LOGGER.info("Visceral: material serum skins on Epic Fight's mobs drawn on its own meshes");
        } catch (Throwable error) {
            off = true;
            LogOnce.warn("material serum skins on Epic Fight's mobs (off: its bodies show no material skin)", error);
        }
    }

    /** True when Epic Fight prepared this entity's model in the current frame. */
    public static boolean drawsItself(LivingEntity entity) {
        // The isEmpty check skips the map lookup while Epic Fight has prepared nothing.
        return present && !DRAWN.isEmpty() && thisFrame(DRAWN.get(entity), RenderState.frame);
    }

    /** True when the recorded frame is the given frame. */
    static boolean thisFrame(@Nullable Long drawnFrame, long frame) {
        // drawnFrame is unboxed for the comparison, so frames match by number rather than by Long
        // identity. Null means the entity was never prepared.
        return drawnFrame != null && drawnFrame == frame;
    }

    /**
     * Records the frame the entity was prepared in and, for a mob with a material form, adds the
     * overlay to its decorations once.
     */
    private static void onPrepare(Object event) {
        try {
            Object patch = getEntityPatch.invoke(event);
            if (patch == null || !(getOriginal.invoke(patch) instanceof LivingEntity entity)) return;
            // The frame is recorded before the off check, so drawsItself stays accurate even after
            // the overlay part has latched off.
            DRAWN.put(entity, RenderState.frame);
            if (off || MaterialForms.of(entity) == null) return;
            Object decorations = getDecorations.invoke(patch);
            // ADDED keeps one overlay per decorations object. The proxy's shouldRemove drops the
            // key again once the entity is gone.
            if (decorations == null || ADDED.containsKey(decorations)) return;
            addOverlay.invoke(decorations, ID, overlay(entity, decorations));
            ADDED.put(decorations, Boolean.TRUE);
        } catch (Throwable error) {
            off = true;
            LogOnce.warn("material serum skins on Epic Fight's mobs (now off)", error);
        }
    }

    /**
     * The material form to draw, or null unless the mob is present, visible, drawn by Epic Fight
     * this frame, not mid-capture, and of a hard form.
     */
    @Nullable
    static MaterialForm shown(@Nullable LivingEntity living) {
        // No skin is given in CAPTURE mode, to entities Epic Fight did not prepare this frame, or
        // to forms that MaterialForm.hard rejects.
        if (living == null || off || living.isInvisible()
                || RenderState.mode == RenderState.Mode.CAPTURE || !drawsItself(living)) {
            return null;
        }
        MaterialForm form = MaterialForms.of(living);
        return MaterialForm.hard(form) ? form : null;
    }

    /**
     * The skin to draw: the statue version of the mob's own texture, or the plain material skin when
     * the mob has no known texture.
     */
    private static ResourceLocation statueOf(@Nullable LivingEntity living, MaterialForm form) {
        // If MobTextures knows no texture for the mob, the generic material skin for the form is
        // used instead of a statue texture.
        ResourceLocation own = living == null ? null : MobTextures.of(living);
        return own == null ? MaterialSkinLayer.skin(form) : StatueTextures.of(own, form);
    }

    /**
     * The {@code EntityDecorations$DecorationOverlay} implementation, as a proxy. It asks to be
     * removed once the entity is gone; unhandled methods return null.
     */
    private static Object overlay(LivingEntity entity, Object decorations) {
        // The entity and the decorations are both held weakly, so the registered overlay does not
        // keep them alive. A cleared entity reference counts as removed in shouldRemove.
        WeakReference<LivingEntity> ref = new WeakReference<>(entity);
        WeakReference<Object> owner = new WeakReference<>(decorations);
        // the last form that passed the gate, so getRenderType still has a skin when shown() is null
        MaterialForm[] last = {MaterialForm.STONE};
        // The one-element array lets the handler update last[0]. It starts at STONE so that
        // getRenderType has a form before shouldRender has ever passed.
        return Proxy.newProxyInstance(overlayType.getClassLoader(), new Class<?>[]{overlayType},
                (proxy, method, args) -> {
                    LivingEntity living = ref.get();
                    return switch (method.getName()) {
                        case "shouldRender" -> {
                            MaterialForm form = shown(living);
                            // Only a passing gate updates last, so a later call that finds shown
                            // null still renders the most recent real form.
                            if (form != null) last[0] = form;
                            yield form != null;
                        }
                        case "shouldRemove" -> {
                            // On removal the ADDED entry is cleared too, so the decorations object
                            // can take a fresh overlay if it is prepared again.
                            boolean gone = living == null || living.isRemoved();
                            if (gone) {
                                Object decor = owner.get();
                                if (decor != null) ADDED.remove(decor);
                            }
                            yield gone;
                        }
                        case "getRenderType" -> {
                            MaterialForm form = shown(living);
                            yield RenderType.entityTranslucent(statueOf(living, form != null ? form : last[0]));
                        }
                        // white, full alpha: no tint over the skin
                        case "color" -> new Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
                        // Object methods are answered by proxy identity.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "Visceral material skin";
                        default -> null;
                    };
                });
    }
}
