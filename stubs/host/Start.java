/*
 * Stand-in for the host's launch: the part that Forge's loader and a server play in starting the mod,
 * and no more. It lists the mod from its mods.toml, builds its loading context, constructs the
 * @Mod class, fires the mod bus's registration (the mod's living entity types get their attributes
 * from the attribute creation event, as the loader gives them), config loading and setup (client
 * setup on the client side), starts a server with one level (commands registered, server starting
 * and started), and tells what the mod registered. Run: `mvn -q compile exec:java` (add
 * `-Dexec.args=client` for the client side).
 */
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.tomer.visceral.forge.VisceralForge;
import dev.tomer.visceral.net.VisceralNetwork;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.registries.RegisterEvent;

public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        System.out.print(run(args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER));
    }

    /** Starts the mod on one side and returns what it registered, a line a kind. */
    public static String run(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        Config mod;
        try (InputStream in = Start.class.getResourceAsStream("/META-INF/mods.toml")) {
            mod = new TomlParser().parse(in).<List<Config>>get("mods").get(0);
        }
        new LoadingModList(List.of(new ModFileInfo(new ModFile(root()), new ModInfo(mod.get("modId"), mod.get("version")))));
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(
                ModList.get().getModContainerById(mod.get("modId")).orElseThrow());
        new VisceralForge(context);

        IEventBus modBus = context.getModEventBus();
        RegisterEvent.postAll(modBus);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        context.loadConfigs();
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());
        MinecraftServer server = new MinecraftServer(new RegistryAccess(), null);

        String modId = mod.get("modId");
        StringBuilder out = new StringBuilder();
        out.append("entities: ").append(ids(BuiltInRegistries.ENTITY_TYPE, modId)).append('\n');
        out.append("blocks: ").append(ids(BuiltInRegistries.BLOCK, modId)).append('\n');
        out.append("items: ").append(ids(BuiltInRegistries.ITEM, modId)).append('\n');
        out.append("commands: ").append(server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(CommandNode::getName).sorted().toList()).append('\n');
        out.append("packets: ").append(VisceralNetwork.packets().stream().map(Class::getSimpleName).toList()).append('\n');
        out.append("listeners: ").append(((EventBus) MinecraftForge.EVENT_BUS).listenerCount()).append(" on the game bus, ")
                .append(((EventBus) modBus).listenerCount()).append(" on the mod bus\n");
        return out.toString();
    }

    private static List<String> ids(Registry<?> registry, String modId) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(modId))
                .map(ResourceLocation::getPath).sorted().toList();
    }

    private static Path root() throws URISyntaxException {
        return Path.of(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
