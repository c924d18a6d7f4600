/*
 * Converts chat components to JSON strings and network buffers, and player profiles to and from
 * NBT. The buffer methods get registries through Stacks.registryBuf, so they need a registry-aware
 * buffer or a running server. writeProfile and readProfile share one layout: a Name string, an Id
 * UUID, and a Properties compound mapping each key to a list of compounds holding Value and an
 * optional Signature.
 */
package dev.tomer.visceral.platform;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public final class Texts {
  private Texts() {}

  public static String toJson(Component text, HolderLookup.Provider registries) {
    return Component.Serializer.toJson(text, registries);
  }

  @Nullable
  public static Component fromJson(String json, HolderLookup.Provider registries) {
    // May return null, which this method passes on to the caller.
    return Component.Serializer.fromJson(json, registries);
  }

  /** uses the trusted codec rather than the validating one */
  public static void write(FriendlyByteBuf buf, Component text) {
    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(Stacks.registryBuf(buf), text);
  }

  public static Component read(FriendlyByteBuf buf) {
    return ComponentSerialization.TRUSTED_STREAM_CODEC.decode(Stacks.registryBuf(buf));
  }

  /**
   * A player's profile as NBT. Property values are kept, and their signatures when present.
   */
  public static CompoundTag writeProfile(GameProfile profile) {
    CompoundTag tag = new CompoundTag();
    // A null or empty name is left out, and readProfile then reads it back as the empty string
    // that getString returns for a missing key.
    if (profile.getName() != null && !profile.getName().isEmpty()) tag.putString("Name", profile.getName());
    if (profile.getId() != null) tag.putUUID("Id", profile.getId());
    if (!profile.getProperties().isEmpty()) {
      CompoundTag properties = new CompoundTag();
      for (String key : profile.getProperties().keySet()) {
        ListTag list = new ListTag();
        for (Property p : profile.getProperties().get(key)) {
          CompoundTag one = new CompoundTag();
          one.putString("Value", p.value());
          // The Signature is written only when present, and readProfile uses the three-argument
          // Property only when a Signature string is found.
          if (p.signature() != null) one.putString("Signature", p.signature());
          list.add(one);
        }
        properties.put(key, list);
      }
      tag.put("Properties", properties);
    }
    return tag;
  }

  /** {@code null} when the profile cannot be built from the tag */
  @Nullable
  public static GameProfile readProfile(CompoundTag tag) {
    String name = tag.getString("Name");
    // A missing Id is read as NIL_UUID rather than failing.
    UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : Util.NIL_UUID;
    // Any RuntimeException while building the profile becomes a null return instead of propagating
    // to the caller.
    try {
      GameProfile profile = new GameProfile(id, name);
      if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
        CompoundTag properties = tag.getCompound("Properties");
        for (String key : properties.getAllKeys()) {
          // Asks for a list of compound entries under each property key.
          ListTag list = properties.getList(key, Tag.TAG_COMPOUND);
          for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.getCompound(i);
            String value = one.getString("Value");
            // put adds to the properties multimap, so several values under one key are all kept,
            // in list order.
            profile.getProperties().put(key, one.contains("Signature", Tag.TAG_STRING)
                ? new Property(key, value, one.getString("Signature")) : new Property(key, value));
          }
        }
      }
      return profile;
    } catch (RuntimeException e) {
      return null;
    }
  }
}
