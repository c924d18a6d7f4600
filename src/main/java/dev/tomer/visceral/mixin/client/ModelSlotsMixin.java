/*
 * Adds a per-instance array field to every Model, read and written as is through the
 * ModelSlots.Holder getter and setter. The field holds null until the setter is called.
 */
package dev.tomer.visceral.mixin.client;

import dev.tomer.visceral.client.skeleton.ModelSlots;

import net.minecraft.client.model.Model;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Model.class)
public abstract class ModelSlotsMixin implements ModelSlots.Holder {
    @Unique
    private Object[] visceral$slotArray;

    @Override
    public Object[] visceral$slots() { return visceral$slotArray; }

    @Override
    public void visceral$setSlots(Object[] slots) { visceral$slotArray = slots; }
}
