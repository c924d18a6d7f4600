/*
 * Forge mod constructor that wires the mod in a fixed order. It hands the loading context to
 * ForgePlatform, adjusts the client config file on client installs and sets the version check. It
 * then registers the client and common configs, attaches mod-bus listeners and starts shared init.
 * The common config listeners feed ForgePlatform's stored config data and the server settings, and
 * client-only wiring runs only on the client distribution.
 */
package dev.tomer.visceral.forge;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.forge.client.VisceralForgeClient;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.sync.ServerSettings;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Forge entry point.
 */
@Mod("visceral")
public final class VisceralForge {
    public VisceralForge(FMLJavaModLoadingContext context) {
        // The context goes to the platform before anything asks of it.
        ForgePlatform.start(context);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Runs only on client installs, before the client config is registered below.
            VisceralConfig.moveBodyPanelToHud(FMLPaths.CONFIGDIR.get().resolve("visceral-client.toml"));
        }

        // Compatible when the other side runs the same version or lacks the mod.
        final String version = context.getContainer().getModInfo().getVersion().toString();
        // A local "1.4.0" against a remote "1.4.0" is compatible and against "1.3.0" is not; a
        // null remote, where the other side lacks the mod, also passes.
        context.getContainer().registerDisplayTest(() -> new IExtensionPoint.DisplayTest(
                () -> version, (remote, fromServer) -> remote == null || version.equals(remote)));

        context.registerConfig(ModConfig.Type.CLIENT, VisceralConfig.CLIENT_SPEC);
        context.registerConfig(ModConfig.Type.COMMON, VisceralConfig.COMMON_SPEC);

        final IEventBus modBus = context.getModEventBus();

        modBus.addListener(VisceralForge::commonSetup);

        // Shared init receives the dev-tool hook as a callback.
        Visceral.init(VisceralForge::registerDevTools);

        // The common config: recorded and migrated when loaded, and passed
        // on to the server settings when its file changes.
        modBus.addListener((ModConfigEvent.Loading event) -> {
            if (event.getConfig().getSpec() == VisceralConfig.COMMON_SPEC) {
                // The data is recorded first, so ForgePlatform.configInMemory can later rebind the
                // spec without being given the data.
                ForgePlatform.loaded(VisceralConfig.COMMON_SPEC, event.getConfig().getConfigData());
                VisceralConfig.commonLoaded(event.getConfig().getConfigData());
                VisceralConfig.migrateCommon();
            } else if (event.getConfig().getSpec() == VisceralConfig.CLIENT_SPEC) {
                // The client data is recorded too, so the player's own settings come back at logout.
                ForgePlatform.loaded(VisceralConfig.CLIENT_SPEC, event.getConfig().getConfigData());
            }
        });
        modBus.addListener((ModConfigEvent.Reloading event) -> {
            // Only reloads of the common spec reach the server settings; client config reloads are
            // ignored here.
            if (event.getConfig().getSpec() == VisceralConfig.COMMON_SPEC) {
                ServerSettings.fileChanged();
            }
        });

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Client classes are reached only behind this check.
            VisceralForgeClient.init(modBus);
        }
    }

    /** Dev-only test tools, present or absent by jar alone. */
    private static void registerDevTools() {
        try {
            // Loading the class by name lets builds without it still start, and a missing class
            // only logs a warning.
            VisceralEvents.register(Class.forName("dev.tomer.visceral.test.RagdollTestCommand"));
        } catch (ClassNotFoundException e) {
            Visceral.LOGGER.warn("Visceral: development build without its test tools");
        }
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs Visceral::setup on the main thread after the parallel setup event, not
        // on the event's worker thread.
        event.enqueueWork(Visceral::setup);
        Visceral.LOGGER.info("Visceral common setup done (network protocol {})",
                "116-release");
    }
}
