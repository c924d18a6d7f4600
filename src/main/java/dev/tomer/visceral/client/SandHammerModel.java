/*
 * Replaces the sand hammer's baked item model with a wrapper whose overrides pick a variant by the
 * stack's size. Sizes are rounded to 0.05 steps; step 0 uses the plain model. Each other step gets
 * one cached Scaled model, which scales the pose after the original display transform, using
 * drawnScale for each display context.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.SandHammer;
import dev.tomer.visceral.platform.client.event.ModelEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.BakedModelWrapper;

/** Wraps the sand hammer's model so the drawn hammer grows with its size: the
    size is rounded to 0.05 steps, and each step gets a scaled variant applied
    after the display transform. Slots and item frames stay at normal size. */
final class SandHammerModel extends BakedModelWrapper<BakedModel> {
    static final float STEP = 0.05f;            // one size step
    static final float FIRST_PERSON = 0.5f;     // half the growth in first person

    /** One variant per size step in use. */
    private final Map<Integer, Scaled> sized = new ConcurrentHashMap<>();

    private final ItemOverrides overrides = new ItemOverrides() {
        @Override @Nullable
        public BakedModel resolve(BakedModel model, ItemStack stack,
                                  @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
            // For example, a size of 1.23 gives 0.23 / 0.05 = 4.6, which rounds to step 5. Sizes
            // below 1 give negative steps, which the clamp turns into 0.
            int step = Math.max(0, Math.round((float) (SandHammer.size(stack) - 1) / STEP));
            if (step == 0) return originalModel;    // normal size: the plain model
            // 1 + k × 0.05 recovers the rounded size, so step 5 draws at 1.25. Each Scaled is
            // built once per step and kept in sized.
            return sized.computeIfAbsent(step, k -> new Scaled(originalModel, 1 + k * STEP));
        }
    };

    SandHammerModel(BakedModel original) {
        super(original);
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }

    /** The wrapped model, drawn scaled. */
    static final class Scaled extends BakedModelWrapper<BakedModel> {
        final float scale;

        Scaled(BakedModel original, float scale) {
            super(original);
            this.scale = scale;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) {
            // The original transform runs first, so the scale acts inside its display pose.
            // Returning this keeps the Scaled wrapper as the model that is drawn.
            originalModel.applyTransform(context, poseStack, applyLeftHandTransform);
            float s = drawnScale(scale, context);
            if (s != 1f) poseStack.scale(s, s, s);
            return this;
        }
    }

    /** Half the growth in first person; none in a slot or an item frame. */
    static float drawnScale(float scale, ItemDisplayContext context) {
        return switch (context) {
            case GUI, FIXED -> 1f;
            // For example, a scale of 1.25 draws at 1 + 0.25 × 0.5 = 1.125 in either hand.
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> 1 + (scale - 1) * FIRST_PERSON;
            default -> scale;               // everywhere else: full size
        };
    }

    /** A missing model entry skips wrapping. */
    static void onBake(ModelEvent.ModifyBakingResult e) {
        // Only the inventory variant of sand_hammer is looked up and replaced in the baking
        // result.
        ModelResourceLocation key =
                new ModelResourceLocation(Visceral.id("sand_hammer"), "inventory");
        BakedModel m = e.getModels().get(key);
        if (m != null) e.getModels().put(key, new SandHammerModel(m));
    }
}
