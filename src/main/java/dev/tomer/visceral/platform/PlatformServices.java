/*
 * Lists everything the common code needs from a mod loader as one interface, with one
 * implementation per loader, obtained through Platform.services(). Abstract methods are those
 * every loader must answer itself. Defaults give vanilla behaviour, a no-op, or an empty or null
 * answer, and callers must treat null or empty as the feature being absent. Some defaults build on
 * abstract methods, as stepBonus does on stepHeightAttribute and the short iconEffect does on the
 * full one.
 */
package dev.tomer.visceral.platform;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The loader-specific parts of the game API behind one neutral interface: events, registries,
 * networking, item, block and entity behaviour, attributes, config and reflection. Each loader
 * supplies its own implementation, found by {@link Platform#services()}.
 */
public interface PlatformServices {

    /**
     * The loader's name; the fakePlayer default uses it in its error message.
     */
    String loaderName();

    /**
     * Whether a mod with this id is loaded; Platform.isModLoaded forwards here.
     */
    boolean isModLoaded(String modId);

    /** The ids of the loaded mods; empty by default. */
    default Collection<String> modIds() {
        // List.of gives an immutable empty list, so callers must not add to it.
        return List.of();
    }

    /** The game's config directory. */
    Path configDir();

    /** Physical client (a game is running on this machine), vs a dedicated server. */
    boolean isPhysicalClient();

    /** Whether the current thread is the client's game thread. */
    boolean isClientThread();

    /** The running server, or null when no world is up. */
    @Nullable
    MinecraftServer currentServer();

    /** The mod's version as the loader read it off the mod's descriptor. */
    String modVersion();

    /**
     * Whether the loader regards the entity as a fake player.
     */
    boolean isFakePlayer(Entity entity);

    /** A stand-in player for the level; unsupported unless the loader provides one. */
    default ServerPlayer fakePlayer(ServerLevel level) {
        // Throws UnsupportedOperationException naming the loader unless an implementation
        // overrides it.
        throw new UnsupportedOperationException("Visceral: no stand-in player on " + loaderName());
    }

    // ---- events, registries and networking ----

    EventBridge events();

    /** A deferred registry for this namespace, completed by {@link RegistryBackend#register()}. */
    <T> RegistryBackend<T> registry(ResourceKey<? extends Registry<T>> registry, String namespace);

    /** A packet channel with this id and protocol version. */
    ChannelBackend channel(ResourceLocation id, String protocolVersion);

    /** Hands a cross-mod API event to the loader; nothing by default. */
    default void postApiEvent(Object event) {}

    /** Tells the loader which missing ids of this mod to ignore; nothing by default. */
    default void ignoreMissingIds(String modId, BiPredicate<String, String> removed) {}

    // ---- attribute holders; null where the loader has no such attribute ----

    @Nullable default Holder<Attribute> gravityAttribute() {
        // Defaults to vanilla's gravity attribute; an override may return null where a loader
        // lacks it.
        return Attributes.GRAVITY;
    }

    @Nullable default Holder<Attribute> blockReachAttribute() {
        // Defaults to vanilla's block interaction range attribute.
        return Attributes.BLOCK_INTERACTION_RANGE;
    }

    /** The loader's swim-speed attribute; none by default. */
    @Nullable default Holder<Attribute> swimSpeedAttribute() {
        // Null tells callers there is no swim-speed attribute to modify.
        return null;
    }

    /** Whether the mob carries an inventory of its own; no by default. */
    default boolean hasOwnInventory(Mob mob) {
        return false;
    }

    /** Whether the loader cancelled the projectile's impact; no by default. */
    default boolean projectileImpactCancelled(Projectile projectile, HitResult hit) {
        // False lets the impact proceed unless a loader reports a cancel.
        return false;
    }

    /** How deep the water stands over the entity. */
    default double waterHeight(Entity entity) {
        // Vanilla's height of water-tagged fluid over the entity, zero when it is out of water.
        return entity.getFluidHeight(FluidTags.WATER);
    }

    /** Whether the entity's eyes are in water. */
    default boolean eyesInWater(Entity entity) {
        // Vanilla check of the eye position against the water fluid tag.
        return entity.isEyeInFluid(FluidTags.WATER);
    }

    /** The most the entity can step up. */
    default float stepHeight(Entity entity) {
        return entity.maxUpStep();
    }

    /** Whether this is a production environment; yes by default. */
    default boolean isProduction() {
        return true;
    }

    /** A file inside another mod's jar, or null where the loader cannot reach it. */
    @Nullable
    default Path modResource(String modId, String path) {
        return null;
    }

    // ---- predicates the loaders may answer differently ----

    /** Whether {@code entity} may grief the world; by default the mob-griefing game rule. */
    default boolean mobGriefing(Level level, Entity entity) {
        // By default the entity is ignored and only the level's mob-griefing rule decides.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /** Whether {@code entity} may break {@code state} at {@code pos}. */
    default boolean mayEntityBreak(LivingEntity entity, BlockPos pos, BlockState state) {
        // Asks the block's canEntityDestroy, using the entity's own level.
        return state.getBlock().canEntityDestroy(state, entity.level(), pos, entity);
    }

    /** Runs the loader's hook at the end of a living entity's tick; nothing by default. */
    default void postLivingTick(LivingEntity entity) {}

    /** The namespace the loader's common tags live under. */
    String commonTagNamespace();

    // ---- reach and step ----

    /** The entity-interaction reach attribute, or null. */
    @Nullable
    Holder<Attribute> entityReachAttribute();

    /** The step-height attribute, or null where the loader has none. */
    @Nullable
    Holder<Attribute> stepHeightAttribute();

    /** Replaces the step-height modifier with this id by one adding {@code amount}; zero only
     * removes it. Does nothing where there is no step-height attribute. */
    default void stepBonus(LivingEntity entity, UUID id, String name, double amount) {
        // Without a step-height attribute, or when the entity has no instance of it, nothing
        // changes.
        Holder<Attribute> attribute = stepHeightAttribute();
        AttributeInstance step = attribute == null ? null : entity.getAttribute(attribute);
        if (step != null) {
            // Removing by id first keeps repeated calls from stacking: calling with 0.5 twice
            // leaves one +0.5 modifier, and a later call with 0 leaves none.
            AttributeMods.remove(step, id);
            if (amount != 0) {
                // The modifier is transient, so it is not saved with the entity and must be
                // applied again after a reload.
                step.addTransientModifier(AttributeMods.make(id, name, amount, AttributeMods.ADDITION));
            }
        }
    }

    /** The entity's eye height for the pose and dimensions, as the loader computes it. */
    float eyeHeight(Entity entity, Pose pose, EntityDimensions dims);

    // ---- item / block / AI behaviour ----

    /** Whether {@code stack} can block as a shield. */
    boolean canShieldBlock(ItemStack stack);

    /** Whether {@code stack} can carve a pumpkin as shears do. */
    boolean canShearsCarve(ItemStack stack);

    /** Tells the loader that a player's item broke. */
    void onPlayerDestroyItem(Player player, ItemStack stack, @Nullable InteractionHand hand);

    /** Tells the loader that {@code from} converted into {@code to}; nothing by default. */
    default void onLivingConvert(LivingEntity from, LivingEntity to) {}

    /** Empties every slot of the mob's inventory whose stack matches. */
    void clearInventorySlots(Mob mob, Predicate<ItemStack> match);

    /** A spawn egg for the type, with its two colours, properties and name. */
    Item spawnEgg(Supplier<? extends EntityType<? extends Mob>> type, int primaryColor, int secondaryColor,
            Item.Properties properties, Component name);

    /** Whether the player may break the block at the position. */
    boolean mayBreak(Level level, BlockPos pos, BlockState state, Player player);

    /** The entity a multipart piece belongs to, or null. */
    @Nullable
    Entity partParent(Entity entity);

    /**
     * Whether the entity is made of parts; parts gives the pieces, and partParent maps a piece
     * back to its owner.
     */
    boolean isMultipart(Entity entity);

    /** The pieces of a multipart entity; none by default. */
    default List<Entity> parts(Entity entity) {
        // An immutable empty list, so a loader without multipart support reports no pieces.
        return List.of();
    }

    /** An effect showing the icon, not cured by milk and without a tick hook. */
    default MobEffect iconEffect(MobEffectCategory category, int color, Supplier<ItemStack> icon) {
        // Shorthand for the full iconEffect, with milkCures false and no tick hook.
        return iconEffect(category, color, icon, false, null);
    }

    /** An effect showing the icon, with whether milk cures it and an optional tick hook. */
    MobEffect iconEffect(MobEffectCategory category, int color, Supplier<ItemStack> icon, boolean milkCures,
            @Nullable Consumer<LivingEntity> tick);

    /** A builder for a creative tab. */
    CreativeModeTab.Builder creativeTab();

    /** Sets how long the dropped item lasts, in ticks. */
    void setItemLifespan(ItemEntity item, int ticks);

    /** How long the dropped item lasts, in ticks; 6000 by default. */
    default int itemLifespan(ItemEntity item) {
        // 6000 ticks is five minutes at the game's 20 ticks per second, vanilla's despawn time for
        // dropped items.
        return 6000;
    }

    /** Backs {@code spec} with an in-memory config instead of a file. */
    void configInMemory(ForgeConfigSpec spec, @Nullable CommentedConfig config);

    /** The level a tooltip is built for, or null; null by default. */
    @Nullable
    default Level tooltipLevel(Item.TooltipContext context) {
        // Null means no level is known, so tooltip code must work without one.
        return null;
    }

    /** The key of an entity's persistent data compound. */
    default String persistentDataKey() {
        // Defaults to ForgeData, the compound key Forge uses for entity persistent data.
        return "ForgeData";
    }

    /** The declared ({@code min, max}) of a double-valued spec entry. */
    double[] configRange(ForgeConfigSpec.ValueSpec spec);

    // ---- reflection ----

    /** A game class by its Mojang name; by default loaded by that name. Throws on a miss. */
    default Class<?> findClass(String mojangName) throws ClassNotFoundException {
        // Class.forName with one argument uses this interface's class loader and initializes the
        // class; ClassNotFoundException passes to the caller.
        return Class.forName(mojangName);
    }

    /** A field by the name it carries in this environment. */
    Field findField(Class<?> owner, String obfuscatedName);

    /** A method by the name it carries in this environment. */
    Method findMethod(Class<?> owner, String obfuscatedName, Class<?>... parameterTypes);

}
