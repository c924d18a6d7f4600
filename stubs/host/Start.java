/*
 * Stand-in for the host's launch: the part that Forge's loader and a server play in starting the mod,
 * and no more. It lists the mod from its mods.toml, builds its loading context, constructs the
 * @Mod class, fires the mod bus's registration (the mod's living entity types get their attributes
 * from the attribute creation event, as the loader gives them), config loading and setup (on the
 * client side also client setup and the client's registration events: key mappings, reload
 * listeners, colours, item decorations, layer definitions, renderers, added layers, GUI overlays and
 * client commands), starts a server with one level (commands registered, server starting and
 * started), and tells what the mod registered. Run: `mvn -q compile exec:java` (add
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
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
        String client = dist == Dist.CLIENT ? startClient(modBus, mod.get("modId")) : "";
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
        return out.append(client).toString();
    }

    /**
     * Posts the client's registration events as the loader and the game do: key mappings, reload
     * listeners, colours, item decorations, layer definitions, renderers (made then, with the game's
     * own for the players and its zombie and skeleton kinds), added layers and the overlays on the
     * Gui's layers on the mod bus, client commands on the game bus; then runs each reload listener
     * once on the client's resources, as the game's first resource load does. Tells what was
     * registered, a line a kind.
     */
    private static String startClient(IEventBus modBus, String modId) {
        Minecraft minecraft = Minecraft.getInstance();
        List<KeyMapping> keys = new ArrayList<>();
        modBus.post(new RegisterKeyMappingsEvent(keys::add));
        // The reload listeners run once on the client's resources at the end, as the game's first resource load runs
        // them after its own; the stand-in draws no items, so what is handed for those is not kept.
        List<PreparableReloadListener> reloads = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(reloads::add));
        modBus.post(new RegisterColorHandlersEvent.Item((color, items) -> {}));
        modBus.post(new RegisterItemDecorationsEvent((item, decorator) -> {}));

        EntityModelSet models = new EntityModelSet();
        models.roots.putAll(LayerDefinitions.createRoots());
        List<ModelLayerLocation> layers = new ArrayList<>();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions((layer, definition) -> {
            layers.add(layer);
            models.roots.put(layer, definition.get());
        }));
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockRenderers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers::put, blockRenderers::put));
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, minecraft.getItemRenderer(),
                dispatcher.getItemInHandRenderer(), minecraft.getModelManager(), models, minecraft.font);
        mobRenderers(context, models, dispatcher);
        renderers.forEach((type, provider) -> dispatcher.renderers.put(type, provider.create(context)));
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            skins.put(skin, new PlayerRenderer(context, skin == PlayerSkin.Model.SLIM));
            dispatcher.getSkinMap().put(skin, skins.get(skin));
        }
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(minecraft.getBlockRenderer(), models, minecraft.font);
        blockRenderers.values().forEach(provider -> provider.create(blockContext));
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.renderers, skins, models));
        ForgeLayeredDraw gui = minecraft.gui.getLayers();
        modBus.post(new AddGuiOverlayLayersEvent(gui));

        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands, new CommandBuildContext(new RegistryAccess())));
        reloads.forEach(listener -> listener.reload(minecraft.getResourceManager()));

        List<ResourceLocation> rendered = new ArrayList<>();
        renderers.keySet().forEach(type -> rendered.add(EntityType.getKey(type)));
        blockRenderers.keySet().forEach(type -> rendered.add(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        return "key mappings: " + keys.stream().map(KeyMapping::getName).toList() + '\n'
                + "renderers: " + paths(rendered, modId) + '\n'
                + "layers: " + layers + '\n'
                + "overlays: " + paths(gui.names(), modId) + '\n'
                + "client commands: " + commands.getRoot().getChildren().stream().map(CommandNode::getName).sorted().toList() + '\n';
    }

    /** The game's own renderers for its zombie and skeleton kinds: a humanoid model of the zombie layer, with the kind's skin. */
    private static void mobRenderers(EntityRendererProvider.Context context, EntityModelSet models, EntityRenderDispatcher dispatcher) {
        Map<EntityType<? extends Mob>, String> skins = Map.of(EntityType.ZOMBIE, "zombie/zombie", EntityType.HUSK, "zombie/husk",
                EntityType.DROWNED, "zombie/drowned", EntityType.ZOMBIE_VILLAGER, "zombie_villager/zombie_villager",
                EntityType.ZOMBIFIED_PIGLIN, "piglin/zombified_piglin", EntityType.GIANT, "zombie/zombie",
                EntityType.SKELETON, "skeleton/skeleton", EntityType.STRAY, "skeleton/stray", EntityType.WITHER_SKELETON, "skeleton/wither_skeleton");
        skins.forEach((type, skin) -> dispatcher.renderers.put(type, new HumanoidMobRenderer<Mob, HumanoidModel<Mob>>(context,
                new HumanoidModel<>(models.bakeLayer(ModelLayers.ZOMBIE)), 0.5F) {
            @Override
            public ResourceLocation getTextureLocation(Mob mob) {
                return ResourceLocation.withDefaultNamespace("textures/entity/" + skin + ".png");
            }
        }));
    }

    private static List<String> ids(Registry<?> registry, String modId) {
        return paths(registry.keySet(), modId).stream().sorted().toList();
    }

    private static List<String> paths(Collection<ResourceLocation> ids, String modId) {
        return ids.stream().filter(id -> id.getNamespace().equals(modId)).map(ResourceLocation::getPath).toList();
    }

    private static Path root() throws URISyntaxException {
        return Path.of(Start.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
