/*
 * Connects Visceral's rendering to EMF and ETF without a compile-time dependency on either. Each
 * public entry point first calls emf() or etf(). On the first call these look up every class,
 * method and field by name under a lock, then record either readiness or a permanent broken flag.
 * Later calls reuse the cached handles. Model queries go through root(), which returns an object
 * only for a real EMF model, so callers get -1, false, null or their fallback instead of an
 * exception. Animation holding keeps state: holdAnimation fills HELD, keepHeld stamps held roots
 * as they are drawn, and release drops them by depth. ETF textures are paired: the token from
 * mount must later be passed to unmount.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.TypeGuard;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Entity Model Features and Entity Texture Features, reached only through reflection.
 *
 * <p>Classes are looked up by name and used inside a try, so nothing here links against either mod.
 * Any error turns the affected feature off and is logged once.
 */
public final class EmfCompat {

    /**
     * Evaluated once during class initialisation, so a feature that reads as absent stays off for
     * the whole session.
     */
    public static final boolean EMF = loaded("entity_model_features");
    public static final boolean ETF = loaded("entity_texture_features");

    /**
     * Ready and broken are the two outcomes of a single lookup attempt; once broken is set, emf()
     * and etf() never try again.
     */
    private static boolean emfReady, emfBroken;
    private static boolean etfReady, etfBroken;
    /**
     * Kept apart from emfBroken so that a failure while animating stops only early animation, not
     * model reading.
     */
    private static boolean animateBroken;

    /**
     * Filled by emf() and read only after emf() has returned true.
     */
    private static Class<?> iemfModel, emfPart, vanillaPart, customPart;
    private static Method isEmfModel, rootOf, animate, hasAnimation;
    private static Field variant, hiddenIn, vanillaName, customId, textureOverride;

    /**
     * Filled by etf(); unmount() also treats a non-null unMount as the sign that lookup got that
     * far.
     */
    private static Class<?> etfEntity;
    private static Method forEntity, mount, unMount, state;
    /**
     * Looked up lazily from a root's runtime class rather than in emf(), so a root without the
     * method disables only the runnable call.
     */
    @Nullable private static Method oneTime;
    private static boolean oneTimeBroken;

    private EmfCompat() {}

    /**
     * Any exception or linkage failure while asking the mod list counts as not loaded, so it can
     * never break this class's initialisation.
     */
    private static boolean loaded(String id) {
        try {
            var mods = ModList.get();
            return mods != null && mods.isLoaded(id);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Only logs; each caller turns its feature off through its own flag.
     */
    private static void off(String what, Throwable e) {
        Visceral.LOGGER.warn("Visceral: Entity Model/Texture Features {} turned off after an error: {}",
                what, TypeGuard.oneLine(e));
    }

    /**
     * The early return covers three cases: already resolved (true), mod absent (false), and an
     * earlier failure (false). Synchronized so that concurrent first calls run the lookup one at a
     * time.
     */
    private static synchronized boolean emf() {
        if (emfReady || !EMF || emfBroken) return emfReady;
        try {
            iemfModel = Class.forName("traben.entity_model_features.models.IEMFModel");
            emfPart = Class.forName("traben.entity_model_features.models.parts.EMFModelPart");
            vanillaPart = Class.forName("traben.entity_model_features.models.parts.EMFModelPartVanilla");
            customPart = Class.forName("traben.entity_model_features.models.parts.EMFModelPartCustom");
            Class<?> root = Class.forName("traben.entity_model_features.models.parts.EMFModelPartRoot");
            Class<?> withState = Class.forName("traben.entity_model_features.models.parts.EMFModelPartWithState");

            isEmfModel = iemfModel.getMethod("emf$isEMFModel");
            rootOf = iemfModel.getMethod("emf$getEMFRootModel");
            animate = root.getMethod("animate");
            hasAnimation = root.getMethod("hasAnimation");
            variant = withState.getField("currentModelVariant");
            // getDeclaredField with setAccessible finds these members whatever their access, but
            // only on that exact class, not on its superclasses.
            hiddenIn = vanillaPart.getDeclaredField("hideInTheseStates");
            hiddenIn.setAccessible(true);
            vanillaName = vanillaPart.getDeclaredField("name");
            vanillaName.setAccessible(true);
            customId = customPart.getField("id");
            textureOverride = emfPart.getField("textureOverride");
            // Set last, so any missing member leaves emfReady false and the catch marks the whole
            // feature broken.
            emfReady = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            emfBroken = true;
            off("model reading", e);
        }
        return emfReady;
    }

    private static synchronized boolean etf() {
        if (etfReady || !ETF || etfBroken) return etfReady;
        try {
            etfEntity = Class.forName("traben.entity_texture_features.utils.ETFEntity");
            Class<?> renderState = Class.forName("traben.entity_texture_features.features.state.ETFEntityRenderState");
            Class<?> etfState = Class.forName("traben.entity_texture_features.features.state.ETFState");
            // forEntity takes an ETFEntity, which is why mount() checks etfEntity.isInstance
            // before calling it.
            forEntity = renderState.getMethod("forEntity", etfEntity);
            mount = etfState.getMethod("mount", renderState);
            unMount = etfState.getMethod("unMount");
            state = etfState.getMethod("state");
            etfReady = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            etfBroken = true;
            off("per-mob textures for bodies", e);
        }
        return etfReady;
    }

    /** The EMF root under the model, or null if it isn't EMF or it blew up. */
    @Nullable
    private static Object root(Object model) {
        // EMF is checked first so that, when the mod is absent, the synchronized emf() call is
        // skipped. The isInstance check keeps non-EMF models away from the reflective invoke.
        if (!EMF || !emf() || !iemfModel.isInstance(model)) return null;
        try {
            // A model can implement the interface and still report that it is not an EMF model.
            // Only an exact Boolean.TRUE counts, so null or any other result gives null.
            return Boolean.TRUE.equals(isEmfModel.invoke(model)) ? rootOf.invoke(model) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isEmfModel(Object model) {
        return root(model) != null;
    }

    /** The model variant EMF is on, or -1 if there is no EMF model here. */
    public static int variant(Object model) {
        Object root = root(model);
        if (root == null) return -1;
        try {
            // Any failure to read the field, such as a root that doesn't carry it, falls back to
            // -1, the same answer as for a non-EMF model.
            return variant.getInt(root);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    public static boolean animated(Object model) {
        Object root = root(model);
        if (root == null) return false;
        try {
            return Boolean.TRUE.equals(hasAnimation.invoke(root));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Calls the root's {@code oneTimeRunnable} (if it has one) and then animates the model early.
     */
    public static void animateAsDrawn(Object model) {
        Object root = root(model);
        if (root == null) return;
        // Once the runnable's lookup or call has failed, it is skipped for every later model, but
        // animation still runs.
        if (!oneTimeBroken) {
            try {
                // Resolved from the first root seen; later roots reuse that Method.
                if (oneTime == null) oneTime = root.getClass().getMethod("oneTimeRunnable");
                oneTime.invoke(root);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                oneTimeBroken = true; // still animate early below
            }
        }
        animateEarly(model);
    }

    /**
     * Runs EMF's animation on the model now if it has one. The first error turns this off for good.
     */
    public static void animateEarly(Object model) {
        // Checked before root() so that, once broken, this costs nothing per draw.
        if (animateBroken) return;
        Object root = root(model);
        if (root == null) return;
        try {
            if (Boolean.TRUE.equals(hasAnimation.invoke(root))) {
                animate.invoke(root);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            animateBroken = true;
            // invoke wraps EMF's own exceptions in InvocationTargetException, so the cause is
            // logged to show the real error rather than the wrapper.
            off("early animation", e instanceof InvocationTargetException ite
                    && ite.getCause() != null ? ite.getCause() : e);
        }
    }

    /** Roots whose animation we are holding still, with the depth they were held at. */
    private static final Map<Object, Integer> HELD = new IdentityHashMap<>();
    private static boolean holdBroken;
    /**
     * These three are resolved together on the first keepHeld call for a held root; lastAnimated
     * being null means none of them are resolved yet.
     */
    @Nullable private static Field lastAnimated;
    @Nullable private static Method managerOf;
    @Nullable private static Field renderCount;

    /**
     * Marks this model's EMF root as held at the given depth, so its animation is kept still.
     */
    public static void holdAnimation(Object model, int depth) {
        if (holdBroken) return;
        Object root = root(model);
        // Calling again for the same root replaces its depth, so the last hold wins.
        if (root != null) HELD.put(root, depth);
    }

    /**
     * Keeps a held root from animating by stamping its last-animated counter with EMF's current
     * entity render count.
     */
    public static void keepHeld(Object model) {
        // Fast exit so that nothing reflective happens per draw while nothing is held.
        if (HELD.isEmpty() || holdBroken) return;
        Object root = root(model);
        if (root == null || !HELD.containsKey(root)) return;
        try {
            if (lastAnimated == null) {
                // findField walks up the superclasses, so the counter is found even when it is
                // declared above the root's runtime class.
                lastAnimated = findField(root.getClass(), "lastMobCountAnimatedOn");
                Class<?> manager = Class.forName("traben.entity_model_features.EMFManager");
                managerOf = manager.getMethod("getInstance");
                renderCount = manager.getField("entityRenderCount");
            }
            // Copies the manager's current count into the root: a count of 1042 becomes the root's
            // lastMobCountAnimatedOn. getInstance is static, so it is invoked with null.
            lastAnimated.setLong(root, renderCount.getLong(managerOf.invoke(null)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            holdBroken = true;
            // Clearing on failure, together with holdBroken, makes later holdAnimation and
            // keepHeld calls return at once.
            HELD.clear();
            off("holding animations under a pose", e);
        }
    }

    /** Lets go of everything held at this depth or deeper. */
    public static void release(int depth) {
        // Example: with roots held at depths 0, 1 and 2, release(1) removes the entries at 1 and 2
        // and keeps the one at 0. Removing through values() drops the matching map entries.
        if (!HELD.isEmpty()) HELD.values().removeIf(d -> d >= depth);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Returns the first declaration found going upward, so a subclass field shadows a parent
        // field of the same name. The loop stops once the superclass is null and then throws.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * True when EMF has this part hidden in the model variant it is currently in. Answers false
     * rather than throw when anything can't be read.
     */
    public static boolean hiddenInVariant(Object part) {
        // Only vanilla parts carry hideInTheseStates, so custom parts are never reported as
        // hidden.
        if (!EMF || !emf() || !vanillaPart.isInstance(part)) return false;
        try {
            var hidden = (Set<?>) hiddenIn.get(part);
            // Reads the part's own currentModelVariant, not the root's. The int is boxed to an
            // Integer for contains, so only Integer elements can match.
            return hidden != null && !hidden.isEmpty() && hidden.contains(variant.getInt(part));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The part's name as EMF knows it. Null for anything that is not a vanilla or custom EMF part,
     * and for anything unreadable.
     */
    @Nullable
    public static String partName(Object part) {
        if (!EMF || !emf()) return null;
        try {
            // Vanilla parts give their name field and custom parts their id. A value that isn't a
            // String fails the cast inside the try and gives null.
            if (vanillaPart.isInstance(part)) return (String) vanillaName.get(part);
            if (customPart.isInstance(part)) return (String) customId.get(part);
            return null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** The texture override an EMF part carries, or the fallback when it has none. */
    public static ResourceLocation partTexture(Object part, ResourceLocation fallback) {
        if (!EMF || !emf() || !emfPart.isInstance(part)) return fallback;
        try {
            Object own = textureOverride.get(part);
            // A null override, or one that isn't a ResourceLocation, gives the fallback.
            return own instanceof ResourceLocation r ? r : fallback;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Registers a pause condition with EMF's animation API, looked up by name, so entities matching
     * the predicate are not animated. If the API is missing this is logged and skipped.
     */
    public static void registerPause(Predicate<Entity> paused) {
        // Does not go through emf(), so it works even when model reading is broken and is
        // attempted afresh on every call.
        if (!EMF) return;
        try {
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            Method register = api.getMethod("registerPauseCondition", Function.class);
            // Accepts any object, so non-Entity arguments and exceptions from the predicate both
            // answer false.
            Function<Object, Boolean> condition = e -> {
                try {
                    return e instanceof Entity entity && paused.test(entity);
                } catch (RuntimeException ignored) {
                    return false;
                }
            };
            register.invoke(null, condition);
            Visceral.LOGGER.info("Visceral: Entity Model Features integration enabled (bodies hold still, wounds follow its animations)");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            off("animation pause for bodies", e);
        }
    }

    /**
     * Mounts ETF's render state for this entity and returns it as a token for {@link #unmount}.
     * Null when ETF isn't there, the entity has no state of its own, or it is already mounted.
     */
    @Nullable
    public static Object mount(Entity entity) {
        if (!ETF || !etf() || !etfEntity.isInstance(entity)) return null;
        try {
            // Remembers the state mounted now. If forEntity returns that same object, the entity
            // is already mounted, and null is returned so that unmount does nothing.
            Object before = state.invoke(null);
            Object mine = forEntity.invoke(null, entity);
            if (mine == null || mine == before) return null;
            mount.invoke(null, mine);
            return mine;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure disables ETF for the session: etf() then returns false because etfBroken
            // is set.
            etfBroken = true;
            etfReady = false;
            off("per-mob textures for bodies", e);
            return null;
        }
    }

    /**
     * Only a non-null token triggers unMount. The token itself is not passed on, because unMount
     * takes no argument, and a null unMount means etf() never resolved it.
     */
    public static void unmount(@Nullable Object token) {
        if (token == null || unMount == null) return;
        try {
            unMount.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            etfBroken = true;
            etfReady = false;
            off("per-mob textures for bodies", e);
        }
    }
}
