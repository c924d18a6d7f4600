/*
 * Mixin accessor interface that, once applied to AgeableListModel, exposes its private
 * baby-scaling fields and its head and body part lists. Other code casts a model to this interface
 * to read how the model shrinks and offsets its head and body for a baby.
 */
package dev.tomer.visceral.render.classic;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableListModel.class)
public interface AgeableListModelAccessor {
    @Accessor("scaleHead")
    boolean visceral$scaleHead();

    @Accessor("babyYHeadOffset")
    float visceral$babyYHeadOffset();

    @Accessor("babyZHeadOffset")
    float visceral$babyZHeadOffset();

    @Accessor("babyHeadScale")
    float visceral$babyHeadScale();

    @Accessor("babyBodyScale")
    float visceral$babyBodyScale();

    @Accessor("bodyYOffset")
    float visceral$bodyYOffset();

    /**
     * Calls the model's own headParts method, so each call returns whatever that method builds at
     * that moment.
     */
    @Invoker("headParts")
    Iterable<ModelPart> visceral$headParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> visceral$bodyParts();
}
