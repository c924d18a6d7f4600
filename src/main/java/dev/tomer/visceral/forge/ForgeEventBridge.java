/*
 * Routes loader-neutral event listeners onto the Forge event buses and carries each listener's
 * changes back to the Forge event. The static block fills a shared map from each neutral event
 * class to a binding that names the Forge event class, the bus to use, a converter in and an
 * optional writer out. When addListener finds a binding, it subscribes a Forge listener that
 * builds a fresh neutral event on each firing, seeds its cancel and result state, runs the
 * listener, then writes cancellation, result and any mutable fields back. Classes with no binding
 * are kept on a local bus instead. The raw-listener methods skip the map and hand over the Forge
 * event object itself.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.platform.EventBridge;
import dev.tomer.visceral.platform.LogicalSide;
import dev.tomer.visceral.platform.SimpleEventBus;
import dev.tomer.visceral.platform.event.AddReloadListenerEvent;
import dev.tomer.visceral.platform.event.BuildCreativeModeTabContentsEvent;
import dev.tomer.visceral.platform.event.OnDatapackSyncEvent;
import dev.tomer.visceral.platform.event.PlayLevelSoundEvent;
import dev.tomer.visceral.platform.event.RegisterCommandsEvent;
import dev.tomer.visceral.platform.event.TagsUpdatedEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityAttributeCreationEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.EntityLeaveLevelEvent;
import dev.tomer.visceral.platform.event.entity.EntityMobGriefingEvent;
import dev.tomer.visceral.platform.event.entity.EntityMountEvent;
import dev.tomer.visceral.platform.event.entity.EntityTravelToDimensionEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.entity.item.ItemTossEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingConversionEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDestroyBlockEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEntityUseItemEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingExperienceDropEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingUseTotemEvent;
import dev.tomer.visceral.platform.event.entity.living.MobEffectEvent;
import dev.tomer.visceral.platform.event.entity.living.MobSpawnEvent;
import dev.tomer.visceral.platform.event.entity.living.ShieldBlockEvent;
import dev.tomer.visceral.platform.event.entity.player.AnvilRepairEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerFlyableFallEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerSleepInBedEvent;
import dev.tomer.visceral.platform.event.level.BlockEvent;
import dev.tomer.visceral.platform.event.level.ChunkWatchEvent;
import dev.tomer.visceral.platform.event.level.ExplosionEvent;
import dev.tomer.visceral.platform.event.level.LevelEvent;
import dev.tomer.visceral.platform.event.server.ServerAboutToStartEvent;
import dev.tomer.visceral.platform.event.server.ServerStartedEvent;
import dev.tomer.visceral.platform.event.server.ServerStartingEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Bridges the Forge event bus to Visceral's loader-neutral events: each platform event class is
 * bound to its Forge counterpart, converted when the Forge event fires, and its cancellation,
 * result and mutable fields are written back onto the Forge event after the listener runs.
 */
public final class ForgeEventBridge implements EventBridge {

    // Platform event class to its Forge binding.
    private static final Map<Class<?>, Binding<?, ?>> BINDINGS = new ConcurrentHashMap<>();

    /**
     * Holds listeners for event classes that have no Forge binding.
     */
    private static final SimpleEventBus LOCAL = new SimpleEventBus();

    /**
     * Returns the bus that addListener uses for event classes with no binding; nothing in this
     * class posts to it, so those listeners fire only when some other code posts to this bus.
     */
    public static SimpleEventBus local() {
        return LOCAL;
    }

    /**
     * Package-private, so instances are created only inside this package; an instance carries no
     * state of its own, since the bindings and the local bus are static.
     */
    ForgeEventBridge() {
    }

    /**
     * forge is the class the Forge listener subscribes to; modBus picks the mod bus over the main
     * event bus; in builds a new neutral event from each Forge event as it fires.
     */
    private record Binding<F extends Event, V extends dev.tomer.visceral.platform.event.Event>(
            Class<F> forge, boolean modBus, Function<F, V> in,
            /** Writes the handler's mutations back into the Forge event (null if read-only). */
            @Nullable BiConsumer<V, F> out) {
    }

    /**
     * Binds to the main Forge bus. Map.put replaces any earlier binding for the same neutral
     * class, so the last call wins, but only for listeners added afterward: a listener already
     * subscribed keeps the binding its lambda captured.
     */
    public static <F extends Event, V extends dev.tomer.visceral.platform.event.Event> void bind(
            Class<V> visceral, Class<F> forge, Function<F, V> in, @Nullable BiConsumer<V, F> out) {
        BINDINGS.put(visceral, new Binding<>(forge, false, in, out));
    }

    /**
     * Same as bind but targets the mod bus; the static block uses it for creative-tab contents and
     * entity attribute creation.
     */
    public static <F extends Event, V extends dev.tomer.visceral.platform.event.Event> void bindMod(
            Class<V> visceral, Class<F> forge, Function<F, V> in, @Nullable BiConsumer<V, F> out) {
        BINDINGS.put(visceral, new Binding<>(forge, true, in, out));
    }

    /**
     * The unchecked cast relies on bind and bindMod storing each binding under the neutral class
     * that matches its V parameter, which their generic signatures enforce.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends dev.tomer.visceral.platform.event.Event> void addListener(
            dev.tomer.visceral.platform.event.EventPriority priority, boolean receiveCanceled,
            Class<T> type, Consumer<T> listener) {
        Binding<Event, T> b = (Binding<Event, T>) BINDINGS.get(type);
        // No binding: the listener goes to the local bus with the same priority and
        // receiveCanceled flag, and never sees a Forge event.
        if (b == null) {
            LOCAL.addListener(priority, receiveCanceled, type, listener);
            return;
        }
        // A binding made with bindMod subscribes on the bus returned by ForgePlatform.modBus();
        // every other binding uses the main Forge event bus.
        var bus = b.modBus() ? ForgePlatform.modBus() : MinecraftForge.EVENT_BUS;
        // Forge filters by b.forge() and applies receiveCanceled itself, so a canceled event
        // reaches this lambda only when that flag is true. A new neutral event is built on every
        // firing, so nothing a listener sets carries over to the next firing.
        bus.addListener(priority(priority), receiveCanceled, b.forge(), f -> {
            // The converter copies the current Forge values, including ones already changed by
            // earlier Forge listeners, into the neutral event.
            T v = b.in().apply(f);
            // Seed the loader's cancel state and result before dispatch.
            v.loaderState(f.isCancelable(), f.isCanceled(),
                    dev.tomer.visceral.platform.event.Event.Result.valueOf(f.getResult().name()));
            // The listener runs on the neutral copy only; the Forge event stays unchanged until
            // the write-back steps below.
            listener.accept(v);
            // Fold the listener's changes back onto the Forge event.
            if (f.isCancelable() && v.isCanceled() != f.isCanceled()) {
                f.setCanceled(v.isCanceled());
            }
            // The two Result enums are different types, so they are compared and converted by
            // constant name. For example, Forge DEFAULT and listener DENY give different names, so
            // setResult(DENY) runs. Both enums must share constant names, or valueOf throws
            // IllegalArgumentException.
            if (f.hasResult() && !v.getResult().name().equals(f.getResult().name())) {
                f.setResult(Event.Result.valueOf(v.getResult().name()));
            }
            // The field writer runs last, after cancellation and result are settled. It is null
            // for bindings that only read from the Forge event.
            if (b.out() != null) {
                b.out().accept(v, f);
            }
        });
    }

    @Override
    public boolean isEventClass(Class<?> type) {
        // True for Forge's Event class itself and any subclass of it, whether or not a binding
        // exists for it.
        return Event.class.isAssignableFrom(type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addRawListener(dev.tomer.visceral.platform.event.EventPriority priority, Class<?> eventClass, Consumer<Object> listener) {
        // Always subscribes on the main Forge bus with receiveCanceled false, bypassing the
        // binding map; the listener gets the raw Forge event, with no conversion or write-back.
        MinecraftForge.EVENT_BUS.addListener(priority(priority), false, (Class<Event>) eventClass, listener::accept);
    }

    /**
     * Casts to the Forge Event, so a non-Forge object throws ClassCastException, and a
     * non-cancelable Forge event throws from setCanceled.
     */
    @Override
    public void cancelRaw(Object event) {
        ((Event) event).setCanceled(true);
    }

    static net.minecraftforge.eventbus.api.EventPriority priority(
            dev.tomer.visceral.platform.event.EventPriority p) {
        // Maps by constant name, so every neutral priority must have a Forge constant of the same
        // name or valueOf throws.
        return net.minecraftforge.eventbus.api.EventPriority.valueOf(p.name());
    }

    public static dev.tomer.visceral.platform.event.TickEvent.Phase phase(net.minecraftforge.event.TickEvent.Phase p) {
        // Only START maps to START; any other Forge phase becomes END.
        return p == net.minecraftforge.event.TickEvent.Phase.START
                ? dev.tomer.visceral.platform.event.TickEvent.Phase.START
                : dev.tomer.visceral.platform.event.TickEvent.Phase.END;
    }

    static LogicalSide side(net.minecraftforge.fml.LogicalSide s) {
        // Any side for which isServer() is false is mapped to CLIENT.
        return s.isServer() ? LogicalSide.SERVER : LogicalSide.CLIENT;
    }

    static Event.Result result(dev.tomer.visceral.platform.event.Event.Result r) {
        // Converts a neutral result to Forge's by constant name; used when writing useBlock and
        // useItem back.
        return Event.Result.valueOf(r.name());
    }

    static dev.tomer.visceral.platform.event.Event.Result result(Event.Result r) {
        // The reverse of the overload above; it seeds useBlock and useItem from the Forge event.
        return dev.tomer.visceral.platform.event.Event.Result.valueOf(r.name());
    }

    /**
     * Seeds the impact result from the Forge event by name, so the listener starts from the
     * current value and the writer can send its choice back.
     */
    private static dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent impact(
            net.minecraftforge.event.entity.ProjectileImpactEvent f) {
        var v = new dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent(f.getProjectile(), f.getRayTraceResult());
        v.setImpactResult(dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent.ImpactResult.valueOf(f.getImpactResult().name()));
        return v;
    }

    private static dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent changeTarget(
            net.minecraftforge.event.entity.living.LivingChangeTargetEvent f) {
        // Only BEHAVIOR_TARGET maps through as itself; every other Forge target type becomes
        // MOB_TARGET.
        var type = f.getTargetType() == net.minecraftforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET
                ? dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET
                : dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET;
        var v = new dev.tomer.visceral.platform.event.entity.living.LivingChangeTargetEvent(f.getEntity(), f.getOriginalTarget(), type);
        // Seeds the new target from Forge's current new target, which earlier Forge listeners may
        // already have changed from the original target.
        v.setNewTarget(f.getNewTarget());
        return v;
    }

    /**
     * An empty Forge position Optional becomes null. The new speed is seeded separately from the
     * current Forge value, so the listener sees changes made earlier.
     */
    private static dev.tomer.visceral.platform.event.entity.player.PlayerEvent.BreakSpeed breakSpeed(
            net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed f) {
        var v = new dev.tomer.visceral.platform.event.entity.player.PlayerEvent.BreakSpeed(
                f.getEntity(), f.getState(), f.getOriginalSpeed(), f.getPosition().orElse(null));
        v.setNewSpeed(f.getNewSpeed());
        return v;
    }

    /**
     * Copies the cancellation result into an already built neutral event and returns that same
     * instance with its subclass type, so the subclass converters can keep setting fields on it.
     */
    private static <V extends dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent> V interact(
            net.minecraftforge.event.entity.player.PlayerInteractEvent f, V v) {
        v.setCancellationResult(f.getCancellationResult());
        return v;
    }

    /**
     * Seeds useBlock and useItem through the Forge-to-neutral result overload; the binding's
     * writer converts them back with the other overload.
     */
    private static dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent.RightClickBlock rightClickBlock(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock f) {
        var v = interact(f, new dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent.RightClickBlock(
                f.getEntity(), f.getHand(), f.getPos(), f.getHitVec()));
        v.setUseBlock(result(f.getUseBlock()));
        v.setUseItem(result(f.getUseItem()));
        return v;
    }

    /**
     * Mirrors rightClickBlock for left clicks, with the block face in place of the hand and hit
     * vector.
     */
    private static dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent.LeftClickBlock leftClickBlock(
            net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock f) {
        var v = interact(f, new dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent.LeftClickBlock(
                f.getEntity(), f.getPos(), f.getFace()));
        v.setUseBlock(result(f.getUseBlock()));
        v.setUseItem(result(f.getUseItem()));
        return v;
    }

    static {
        // Runs once, when the class is first initialized. Tick bindings pass f::haveTime as a
        // method reference, so the Forge event is asked only when a listener calls it; a null
        // writer means only cancellation and result are copied back.
        bind(TickEvent.ServerTickEvent.class, net.minecraftforge.event.TickEvent.ServerTickEvent.class,
                f -> new TickEvent.ServerTickEvent(phase(f.phase), f::haveTime, f.getServer()), null);
        bind(TickEvent.PlayerTickEvent.class, net.minecraftforge.event.TickEvent.PlayerTickEvent.class,
                f -> new TickEvent.PlayerTickEvent(phase(f.phase), f.player), null);
        bind(TickEvent.LevelTickEvent.class, net.minecraftforge.event.TickEvent.LevelTickEvent.class,
                f -> new TickEvent.LevelTickEvent(side(f.side), phase(f.phase), f.level, f::haveTime), null);
        // Passes the dispatcher, command selection and build context straight through; anything
        // registered on the dispatcher acts on the Forge object without a writer.
        bind(RegisterCommandsEvent.class, net.minecraftforge.event.RegisterCommandsEvent.class,
                f -> new RegisterCommandsEvent(f.getDispatcher(), f.getCommandSelection(), f.getBuildContext()), null);
        // Both flags come from the update cause. CLIENT_PACKET_RECEIVED with
        // shouldUpdateStaticData true gives (true, false); with it false gives (true, true); any
        // other cause gives (false, false).
        bind(TagsUpdatedEvent.class, net.minecraftforge.event.TagsUpdatedEvent.class,
                f -> new TagsUpdatedEvent(f.getRegistryAccess(),
                        f.getUpdateCause() == net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED,
                        f.getUpdateCause() == net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED
                                && !f.shouldUpdateStaticData()), null);
        bind(OnDatapackSyncEvent.class, net.minecraftforge.event.OnDatapackSyncEvent.class,
                f -> new OnDatapackSyncEvent(f.getPlayerList(), f.getPlayer()), null);
        // f::addListener lets the neutral event register reload listeners directly on the Forge
        // event, so no write-back is needed.
        bind(AddReloadListenerEvent.class, net.minecraftforge.event.AddReloadListenerEvent.class,
                f -> new AddReloadListenerEvent(f::addListener), null);

        // Bound on the mod bus. The cast relies on the Forge event implementing
        // CreativeModeTab.Output; its accept method is handed over so entries go directly onto the
        // Forge event.
        bindMod(BuildCreativeModeTabContentsEvent.class, net.minecraftforge.event.BuildCreativeModeTabContentsEvent.class,
                f -> new BuildCreativeModeTabContentsEvent(f.getTabKey(), ((CreativeModeTab.Output) f)::accept), null);
        bind(EntityJoinLevelEvent.class, net.minecraftforge.event.entity.EntityJoinLevelEvent.class,
                f -> new EntityJoinLevelEvent(f.getEntity(), f.getLevel(), f.loadedFromDisk()), null);
        bind(EntityMountEvent.class, net.minecraftforge.event.entity.EntityMountEvent.class,
                f -> new EntityMountEvent(f.getEntityMounting(), f.getEntityBeingMounted(), f.getLevel(), f.isMounting()), null);
        bind(EntityTravelToDimensionEvent.class, net.minecraftforge.event.entity.EntityTravelToDimensionEvent.class,
                f -> new EntityTravelToDimensionEvent(f.getEntity(), f.getDimension()), null);
        // The writer converts the listener's impact result back to Forge's enum by name, so both
        // enums must share constant names.
        bind(ProjectileImpactEvent.class, net.minecraftforge.event.entity.ProjectileImpactEvent.class,
                f -> impact(f), (v, f) -> f.setImpactResult(
                        net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.valueOf(v.getImpactResult().name())));

        // Living entity events.
        bindMod(EntityAttributeCreationEvent.class, net.minecraftforge.event.entity.EntityAttributeCreationEvent.class,
                f -> new EntityAttributeCreationEvent(f::put), null);
        // Read-only: only cancellation and result return to Forge.
        bind(LivingEvent.LivingTickEvent.class, net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent.class,
                f -> new LivingEvent.LivingTickEvent(f.getEntity()), null);
        bind(LivingAttackEvent.class, net.minecraftforge.event.entity.living.LivingAttackEvent.class,
                f -> new LivingAttackEvent(f.getEntity(), f.getSource(), f.getAmount()), null);
        // The writer copies the amount back. For example, Forge amount 6.0 and listener amount 3.0
        // end with f.setAmount(3.0).
        bind(LivingHurtEvent.class, net.minecraftforge.event.entity.living.LivingHurtEvent.class,
                f -> new LivingHurtEvent(f.getEntity(), f.getSource(), f.getAmount()), (v, f) -> f.setAmount(v.getAmount()));
        // Same shape as the hurt binding; the amount the listener leaves is written onto the Forge
        // event.
        bind(LivingDamageEvent.class, net.minecraftforge.event.entity.living.LivingDamageEvent.class,
                f -> new LivingDamageEvent(f.getEntity(), f.getSource(), f.getAmount()), (v, f) -> f.setAmount(v.getAmount()));
        bind(LivingDeathEvent.class, net.minecraftforge.event.entity.living.LivingDeathEvent.class,
                f -> new LivingDeathEvent(f.getEntity(), f.getSource()), null);
        // The fourth argument is always the literal 0, not a value read from the Forge event. No
        // writer is given, so only cancellation and result are copied back.
        bind(LivingDropsEvent.class, net.minecraftforge.event.entity.living.LivingDropsEvent.class,
                f -> new LivingDropsEvent(f.getEntity(), f.getSource(), f.getDrops(), 0, f.isRecentlyHit()), null);
        // The writer copies both distance and damage multiplier back, even when the listener
        // changed only one of them.
        bind(LivingFallEvent.class, net.minecraftforge.event.entity.living.LivingFallEvent.class,
                f -> new LivingFallEvent(f.getEntity(), f.getDistance(), f.getDamageMultiplier()), (v, f) -> {
                    f.setDistance(v.getDistance());
                    f.setDamageMultiplier(v.getDamageMultiplier());
                });
        // Passes the current strength and ratios along with the originals, but the writer copies
        // back only the current three.
        bind(LivingKnockBackEvent.class, net.minecraftforge.event.entity.living.LivingKnockBackEvent.class,
                f -> new LivingKnockBackEvent(f.getEntity(), f.getStrength(), f.getRatioX(), f.getRatioZ(),
                        f.getOriginalStrength(), f.getOriginalRatioX(), f.getOriginalRatioZ()), (v, f) -> {
                    f.setStrength(v.getStrength());
                    f.setRatioX(v.getRatioX());
                    f.setRatioZ(v.getRatioZ());
                });
        // The writer copies whatever new target the listener leaves, including the unchanged
        // seeded value.
        bind(LivingChangeTargetEvent.class, net.minecraftforge.event.entity.living.LivingChangeTargetEvent.class,
                ForgeEventBridge::changeTarget, (v, f) -> f.setNewTarget(v.getNewTarget()));
        bind(LivingConversionEvent.Post.class, net.minecraftforge.event.entity.living.LivingConversionEvent.Post.class,
                f -> new LivingConversionEvent.Post(f.getEntity(), f.getOutcome()), null);
        // Read-only: spawn type and level are passed in, and nothing but cancellation and result
        // is written back.
        bind(MobSpawnEvent.FinalizeSpawn.class, net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn.class,
                f -> new MobSpawnEvent.FinalizeSpawn(f.getEntity(), f.getLevel(), f.getSpawnType()), null);
        // Only the original experience is passed and no writer is given.
        bind(LivingExperienceDropEvent.class, net.minecraftforge.event.entity.living.LivingExperienceDropEvent.class,
                f -> new LivingExperienceDropEvent(f.getEntity(), f.getAttackingPlayer(), f.getOriginalExperience()), null);

        // Player events.
        bind(PlayerEvent.Clone.class, net.minecraftforge.event.entity.player.PlayerEvent.Clone.class,
                f -> new PlayerEvent.Clone(f.getEntity(), f.getOriginal(), f.isWasDeath()), null);
        // The player login, logout, respawn, dimension-change and tracking bindings below are all
        // read-only.
        bind(PlayerEvent.PlayerLoggedInEvent.class, net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent.class,
                f -> new PlayerEvent.PlayerLoggedInEvent(f.getEntity()), null);
        bind(PlayerEvent.PlayerLoggedOutEvent.class, net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.class,
                f -> new PlayerEvent.PlayerLoggedOutEvent(f.getEntity()), null);
        bind(PlayerEvent.PlayerRespawnEvent.class, net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent.class,
                f -> new PlayerEvent.PlayerRespawnEvent(f.getEntity(), f.isEndConquered()), null);
        bind(PlayerEvent.PlayerChangedDimensionEvent.class, net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent.class,
                f -> new PlayerEvent.PlayerChangedDimensionEvent(f.getEntity(), f.getFrom(), f.getTo()), null);
        bind(PlayerEvent.StartTracking.class, net.minecraftforge.event.entity.player.PlayerEvent.StartTracking.class,
                f -> new PlayerEvent.StartTracking(f.getEntity(), f.getTarget()), null);
        // The writer copies the listener's new speed onto the Forge event.
        bind(PlayerEvent.BreakSpeed.class, net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed.class,
                ForgeEventBridge::breakSpeed, (v, f) -> f.setNewSpeed(v.getNewSpeed()));
        bind(AttackEntityEvent.class, net.minecraftforge.event.entity.player.AttackEntityEvent.class,
                f -> new AttackEntityEvent(f.getEntity(), f.getTarget()), null);
        // Of the anvil values, only the break chance is written back; the inputs and output are
        // passed in.
        bind(AnvilRepairEvent.class, net.minecraftforge.event.entity.player.AnvilRepairEvent.class,
                f -> new AnvilRepairEvent(f.getEntity(), f.getLeft(), f.getRight(), f.getOutput(), f.getBreakChance()),
                (v, f) -> f.setBreakChance(v.getBreakChance()));

        // Each player-interact binding carries the cancellation result both ways: interact seeds
        // it, and the writer copies it back.
        bind(PlayerInteractEvent.class, net.minecraftforge.event.entity.player.PlayerInteractEvent.class,
                f -> interact(f, new PlayerInteractEvent(f.getEntity(), f.getHand(), f.getPos(), f.getFace())),
                (v, f) -> f.setCancellationResult(v.getCancellationResult()));
        bind(PlayerInteractEvent.EntityInteract.class, net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract.class,
                f -> interact(f, new PlayerInteractEvent.EntityInteract(f.getEntity(), f.getHand(), f.getTarget())),
                (v, f) -> f.setCancellationResult(v.getCancellationResult()));
        // Writes use-block, use-item and cancellation result back, converting the two results with
        // the neutral-to-Forge overload.
        bind(PlayerInteractEvent.RightClickBlock.class, net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock.class,
                ForgeEventBridge::rightClickBlock, (v, f) -> {
                    f.setUseBlock(result(v.getUseBlock()));
                    f.setUseItem(result(v.getUseItem()));
                    f.setCancellationResult(v.getCancellationResult());
                });
        // Right-click-item carries only the hand, so the cancellation result is its only mutable
        // field.
        bind(PlayerInteractEvent.RightClickItem.class, net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem.class,
                f -> interact(f, new PlayerInteractEvent.RightClickItem(f.getEntity(), f.getHand())),
                (v, f) -> f.setCancellationResult(v.getCancellationResult()));
        // Same write-back as right-click-block, for the left-click variant.
        bind(PlayerInteractEvent.LeftClickBlock.class, net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.class,
                ForgeEventBridge::leftClickBlock, (v, f) -> {
                    f.setUseBlock(result(v.getUseBlock()));
                    f.setUseItem(result(v.getUseItem()));
                    f.setCancellationResult(v.getCancellationResult());
                });

        // Only the experience to drop is written back; level, position, state and player are
        // passed in.
        bind(BlockEvent.BreakEvent.class, net.minecraftforge.event.level.BlockEvent.BreakEvent.class,
                f -> new BlockEvent.BreakEvent(f.getLevel(), f.getPos(), f.getState(), f.getPlayer(), f.getExpToDrop()),
                (v, f) -> f.setExpToDrop(v.getExpToDrop()));
        // The affected-entity list is passed as the Forge event returns it; no writer is given.
        bind(ExplosionEvent.Detonate.class, net.minecraftforge.event.level.ExplosionEvent.Detonate.class,
                f -> new ExplosionEvent.Detonate(f.getLevel(), f.getExplosion(), f.getAffectedEntities()), null);
        // The level load and unload bindings, like the server lifecycle bindings after them, pass
        // only their one object and are read-only.
        bind(LevelEvent.Load.class, net.minecraftforge.event.level.LevelEvent.Load.class,
                f -> new LevelEvent.Load(f.getLevel()), null);
        bind(LevelEvent.Unload.class, net.minecraftforge.event.level.LevelEvent.Unload.class,
                f -> new LevelEvent.Unload(f.getLevel()), null);
        bind(ServerStoppingEvent.class, net.minecraftforge.event.server.ServerStoppingEvent.class,
                f -> new ServerStoppingEvent(f.getServer()), null);
        bind(ServerStoppedEvent.class, net.minecraftforge.event.server.ServerStoppedEvent.class,
                f -> new ServerStoppedEvent(f.getServer()), null);
        bind(ServerAboutToStartEvent.class, net.minecraftforge.event.server.ServerAboutToStartEvent.class,
                f -> new ServerAboutToStartEvent(f.getServer()), null);
        bind(ServerStartingEvent.class, net.minecraftforge.event.server.ServerStartingEvent.class,
                f -> new ServerStartingEvent(f.getServer()), null);
        bind(ServerStartedEvent.class, net.minecraftforge.event.server.ServerStartedEvent.class,
                f -> new ServerStartedEvent(f.getServer()), null);
        // A null sound stays null. Otherwise the method reference fixes the holder returned by
        // getSound() now, but calls value() only when a listener asks.
        bind(PlayLevelSoundEvent.AtPosition.class, net.minecraftforge.event.PlayLevelSoundEvent.AtPosition.class,
                f -> new PlayLevelSoundEvent.AtPosition(f.getLevel(), f.getPosition(),
                        f.getSound() == null ? null : f.getSound()::value, f.getSource()), null);

        // Jump, leave-level, mob-griefing, item-toss and destroy-block bindings pass their objects
        // through with no writer.
        bind(LivingEvent.LivingJumpEvent.class, net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent.class,
                f -> new LivingEvent.LivingJumpEvent(f.getEntity()), null);
        bind(EntityLeaveLevelEvent.class, net.minecraftforge.event.entity.EntityLeaveLevelEvent.class,
                f -> new EntityLeaveLevelEvent(f.getEntity(), f.getLevel()), null);
        bind(EntityMobGriefingEvent.class, net.minecraftforge.event.entity.EntityMobGriefingEvent.class,
                f -> new EntityMobGriefingEvent(f.getEntity()), null);
        bind(ItemTossEvent.class, net.minecraftforge.event.entity.item.ItemTossEvent.class,
                f -> new ItemTossEvent(f.getEntity(), f.getPlayer()), null);
        bind(LivingDestroyBlockEvent.class, net.minecraftforge.event.entity.living.LivingDestroyBlockEvent.class,
                f -> new LivingDestroyBlockEvent(f.getEntity(), f.getPos(), f.getState()), null);
        // The writer copies the duration back, so a listener can change how long item use lasts.
        bind(LivingEntityUseItemEvent.Start.class, net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Start.class,
                f -> new LivingEntityUseItemEvent.Start(f.getEntity(), f.getItem(), f.getDuration()),
                (v, f) -> f.setDuration(v.getDuration()));
        // Tick also writes the duration back, once per firing.
        bind(LivingEntityUseItemEvent.Tick.class, net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Tick.class,
                f -> new LivingEntityUseItemEvent.Tick(f.getEntity(), f.getItem(), f.getDuration()),
                (v, f) -> f.setDuration(v.getDuration()));
        // Stop passes the duration in but has no writer, so a listener's duration change is not
        // copied back.
        bind(LivingEntityUseItemEvent.Stop.class, net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Stop.class,
                f -> new LivingEntityUseItemEvent.Stop(f.getEntity(), f.getItem(), f.getDuration()), null);
        // Only the result stack is written back; item and duration are read-only here.
        bind(LivingEntityUseItemEvent.Finish.class, net.minecraftforge.event.entity.living.LivingEntityUseItemEvent.Finish.class,
                f -> new LivingEntityUseItemEvent.Finish(f.getEntity(), f.getItem(), f.getDuration(), f.getResultStack()),
                (v, f) -> f.setResultStack(v.getResultStack()));
        // Totem use passes the source, totem and hand, with no writer.
        bind(LivingUseTotemEvent.class, net.minecraftforge.event.entity.living.LivingUseTotemEvent.class,
                f -> new LivingUseTotemEvent(f.getEntity(), f.getSource(), f.getTotem(), f.getHandHolding()), null);
        // The mob-effect bindings are all read-only; Added carries both the old and the new effect
        // instance.
        bind(MobEffectEvent.Remove.class, net.minecraftforge.event.entity.living.MobEffectEvent.Remove.class,
                f -> new MobEffectEvent.Remove(f.getEntity(), f.getEffect(), f.getEffectInstance()), null);
        bind(MobEffectEvent.Applicable.class, net.minecraftforge.event.entity.living.MobEffectEvent.Applicable.class,
                f -> new MobEffectEvent.Applicable(f.getEntity(), f.getEffectInstance()), null);
        bind(MobEffectEvent.Added.class, net.minecraftforge.event.entity.living.MobEffectEvent.Added.class,
                f -> new MobEffectEvent.Added(f.getEntity(), f.getOldEffectInstance(), f.getEffectInstance()), null);
        bind(MobEffectEvent.Expired.class, net.minecraftforge.event.entity.living.MobEffectEvent.Expired.class,
                f -> new MobEffectEvent.Expired(f.getEntity(), f.getEffectInstance()), null);
        // Despawn permission has no writer, so any decision returns only through the result
        // written back in addListener.
        bind(MobSpawnEvent.AllowDespawn.class, net.minecraftforge.event.entity.living.MobSpawnEvent.AllowDespawn.class,
                f -> new MobSpawnEvent.AllowDespawn(f.getEntity(), f.getLevel()), null);
        // The original blocked damage goes into the constructor, while the current value is set
        // separately, so a listener sees both.
        bind(ShieldBlockEvent.class, net.minecraftforge.event.entity.living.ShieldBlockEvent.class, f -> {
            // Seed the current blocked damage and shield state; both are written back after dispatch.
            var v = new ShieldBlockEvent(f.getEntity(), f.getDamageSource(), f.getOriginalBlockedDamage());
            v.setBlockedDamage(f.getBlockedDamage());
            v.setShieldTakesDamage(f.shieldTakesDamage());
            return v;
        }, (v, f) -> {
            f.setBlockedDamage(v.getBlockedDamage());
            f.setShieldTakesDamage(v.shieldTakesDamage());
        });
        // The writer copies distance and multiplier back together.
        bind(PlayerFlyableFallEvent.class, net.minecraftforge.event.entity.player.PlayerFlyableFallEvent.class,
                f -> new PlayerFlyableFallEvent(f.getEntity(), f.getDistance(), f.getMultiplier()), (v, f) -> {
                    f.setDistance(v.getDistance());
                    f.setMultiplier(v.getMultiplier());
                });
        // Passes the optional position as the Forge event returns it.
        bind(PlayerSleepInBedEvent.class, net.minecraftforge.event.entity.player.PlayerSleepInBedEvent.class, f -> {
            // Seed the current result status; it is written back after dispatch.
            var v = new PlayerSleepInBedEvent(f.getEntity(), f.getOptionalPos());
            v.setResult(f.getResultStatus());
            return v;
        }, (v, f) -> f.setResult(v.getResultStatus()));
        // Adds the local position to the entity-interact data, and carries the cancellation result
        // both ways like the other interact bindings.
        bind(PlayerInteractEvent.EntityInteractSpecific.class,
                net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific.class,
                f -> interact(f, new PlayerInteractEvent.EntityInteractSpecific(f.getEntity(), f.getHand(), f.getTarget(), f.getLocalPos())),
                (v, f) -> f.setCancellationResult(v.getCancellationResult()));

        // Placement passes the placed and placed-against states plus the entity, read-only.
        bind(BlockEvent.EntityPlaceEvent.class, net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent.class,
                f -> new BlockEvent.EntityPlaceEvent(f.getLevel(), f.getPos(), f.getPlacedBlock(), f.getPlacedAgainst(), f.getEntity()), null);
        // Watch and unwatch bindings pass player, chunk position and level, with no writer.
        bind(ChunkWatchEvent.Watch.class, net.minecraftforge.event.level.ChunkWatchEvent.Watch.class,
                f -> new ChunkWatchEvent.Watch(f.getPlayer(), f.getPos(), f.getLevel()), null);
        bind(ChunkWatchEvent.UnWatch.class, net.minecraftforge.event.level.ChunkWatchEvent.UnWatch.class,
                f -> new ChunkWatchEvent.UnWatch(f.getPlayer(), f.getPos(), f.getLevel()), null);
    }
}
