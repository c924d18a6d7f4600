package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseDrawOnClientTest {
    /** A zombie killed in the air before the local player: its corpse is drawn in the level render, and a punch at it is taken. */
    @Test
    void aCorpseMadeOnTheClientIsDrawnAndAPunchWoundsIt() throws Exception {
        ClientStarted.printed();
        Minecraft mc = Minecraft.getInstance();
        zombieRenderer(mc);
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(new Connection()));
        mc.player.setPos(0, 64, -2);
        level.addFreshEntity(mc.player);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 66, 0);
        level.addFreshEntity(zombie);
        zombie.setHealth(0);
        VisceralHooks.client().onDyingTick(zombie);
        Corpse corpse = RagdollManager.get().corpseOf(zombie);
        assertNotNull(corpse);

        int unwound = PoseStacks.unwound();
        frame(mc);
        frame(mc);
        assertEquals(RenderState.frame, corpse.drawnFrame);
        assertEquals(unwound, PoseStacks.unwound(), "a draw that went well put nothing right");

        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));
        assertFalse(VoxelDamage.hasPending(zombie));
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        assertTrue(VoxelDamage.hasPending(zombie));
    }

    /** One frame as the host runs it: a client tick, then the render tick around the level render's stages. */
    private static void frame(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, DeltaTracker.ONE));
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.level, mc.player, false, false, 1F);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, mc.levelRenderer, new Matrix4f(), new Matrix4f(),
                    0, 1F, camera, new Frustum()));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, DeltaTracker.ONE));
    }

    /** The game's zombie renderer, which the stand-in host does not make: a humanoid model, put in the dispatcher. */
    @SuppressWarnings("unchecked")
    private static void zombieRenderer(Minecraft mc) throws Exception {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().addBox(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        root.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().addBox(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().addBox(-3, -2, -2, 4, 12, 4), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().addBox(-1, -2, -2, 4, 12, 4), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().addBox(-2, 0, -2, 4, 12, 4), PartPose.offset(1.9F, 12, 0));
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, mc.getItemRenderer(),
                dispatcher.getItemInHandRenderer(), mc.getModelManager(), new EntityModelSet(), mc.font);
        Field renderers = EntityRenderDispatcher.class.getDeclaredField("renderers");
        renderers.setAccessible(true);
        ((Map<EntityType<?>, EntityRenderer<?>>) renderers.get(dispatcher)).put(EntityType.ZOMBIE,
                new HumanoidMobRenderer<Zombie, HumanoidModel<Zombie>>(context,
                        new HumanoidModel<>(LayerDefinition.create(mesh, 64, 64).bakeRoot()), 0.5F) {
                    @Override
                    public ResourceLocation getTextureLocation(Zombie zombie) {
                        return ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
                    }
                });
    }
}
