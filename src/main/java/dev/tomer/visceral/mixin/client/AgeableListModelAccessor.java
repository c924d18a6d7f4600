/*
 * Mixin accessor interface: once applied to AgeableListModel, any instance can be cast to it to
 * read these fields and call these methods from outside the class.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The part lists and the baby settings of {@link AgeableListModel}, which the model
 * keeps to itself.
 */
@Mixin(AgeableListModel.class)
public interface AgeableListModelAccessor {

    @Accessor("scaleHead") boolean visceral$scaleHead();

    @Accessor("babyYHeadOffset") float visceral$babyYHeadOffset();

    @Accessor("babyZHeadOffset") float visceral$babyZHeadOffset();

    @Accessor("babyHeadScale") float visceral$babyHeadScale();

    @Accessor("babyBodyScale") float visceral$babyBodyScale();

    @Accessor("bodyYOffset") float visceral$bodyYOffset();

    /**
     * An invoker, not a field read: it calls the model's own headParts, so an override in a
     * subclass decides which parts come back.
     */
    @Invoker("headParts") Iterable<ModelPart> visceral$headParts();

    @Invoker("bodyParts") Iterable<ModelPart> visceral$bodyParts();
}
