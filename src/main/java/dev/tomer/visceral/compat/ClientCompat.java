/*
 * Sets up the client-only hooks for whichever of TaCZ, Better Combat and Epic Fight is loaded, and
 * always runs CreateCompat's client setup. The TaCZ hook listens reflectively for the gun-kill
 * event. For the event's client-side firings it tells RagdollManager which entity died and whether
 * the shot was a headshot.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.EfCorpseSwings;
import dev.tomer.visceral.client.RagdollManager;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.compat.epicfight.EfMaterialSkin;
import dev.tomer.visceral.compat.epicfight.EfPoseAdapter;
import dev.tomer.visceral.compat.epicfight.EfSkinBlood;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/**
 * Client-side integrations: TaCZ kill shots, Better Combat swings, Epic Fight and Create.
 */
public final class ClientCompat {

    private ClientCompat() {}

    public static void init() {
        if (ModList.get().isLoaded("tacz")) {
            initTacz();
        }
        if (ModList.get().isLoaded("bettercombat")) {
            BetterCombatClient.init();
        }
        if (ModList.get().isLoaded("epicfight")) {
            EfPoseAdapter.init();
            EfCorpseSwings.init();
            EfSkinBlood.init();
            EfMaterialSkin.init();
        }
        // Runs whether or not Create is loaded; any check is left to CreateCompat.
        CreateCompat.initClient();
    }

    /**
     * Marks TaCZ gun kills on the client for the ragdoll, noting whether they were headshots.
     * Only the event's client-side firing is used.
     */
    private static void initTacz() {
        String name = "com.tacz.guns.api.event.common.EntityKillByGunEvent";
        Class<?> cls = Reflect.find(name);
        // Without TaCZ's event class, nothing is hooked and nothing is logged.
        if (cls == null) return;
        // The three getters are looked up once, outside the listener, and reused on every event.
        Method killed = Reflect.method(cls, "getKilledEntity");
        Method headshot = Reflect.method(cls, "isHeadShot");
        Method side = Reflect.method(cls, "getLogicalSide");
        boolean ok = Reflect.listen(name, event -> {
            Object sideValue = Reflect.call(side, event);
            // The side is matched by enum constant name, so its enum type never has to be named.
            // Anything that is not an enum named CLIENT is ignored.
            if (!(sideValue instanceof Enum<?> s) || !s.name().equals("CLIENT")) return;
            Object killedValue = Reflect.call(killed, event);
            if (killedValue instanceof Entity entity) {
                // Marked as a headshot only when isHeadShot yields exactly Boolean.TRUE.
                RagdollManager.get().markKillShot(entity.getId(),
                        Boolean.TRUE.equals(Reflect.call(headshot, event)));
            }
        });
        // Logged only when Reflect.listen reports that the listener was registered.
        if (ok) {
            Visceral.LOGGER.info("Visceral: TaCZ client headshot integration enabled");
        }
    }
}
