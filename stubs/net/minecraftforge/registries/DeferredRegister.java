/*
 * Stand-in for the host's net.minecraftforge.registries.DeferredRegister: only the members the mod
 * calls. It keeps a mod's entries by name with their factories, and when the mod bus fires
 * registration for its registry it makes each entry, puts it into the game's registry and binds its
 * RegistryObject.
 */
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final Map<RegistryObject<?>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        return new DeferredRegister<>(registryKey, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        if (registered) throw new IllegalStateException("Can't add " + name + " after registration");
        RegistryObject<I> entry = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modId, name));
        if (entries.keySet().stream().anyMatch(e -> e.getId().equals(entry.getId()))) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        entries.put(entry, factory);
        return entry;
    }

    /**
     * Calling this twice in this stub adds a second listener, so each entry would be made and
     * registered twice; Forge instead throws IllegalStateException when a DeferredRegister is
     * registered to a second event bus.
     */
    public void register(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (Map.Entry<RegistryObject<?>, Supplier<? extends T>> e : entries.entrySet()) {
            Holder<T> holder = registry.register(ResourceKey.create(registryKey, e.getKey().getId()), e.getValue().get());
            ((RegistryObject<T>) e.getKey()).bind(holder);
        }
    }
}
