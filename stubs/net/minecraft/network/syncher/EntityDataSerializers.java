/*
 * Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers: the kinds of synced values the mod uses.
 */
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

public class EntityDataSerializers {
    /**
     * These only copy; Minecraft's serializers also write and read values on the network.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        @Override public CompoundTag copy(CompoundTag value) { return value.copy(); }
    };
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {
        @Override public Vector3f copy(Vector3f value) { return new Vector3f(value); }
    };
}
