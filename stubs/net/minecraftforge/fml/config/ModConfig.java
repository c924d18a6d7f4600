/*
 * Stand-in for the host's net.minecraftforge.fml.config.ModConfig: one config a mod registered, its
 * spec and, once loaded, its data, kept in the file <modid>-<type>.toml.
 */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private CommentedConfig data;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() { return type; }
    public ForgeConfigSpec getSpec() { return spec; }
    public String getFileName() { return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"; }
    public CommentedConfig getConfigData() { return data; }

    /** Binds the spec to the loaded data. */
    public void setConfigData(CommentedConfig loaded) {
        data = loaded;
        spec.setConfig(loaded);
    }
}
