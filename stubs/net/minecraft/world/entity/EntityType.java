/*
 * Stand-in for the host's net.minecraft.world.entity.EntityType: only the members the mod calls.
 */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Animal> COW = register("cow", Builder.<Animal>of(null, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LeashFenceKnotEntity> LEASH_KNOT = register("leash_knot", Builder.<LeashFenceKnotEntity>of(LeashFenceKnotEntity::new, MobCategory.MISC).sized(0.375F, 0.5F));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<AbstractHorse> DONKEY = register("donkey", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Zombie> DROWNED = register("drowned", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<AbstractIllager> EVOKER = register("evoker", Builder.<AbstractIllager>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Giant> GIANT = register("giant", Builder.<Giant>of(Giant::new, MobCategory.MONSTER).sized(3.6F, 12.0F));
    public static final EntityType<Animal> HOGLIN = register("hoglin", Builder.<Animal>of(null, MobCategory.CREATURE).sized(1.3964844F, 1.4F));
    public static final EntityType<Horse> HORSE = register("horse", Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Zombie> HUSK = register("husk", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractIllager> ILLUSIONER = register("illusioner", Builder.<AbstractIllager>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.<IronGolem>of(IronGolem::new, MobCategory.CREATURE).sized(1.4F, 2.7F));
    public static final EntityType<AbstractHorse> LLAMA = register("llama", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube", Builder.<MagmaCube>of(MagmaCube::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Marker> MARKER = register("marker", Builder.<Marker>of(Marker::new, MobCategory.MISC).sized(0F, 0F));
    public static final EntityType<AbstractHorse> MULE = register("mule", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Animal> PIG = register("pig", Builder.<Animal>of(null, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<AbstractPiglin> PIGLIN = register("piglin", Builder.<AbstractPiglin>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractPiglin> PIGLIN_BRUTE = register("piglin_brute", Builder.<AbstractPiglin>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractIllager> PILLAGER = register("pillager", Builder.<AbstractIllager>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<Animal> SHEEP = register("sheep", Builder.<Animal>of(null, MobCategory.CREATURE).sized(0.9F, 1.3F));
    /**
     * Builds a bare anonymous AbstractSkeleton rather than the game's own Skeleton class.
     */
    public static final EntityType<AbstractSkeleton> SKELETON = register("skeleton", Builder.<AbstractSkeleton>of((type, level) -> new AbstractSkeleton(type, level) {}, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<AbstractHorse> SKELETON_HORSE = register("skeleton_horse", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Slime> SLIME = register("slime", Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Spider> SPIDER = register("spider", Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<AbstractSkeleton> STRAY = register("stray", Builder.<AbstractSkeleton>of(null, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<AbstractHorse> TRADER_LLAMA = register("trader_llama", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(0.9F, 1.87F));
    /**
     * Builds a bare anonymous AbstractVillager rather than the game's own Villager class.
     */
    public static final EntityType<AbstractVillager> VILLAGER = register("villager", Builder.<AbstractVillager>of((type, level) -> new AbstractVillager(type, level) {}, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<AbstractIllager> VINDICATOR = register("vindicator", Builder.<AbstractIllager>of(null, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractVillager> WANDERING_TRADER = register("wandering_trader", Builder.<AbstractVillager>of(null, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<Witch> WITCH = register("witch", Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractSkeleton> WITHER_SKELETON = register("wither_skeleton", Builder.<AbstractSkeleton>of(null, MobCategory.MONSTER).sized(0.7F, 2.4F));
    public static final EntityType<Animal> WOLF = register("wolf", Builder.<Animal>of(null, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Zoglin> ZOGLIN = register("zoglin", Builder.<Zoglin>of(Zoglin::new, MobCategory.MONSTER).sized(1.3964844F, 1.4F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<AbstractHorse> ZOMBIE_HORSE = register("zombie_horse", Builder.<AbstractHorse>of(null, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Zombie> ZOMBIFIED_PIGLIN = register("zombified_piglin", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, serialize;
    private final int clientTrackingRange, updateInterval;
    @Nullable private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, boolean serialize, int clientTrackingRange, int updateInterval) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune; this.serialize = serialize;
        this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune, serialize = true;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
        /**
         * The id is ignored here; the game uses it to fetch the data-fixer type for saved
         * entities.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, clientTrackingRange, updateInterval);
        }
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) { return BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.tryParse(id)); }

    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        Entity entity = byString(tag.getString("id")).map(type -> (Entity) type.create(level)).orElse(null);
        if (entity == null) return null;
        entity.load(tag);
        entity = onLoad.apply(entity);
        if (entity != null && tag.contains("Passengers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Passengers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = loadEntityRecursive(list.getCompound(i), level, onLoad);
                if (passenger != null) passenger.startRiding(entity, true);
            }
        }
        return entity;
    }

    /**
     * A null factory yields null, so COW, PIG and the other types built with null never create an
     * entity; the game returns null only when the type's features are disabled.
     */
    @Nullable public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public boolean fireImmune() { return fireImmune; }
    public int clientTrackingRange() { return clientTrackingRange; }
    public int updateInterval() { return updateInterval; }
    @SuppressWarnings("unchecked")
    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return (Holder.Reference<EntityType<?>>) BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag); }
    public Class<? extends Entity> getBaseClass() { return Entity.class; }
    /**
     * Only PLAYER skips delta tracking here; the game also excludes others, LEASH_KNOT among them.
     */
    public boolean trackDeltas() { return this != PLAYER; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public String getDescriptionId() {
        if (descriptionId == null) { ResourceLocation key = getKey(this); descriptionId = key == null ? "entity.unregistered" : key.toLanguageKey("entity"); }
        return descriptionId;
    }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public String toShortString() { ResourceLocation key = getKey(this); return key == null ? getDescriptionId() : key.getPath(); }
    @Override public String toString() { return toShortString(); }
}
