/*
 * Works out an entity's BodyPlan from fixed cases, model hit-box shapes (cached per type), its
 * size and material, and entity tags, and derives its gait from lost, lame and cut limbs. Tests
 * can replace a type's shapes through testShape, which also clears that type's cached plan.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.Ids;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;

/**
 * Answers what kind of body an entity carries.
 */
public final class BodyPlans {

    /** Entity types that fall back to a two-legged body. */
    public static final TagKey<EntityType<?>> TWO_LEGGED =
        TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "two_legged"));

    /** Entity types that have no body for injuries. */
    public static final TagKey<EntityType<?>> NO_BODY =
        TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "no_body"));

    /** A plan computed from a set of boxes, kept with the boxes it came from. */
    private record Shaped(List<HitShapes.Box> boxes, @Nullable BodyPlan plan) {
    }

    /** Plans read from model shapes, per entity type. */
    private static final Map<EntityType<?>, Shaped> SHAPED = new ConcurrentHashMap<>();

    /** Shapes set from tests, taking the place of the model's own. */
    private static final Map<EntityType<?>, List<HitShapes.Box>> TEST_SHAPES = new ConcurrentHashMap<>();

    private BodyPlans() {
    }

    public static BodyPlan forEntity(Entity entity) {
        if (entity instanceof Player) {
            return BodyPlan.BIPED;
        }
        if (entity instanceof Spider) {
            return BodyPlan.MANY_LEGGED;
        }
        EntityDimensions dims = entity.getType().getDimensions();
        // Counts as man-shaped when height is at least 2.2 times the width, for example width 0.6
        // and height 1.8 gives 1.8 >= 1.32, or when the resolved material has limbs.
        boolean manShaped = Dims.height(dims) >= Dims.width(dims) * 2.2f
            || Materials.resolve(entity).hasLimbs();
        BodyPlan shaped = shaped(entity.getType());
        if (shaped != null) {
            // A tall or limbed two-legged shape counts as a biped.
            return shaped == BodyPlan.TWO_LEGGED && manShaped ? BodyPlan.BIPED : shaped;
        }
        if (manShaped) {
            return BodyPlan.BIPED;
        }
        // The tag is only consulted when no shape plan exists and the body is not man-shaped.
        // Anything left over is treated as quadruped.
        if (entity.getType().is(TWO_LEGGED)) {
            return BodyPlan.TWO_LEGGED;
        }
        return BodyPlan.QUADRUPED;
    }

    public static boolean noBody(Entity entity) {
        return entity instanceof AmbientCreature
            || entity.getType().is(NO_BODY);
    }

    /**
     * The plan read from a type's model shapes, cached per type. null for vanilla types and when
     * there are no shapes.
     */
    @Nullable
    static BodyPlan shaped(EntityType<?> type) {
        // Test shapes take priority and skip the registry namespace check, so vanilla types can be
        // tested too.
        List<HitShapes.Box> boxes = TEST_SHAPES.get(type);
        if (boxes == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Unregistered types and types in the minecraft namespace never get a shape plan.
            if (id == null || "minecraft".equals(id.getNamespace())) {
                return null;
            }
            boxes = HitShapes.typeBoxes(type);
        }
        if (boxes == null) {
            return null;
        }
        Shaped s = SHAPED.get(type);
        // The cached plan is kept only while the box list is the very same instance. A new list
        // from HitShapes.typeBoxes makes ShapePlans recompute the plan.
        if (s == null || s.boxes() != boxes) {
            s = new Shaped(boxes, ShapePlans.fromShape(boxes));
            SHAPED.put(type, s);
        }
        return s.plan();
    }

    /** Whether a type is registered by neither vanilla nor this mod, or has test shapes. */
    public static boolean fromAnotherMod(EntityType<?> type) {
        if (TEST_SHAPES.containsKey(type)) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Types in this mod's own namespace are excluded, as well as vanilla ones.
        return id != null && !"minecraft".equals(id.getNamespace())
            && !"visceral".equals(id.getNamespace());
    }

    /** Sets the test shapes for a type; null removes them. Either way the cached plan is dropped. */
    public static void testShape(EntityType<?> type, @Nullable List<HitShapes.Box> boxes) {
        if (boxes == null) {
            TEST_SHAPES.remove(type);
        } else {
            TEST_SHAPES.put(type, boxes);
        }
        SHAPED.remove(type);
    }

    /**
     * The gait an entity walks with. A whole, unhurt body walks normally.
     */
    public static Gait gait(Entity entity) {
        // Lame legs are merged with lost limbs into one mask before the footing is worked out.
        int lost = Combat.lostLimbs(entity) | Combat.lameLegs(entity);
        int cuts = Combat.cutsPacked(entity);
        // When nothing is lost or lame and the cuts equal PACKED_WHOLE, NORMAL is returned without
        // classifying the body.
        if (lost == 0 && cuts == LimbCut.PACKED_WHOLE) {
            return Gait.NORMAL;
        }
        BodyPlan plan = forEntity(entity);
        return Gait.of(plan,
            Gait.footing(plan, lost, cuts), entity instanceof Player);
    }

    /**
     * Whether this body stands on {@code region}: legs always, arms only on a quadruped.
     */
    public static boolean standsOn(Entity entity, BodyRegion region) {
        // Front legs are stored as arm regions, so on a quadruped an arm also carries weight.
        return region.isLeg()
            || (region.isArm() && forEntity(entity) == BodyPlan.QUADRUPED);
    }
}
