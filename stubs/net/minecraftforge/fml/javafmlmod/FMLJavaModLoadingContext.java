/*
 * Stand-in for the host's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: what the loader
 * hands a mod's constructor. It carries the mod's container and its own mod bus, keeps the configs
 * the mod registers, and loads them from the config folder.
 */
package net.minecraftforge.fml.javafmlmod;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class FMLJavaModLoadingContext {
    private final ModContainer container;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public FMLJavaModLoadingContext(ModContainer container) { this.container = container; }

    public ModContainer getContainer() { return container; }
    public IEventBus getModEventBus() { return modBus; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, container.getModId()));
    }

    public <T extends IExtensionPoint<T>> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        container.registerExtensionPoint(point, extension);
    }

    /**
     * The loader's config step: each registered config's file is read (made when missing),
     * corrected by its spec and saved, bound to the spec, and announced on the mod bus.
     */
    public void loadConfigs() {
        for (ModConfig config : configs) {
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build();
            data.load();
            if (config.getSpec().correct(data) > 0) data.save();
            config.setConfigData(data);
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }
}
