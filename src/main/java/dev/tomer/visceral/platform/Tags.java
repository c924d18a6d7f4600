/*
 * Builds tag keys for entity types, blocks and items under whatever namespace the platform
 * services report as the loader's common tag namespace. Each key is a static final created when
 * its nested holder class is first initialized, so Platform.services() has to be ready before any
 * of these keys is touched. Paths containing a slash, such as sandstone/blocks or tools/shear,
 * name tags in a subfolder of that namespace.
 */
package dev.tomer.visceral.platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Common tag keys, under the loader's shared tag namespace.
 */
public final class Tags {
  private Tags() {}

  /**
   * Every key below goes through this helper, so changing the namespace source moves all of them
   * together.
   */
  private static ResourceLocation common(String path) {
    return Ids.of(Platform.services().commonTagNamespace(), path);
  }

  public static final class EntityTypes {
    public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, common("bosses"));

    private EntityTypes() {}
  }

  public static final class Blocks {
    public static final TagKey<Block> GRAVEL = TagKey.create(Registries.BLOCK, common("gravels"));
    public static final TagKey<Block> SANDSTONE = TagKey.create(Registries.BLOCK, common("sandstone/blocks"));
    public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, common("ores"));
    public static final TagKey<Block> END_STONES = TagKey.create(Registries.BLOCK, common("end_stones"));

    private Blocks() {}
  }

  public static final class Items {
    public static final TagKey<Item> FEATHERS = TagKey.create(Registries.ITEM, common("feathers"));
    public static final TagKey<Item> BONES = TagKey.create(Registries.ITEM, common("bones"));
    public static final TagKey<Item> LEATHER = TagKey.create(Registries.ITEM, common("leathers"));
    public static final TagKey<Item> SHEARS = TagKey.create(Registries.ITEM, common("tools/shear"));

    private Items() {}
  }
}
