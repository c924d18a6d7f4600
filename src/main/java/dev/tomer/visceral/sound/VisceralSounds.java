/*
 * Registers one variable-range sound event per listed name under the "visceral" namespace and
 * keeps a map from name to registry handle. The static block fills the map when the class loads;
 * register() then hands the deferred register on, and get() turns a name into its event.
 */
package dev.tomer.visceral.sound;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.RegistryObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/**
 * Visceral's own sound events, one registered per name in {@link SoundNames#ALL}.
 */
public final class VisceralSounds {

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "visceral");

    private static final Map<String, RegistryObject<SoundEvent>> BY_NAME = new HashMap<>();

    static {
        for (String name : SoundNames.ALL) {
            BY_NAME.put(name, SOUNDS.register(name,
                    () -> SoundEvent.createVariableRangeEvent(Visceral.id(name))));
        }
    }

    private VisceralSounds() {
    }

    public static void register() {
        SOUNDS.register();
    }

    public static SoundEvent get(String name) {
        RegistryObject<SoundEvent> s = BY_NAME.get(name);
        if (s == null) {
            // An unknown name throws instead of returning null, so callers such as ServerSounds
            // need no null check.
            throw new IllegalArgumentException("no Visceral sound " + name);
        }
        return s.get();
    }
}
