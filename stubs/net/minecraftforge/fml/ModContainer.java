/*
 * Stand-in for the host's net.minecraftforge.fml.ModContainer: one loaded mod, its info and the
 * extension points it registered.
 */
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Concrete in this stub and built straight from the mod's info, unlike Forge, whose ModContainer
 * is abstract.
 */
public class ModContainer {
    private final IModInfo info;
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    public ModContainer(IModInfo info) { this.info = info; }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }

    public <T extends IExtensionPoint<T>> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensions.put(point, extension);
    }

    public void registerDisplayTest(Supplier<IExtensionPoint.DisplayTest> test) {
        registerExtensionPoint(IExtensionPoint.DisplayTest.class, test);
    }

    public <T extends IExtensionPoint<T>> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensions.get(point)).map(s -> point.cast(s.get()));
    }
}
