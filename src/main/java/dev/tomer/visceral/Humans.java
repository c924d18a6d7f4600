/*
 * Optional link to the Visceral Humans mod: load logs when it is missing, started sets the
 * volatile flag that present reads, and type looks the human entity type up in the registry on
 * every call. isHuman compares an entity against that lookup; onCured and packets are replaceable
 * hooks that do nothing by default.
 */
package dev.tomer.visceral;

import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.Regs;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * The optional bridge to Visceral Humans.
 *
 * <p>{@link #TYPE} may not resolve; {@link #type()} is then {@code null}. {@link #present()}
 * reports whether Visceral Humans has started.
 */
public final class Humans {
    /** Id of the human entity type. */
    public static final ResourceLocation TYPE = Visceral.id("human");

    /** Tag key recording who cured a mob. */
    public static final String CURER_TAG = "visceral_curer";

    public static final String MOD_ID = "visceral_humans";

    /** Called when a mob is cured. Default: nothing. */
    public static volatile Consumer<Mob> onCured = m -> {};

    /** Packet registration hook. Default: nothing. */
    public static volatile Runnable packets = () -> {};

    private static volatile boolean present;

    private Humans() {}

    /** Whether Visceral Humans has started. */
    public static boolean present() {
        return present;
    }

    /** Logs when Visceral Humans is not installed. */
    static void load() {
        // Logs only when the mod is absent; load never sets present, which only started does.
        if (ModList.get().isLoaded(MOD_ID)) return;
        Visceral.LOGGER.info("Visceral: without the humans (Visceral Humans is not installed)");
    }

    public static void started() {
        present = true;
        Visceral.LOGGER.info("Visceral: the humans are here (Visceral Humans)");
    }

    /**
     * The human entity type, or {@code null} if it is not registered.
     */
    @Nullable
    public static EntityType<?> type() {
        // Checking containsKey first makes an unregistered id yield null before Regs.value is ever
        // called.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(TYPE)) return null;
        return Regs.value(BuiltInRegistries.ENTITY_TYPE, TYPE);
    }

    public static boolean isHuman(Entity e) {
        EntityType<?> t = type();
        // When the type is unregistered, every entity returns false.
        return t != null && e.getType() == t;
    }
}
