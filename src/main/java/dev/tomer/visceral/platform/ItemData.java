/*
 * Wraps the stack's CUSTOM_DATA component: reads go through read, which exposes the component's
 * own tag, and every write goes through update, so the component is stored again rather than
 * edited in place.
 */
package dev.tomer.visceral.platform;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reading and writing the custom data a mod stores on a stack, through the
 *  {@link CustomData} component. Which keys to use and what they mean is up to the caller. */
public final class ItemData {

    private ItemData() {}

    /** The stack's custom data tag, or null if it has none. The tag is the component's own, so
     *  change it only through {@link #update}. */
    @Nullable
    public static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Null when the stack has no custom data at all, not merely when a key is absent.
        return data == null ? null : data.getUnsafe();
    }

    /** Whether the stack's custom data carries this key. */
    public static boolean has(ItemStack stack, String key) {
        CompoundTag tag = read(stack);
        return tag != null && tag.contains(key);
    }

    /** Hands the stack's custom data tag to {@code change} and stores the result. */
    public static void update(ItemStack stack, Consumer<CompoundTag> change) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, change);
    }

    /** Removes the key, touching the stack only if it carries it. */
    public static void remove(ItemStack stack, String key) {
        // Because of the has check, a stack without the key gets no update call at all.
        if (has(stack, key)) {
            update(stack, tag -> tag.remove(key));
        }
    }
}
