/*
 * Supplies the Forge implementations behind the platform-neutral PlatformServices calls: mod list
 * and environment queries, registry and channel factories, config wiring, item, entity and block
 * hooks, and event posting. Most methods delegate straight to a Forge or game API, firing the
 * matching Forge event where the shared code lets other mods have a say. Two pieces of static
 * state are shared. The first is the mod loading context, which start must set before context or
 * modBus are used. The second is the map of loaded config data, filled by loaded and read back by
 * configInMemory. Every caller of events gets the same EventBridge instance.
 */
package dev.tomer.visceral.forge;

import com.electronwill.nightconfig.core.CommentedConfig;

import dev.tomer.visceral.platform.ChannelBackend;
import dev.tomer.visceral.platform.EventBridge;
import dev.tomer.visceral.platform.PlatformServices;
import dev.tomer.visceral.platform.RegistryBackend;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Forge side of {@link PlatformServices}.
 */
public final class ForgePlatform implements PlatformServices {
    /**
     * Written by start from the mod constructor and volatile, so a later read on another thread
     * sees it; reads before that go through context(), which throws.
     */
    private static volatile FMLJavaModLoadingContext context;
    private static final ForgeEventBridge EVENTS = new ForgeEventBridge();

    static void start(FMLJavaModLoadingContext modContext) {
        context = modContext;
    }


    /**
     * Fails fast with IllegalStateException instead of returning null, so callers such as modBus
     * never receive a missing context.
     */
    public static FMLJavaModLoadingContext context() {
        if (context == null) {
            throw new IllegalStateException("Visceral: Forge's mod context is not there yet");
        }
        return context;
    }


    /** The mod (FML) event bus, for the entries and registration that
     *  belong there rather than on the game bus. */
    static IEventBus modBus() {
        // Throws through context() if start has not run yet.
        return context().getModEventBus();
    }


    @Override
    public String loaderName() {
        return "forge";
    }


    @Override
    public boolean isModLoaded(String modId) {
        ModList mods = ModList.get();
        // A null mod list is treated as "not loaded" rather than failing.
        return mods != null && mods.isLoaded(modId);
    }


    @Override
    public Collection<String> modIds() {
        ModList mods = ModList.get();
        // Same guard: no mod list gives an empty list; otherwise there is one id per loaded mod
        // info.
        return mods == null ? List.of() : mods.getMods().stream()
                .map(IModInfo::getModId).toList();
    }


    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }


    @Override
    public boolean isPhysicalClient() {
        // The physical side is read from the loading environment, and a null dist reads as not
        // client.
        return FMLEnvironment.dist != null && FMLEnvironment.dist.isClient();
    }


    @Override
    public boolean isClientThread() {
        // Unlike isPhysicalClient this asks for the logical side of the current thread, so the
        // integrated server thread on a client install returns false.
        return EffectiveSide.get().isClient();
    }


    @Nullable
    @Override
    public MinecraftServer currentServer() {
        return ServerLifecycleHooks.getCurrentServer();
    }


    @Override
    public String modVersion() {
        // Looks up this mod's own container by its id; if no container is found the version reads
        // "0".
        return ModList.get().getModContainerById("visceral")
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("0");
    }


    @Override
    public boolean isFakePlayer(Entity entity) {
        // Players made by fakePlayer are ForgeStandIn and always count as fake; other server
        // players are judged by class simple name, so a class named "ModFakePlayer" counts and a
        // plain ServerPlayer does not.
        if (entity instanceof ForgeStandIn) return true;
        return entity instanceof ServerPlayer && entity.getClass().getSimpleName().contains("FakePlayer");
    }


    @Override
    public EventBridge events() {
        return EVENTS;
    }


    @Override
    public <T> RegistryBackend<T> registry(ResourceKey<? extends Registry<T>> registry, String modId) {
        // A fresh ForgeRegistry, and with it a fresh deferred register, is made per call; its
        // register() must be called for the entries to reach the game.
        return new ForgeRegistry<>(registry, modId);
    }


    @Override
    public ChannelBackend channel(ResourceLocation name, String protocol) {
        return new ForgeChannel(name, protocol);
    }


    @Override
    public String commonTagNamespace() {
        return "forge";
    }


    @Override
    public Holder<Attribute> entityReachAttribute() {
        return Attributes.ENTITY_INTERACTION_RANGE;
    }


    @Override
    public Holder<Attribute> stepHeightAttribute() {
        return Attributes.STEP_HEIGHT;
    }


    @Override
    public float eyeHeight(Entity entity, Pose pose, EntityDimensions size) {
        return size.eyeHeight();
    }


    @Nullable
    @Override
    public Level tooltipLevel(Item.TooltipContext context) {
        return context.level();
    }


    /**
     * Config data per spec, stored by loaded when Forge loads a config file and used by
     * configInMemory when no explicit data is passed.
     */
    private static final Map<ForgeConfigSpec, CommentedConfig> OWN = new ConcurrentHashMap<>();


    static void loaded(ForgeConfigSpec spec, CommentedConfig config) {
        // A later load of the same spec replaces the earlier entry.
        OWN.put(spec, config);
    }


    @Override
    public void configInMemory(ForgeConfigSpec spec, @Nullable CommentedConfig memory) {
        // Explicit memory wins, and null falls back to the data recorded by loaded. For example,
        // configInMemory(COMMON_SPEC, null) after the common config has loaded rebinds the spec to
        // that data, while before any load it throws.
        CommentedConfig config = memory != null ? memory : OWN.get(spec);
        if (config == null) {
            throw new IllegalStateException("Visceral: no loaded config for a spec of its own");
        }
        spec.setConfig(config);
    }


    @Override
    public boolean canShieldBlock(net.minecraft.world.item.ItemStack stack) {
        return stack.canPerformAction(ToolActions.SHIELD_BLOCK);
    }


    @Override
    public boolean canShearsCarve(net.minecraft.world.item.ItemStack stack) {
        return stack.canPerformAction(ToolActions.SHEARS_CARVE);
    }


    @Override
    public void onPlayerDestroyItem(Player player, net.minecraft.world.item.ItemStack stack,
            @Nullable net.minecraft.world.InteractionHand hand) {
        ForgeEventFactory.onPlayerDestroyItem(player, stack, hand);
    }



    @Override
    public void clearInventorySlots(net.minecraft.world.entity.Mob mob, java.util.function.Predicate<net.minecraft.world.item.ItemStack> which) {
        // Only mobs exposing an item handler capability are touched, and only when that handler
        // allows direct slot writes; otherwise nothing happens.
        mob.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
            if (handler instanceof IItemHandlerModifiable items) {
                for (int i = 0; i < items.getSlots(); i++) {
                    // Each slot is tested once in order, and a matching stack is replaced with
                    // EMPTY, so the whole stack goes rather than being shrunk.
                    if (which.test(items.getStackInSlot(i))) {
                        items.setStackInSlot(i, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                }
            }
        });
    }


    @Override
    public net.minecraft.world.item.Item spawnEgg(Supplier<? extends EntityType<? extends Mob>> type,
            int background, int highlight, net.minecraft.world.item.Item.Properties properties,
            net.minecraft.network.chat.Component tooltip) {
        // The entity type is passed as a supplier, so it can be resolved after the item itself is
        // built.
        return new net.minecraftforge.common.ForgeSpawnEggItem(type, background, highlight, properties) {
            @Override
            public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
                    List<net.minecraft.network.chat.Component> lines,
                    net.minecraft.world.item.TooltipFlag flag) {
                // Adds only the given tooltip line; super is not called, so nothing the parent
                // class would add is shown.
                lines.add(tooltip);
            }
        };
    }


    @Override
    public net.minecraft.server.level.ServerPlayer fakePlayer(net.minecraft.server.level.ServerLevel level) {
        return ForgeStandIn.of(level);
    }


    @Override
    public void onLivingConvert(net.minecraft.world.entity.LivingEntity from, net.minecraft.world.entity.LivingEntity to) {
        ForgeEventFactory.onLivingConvert(from, to);
    }


    @Override
    public boolean mayBreak(Level level, BlockPos pos, BlockState state, Player player) {
        // Forge's post returns true when a listener cancels the event, so a cancelled BreakEvent
        // means the player may not break the block.
        return !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
    }


    @Nullable
    @Override
    public net.minecraft.world.entity.Entity partParent(net.minecraft.world.entity.Entity entity) {
        // Only Forge part entities have a parent here; any other entity yields null.
        return entity instanceof net.minecraftforge.entity.PartEntity<?> part ? part.getParent() : null;
    }


    @Override
    public boolean isMultipart(net.minecraft.world.entity.Entity entity) {
        return entity.isMultipartEntity();
    }


    @Override
    public List<net.minecraft.world.entity.Entity> parts(net.minecraft.world.entity.Entity entity) {
        // Non-multipart entities skip getParts entirely, and a null or empty array gives an
        // immutable empty list.
        Object[] parts = entity.isMultipartEntity() ? entity.getParts() : null;
        if (parts == null || parts.length == 0) return List.of();
        List<net.minecraft.world.entity.Entity> out = new ArrayList<>(parts.length);
        // Elements that are not an Entity are dropped, so the result can be shorter than the
        // array.
        for (Object p : parts) if (p instanceof net.minecraft.world.entity.Entity e) out.add(e);
        return out;
    }


    @Override
    public net.minecraft.world.effect.MobEffect iconEffect(
            net.minecraft.world.effect.MobEffectCategory category, int color,
            Supplier<net.minecraft.world.item.ItemStack> icon, boolean milkCures,
            @Nullable Consumer<net.minecraft.world.entity.LivingEntity> tick) {
        return new ForgeIconEffect(category, color, icon, milkCures, tick);
    }


    @Override
    public net.minecraft.world.item.CreativeModeTab.Builder creativeTab() {
        return net.minecraft.world.item.CreativeModeTab.builder();
    }


    @Override
    public void setItemLifespan(net.minecraft.world.entity.item.ItemEntity item, int ticks) {
        // A dropped item despawns once its age reaches this lifespan, so ticks sets how long it
        // stays in the world.
        item.lifespan = ticks;
    }


    @Override
    public int itemLifespan(net.minecraft.world.entity.item.ItemEntity item) {
        return item.lifespan;
    }


    @Override
    public double[] configRange(ForgeConfigSpec.ValueSpec spec) {
        ForgeConfigSpec.Range<?> range = spec.getRange();
        // Expects a spec with a range whose bounds are numbers, and both bounds are widened to
        // double; an int range of 1 to 64 gives {1.0, 64.0}. Other bound types fail the cast.
        return new double[]{((Number) range.getMin()).doubleValue(),
                ((Number) range.getMax()).doubleValue()};
    }


    @Override
    public java.lang.reflect.Field findField(Class<?> owner, String srgName) {
        return ObfuscationReflectionHelper.findField(owner, srgName);
    }


    @Override
    public java.lang.reflect.Method findMethod(Class<?> owner, String srgName, Class<?>... parameterTypes) {
        return ObfuscationReflectionHelper.findMethod(owner, srgName, parameterTypes);
    }


    @Override
    public void postApiEvent(Object event) {
        // The argument must be a Forge Event or the cast fails; the cancel flag that post returns
        // is not passed back.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post((net.minecraftforge.eventbus.api.Event) event);
    }


    @Override
    public boolean mobGriefing(Level level, net.minecraft.world.entity.Entity entity) {
        return net.minecraftforge.event.ForgeEventFactory.getMobGriefingEvent(level, entity);
    }


    @Override
    public boolean mayEntityBreak(net.minecraft.world.entity.LivingEntity entity, BlockPos pos, BlockState state) {
        return net.minecraftforge.event.ForgeEventFactory.onEntityDestroyBlock(entity, pos, state);
    }


    @Override
    public void postLivingTick(net.minecraft.world.entity.LivingEntity entity) {
        // Posts Forge's per-tick living event by hand, so its listeners run for this entity.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS
                .post(new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(entity));
    }


    @Nullable
    @Override
    public Path modResource(String modId, String path) {
        net.minecraftforge.forgespi.language.IModFileInfo info =
                net.minecraftforge.fml.ModList.get() == null ? null
                        : net.minecraftforge.fml.ModList.get().getModFileById(modId);
        // The path is split on "/" into segments, so "data/visceral/a.json" becomes data,
        // visceral, a.json. The result is null when there is no mod list or no mod file for modId.
        return info == null ? null : info.getFile().findResource(path.split("/"));
    }


    @Override
    public void ignoreMissingIds(String modId, BiPredicate<String, String> removed) {
        // Adds a listener on the game event bus each time it is called, so repeated calls add
        // repeated listeners.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener((net.minecraftforge.registries.MissingMappingsEvent event) -> {
			// For each of the three registries, the predicate receives the registry label given
			// here and the path of one missing id.
			ignore(event, net.minecraft.core.registries.Registries.ITEM, "item", modId, removed);
			ignore(event, net.minecraft.core.registries.Registries.MOB_EFFECT, "mob_effect", modId, removed);
			ignore(event, net.minecraft.core.registries.Registries.SOUND_EVENT, "sound_event", modId, removed);
		});
    }


    private static <T> void ignore(net.minecraftforge.registries.MissingMappingsEvent event,
            ResourceKey<? extends net.minecraft.core.Registry<T>> key, String registry, String modId,
            BiPredicate<String, String> removed) {
        for (var mapping : event.getMappings(key, modId)) {
            // Only ids under modId are offered. If removed.test("item", "old_blade") returns true,
            // that missing item's mapping is marked ignored.
            if (removed.test(registry, mapping.getKey().getPath())) mapping.ignore();
        }
    }

    @Override
    public Holder<Attribute> swimSpeedAttribute() {
        // Returns null when Forge's swim speed attribute has no holder.
        return ForgeMod.SWIM_SPEED.getHolder().orElse(null);
    }


    @Override
    public boolean isProduction() {
        return FMLEnvironment.production;
    }


    /**
     * True when the mob has an item handler other than its plain equipment
     * wrappers and that handler holds at least one non-empty stack.
     */
    @Override
    public boolean hasOwnInventory(net.minecraft.world.entity.Mob mob) {
        net.minecraftforge.items.IItemHandler items =
                mob.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null);
        // With no handler, or with one of these two wrapper kinds, it returns false before any
        // slot is read.
        if (items == null || items instanceof net.minecraftforge.items.wrapper.EntityEquipmentInvWrapper
                || items instanceof net.minecraftforge.items.wrapper.CombinedInvWrapper) {
            return false;
        }
        for (int i = 0; i < items.getSlots(); i++) {
            // Stops at the first non-empty slot.
            if (!items.getStackInSlot(i).isEmpty()) return true;
        }
        return false;
    }


    @Override
    public boolean projectileImpactCancelled(net.minecraft.world.entity.projectile.Projectile projectile,
            net.minecraft.world.phys.HitResult hit) {
        return net.minecraftforge.event.ForgeEventFactory.onProjectileImpact(projectile, hit);
    }


    @Override
    public double waterHeight(net.minecraft.world.entity.Entity entity) {
        return entity.getFluidTypeHeight(ForgeMod.WATER_TYPE.get());
    }


    @Override
    public boolean eyesInWater(net.minecraft.world.entity.Entity entity) {
        return entity.isEyeInFluidType(ForgeMod.WATER_TYPE.get());
    }
}
