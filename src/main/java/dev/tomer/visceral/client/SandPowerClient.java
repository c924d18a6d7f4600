/*
 * Wires the sand power's client side together. At setup it registers item properties; at init it
 * adds listeners for model baking, world rendering, client ticks and world exit. It routes each
 * incoming SandPowerPacket to the part that handles its kind, and keeps body scales by entity id
 * for scale() to read. The clear paths reset every part, and tick prunes scales of entities that
 * are gone or no longer sand.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandHammer;
import dev.tomer.visceral.chem.SandHammerRules;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.SandPowerPacket;
import dev.tomer.visceral.platform.client.event.ClientPlayerNetworkEvent;
import dev.tomer.visceral.platform.client.event.ModelEvent;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.level.LevelEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The sand power's client side: item properties, the model wrapper, the
 * forming hammer, and the packets that feed them.
 *
 * <p>All state here is view-only and is cleared when the world is left.
 */
public final class SandPowerClient {
    private SandPowerClient() {}

    /**
     * The one texture behind every hammer grain's render type.
     */
    private static final ResourceLocation WHITE =
        Visceral.id("textures/gore/white.png");

    /** Body scale per entity id, kept only while above 1. */
    private static final Map<Integer, Float> SCALE = new HashMap<>();

    /** The body scale of an entity, 1 when none is known. */
    static double scale(int id) {
        // Skips the lookup entirely in the common case where no body is scaled.
        if (SCALE.isEmpty()) return 1.0;
        Float s = SCALE.get(id);
        return s == null ? 1.0 : s;
    }

    /** Registers the hammer's size property and the spear's throwing pose. */
    static void clientSetup(Consumer<Runnable> enqueueWork) {
        // Registration is handed to enqueueWork rather than run at once. The size value comes from
        // SandHammerRules.sizeProperty.
        enqueueWork.accept(() -> ItemProperties.register(VisceralItems.SAND_HAMMER.get(),
                Visceral.id("size"),
                (stack, level, entity, seed) -> SandHammerRules.sizeProperty(SandHammer.size(stack))));
        // The spear's throwing pose: only while this very stack is in use.
        enqueueWork.accept(() -> ItemProperties.register(VisceralItems.SAND_SPEAR.get(),
                Visceral.id("throwing"),
                (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                        && entity.getUseItem() == stack ? 1f : 0f));
    }

    /** The client listener set, registered once at init. */
    static void init() {

        // The scaled hammer model wrapper.
        VisceralEvents.addListener(ModelEvent.ModifyBakingResult.class, SandHammerModel::onBake);

        // The forming hammer, drawn in the world.
        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("sand power", e.getPoseStack(), () -> render(e)));
        // Acting only on the END phase gives one pass per client tick.
        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.END) Safe.run("sand power", SandPowerClient::tick);
        });
        VisceralEvents.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                e -> Safe.run("leaving a world", SandPowerClient::clear));
        // Catches every client level unload, not only a clean logout.
        VisceralEvents.addListener(LevelEvent.Unload.class,
                e -> { if (e.getLevel().isClientSide()) Safe.run("leaving a world", SandPowerClient::clear); });
    }

    /** Dispatches a sand power packet by its kind. */
    static void onPacket(SandPowerPacket p) {
        // Kinds not listed, such as 4 and 7, are ignored.
        switch (p.kind()) {
            case 1 -> SandWoundsClient.onLost(p);
            case 2 -> {
                // The small tolerance also drops values that round to just above 1, so every
                // stored scale is above 1.0001. That is what lets scale() fall back to 1.
                if (p.value() <= 1.0001F) SCALE.remove(p.id());
                else SCALE.put(p.id(), p.value());
            }
            case 3 -> SandHammerFx.onPacket(p);
            case 5, 6, 9 -> SandBitesClient.onPacket(p);
            case 8 -> SandWoundsClient.onBlast(p);
            default -> {}
        }
    }

    /**
     * Resets the per-world state of every client sand part. It is reached from both the logout
     * listener and the client level-unload listener.
     */
    static void clear() {
        SCALE.clear();
        SandWoundsClient.clear();
        SandBitesClient.clear();
        SandEatClient.clear();
        SandHammerFx.clear();
        SandPowerKeys.clear();
    }

    /** Ticks the client parts; every 40 frames drops scales of entities that are gone or no longer sand. */
    private static void tick() {
        ClientLevel cl = Minecraft.getInstance().level;
        if (cl == null) return;
        SandWoundsClient.tick();
        SandBitesClient.tick();
        SandEatClient.tick();
        // The prune runs only on ticks when RenderState.frame is a multiple of 40. It removes ids
        // whose entity is missing or whose form is not SAND.
        if (!SCALE.isEmpty() && RenderState.frame % 40 == 0)
            SCALE.keySet().removeIf(id -> cl.getEntity(id) == null
                    || MaterialForms.of(cl.getEntity(id)) != MaterialForm.SAND);
    }

    /** Draws the forming hammers after the entities. */
    private static void render(RenderLevelStageEvent e) {
        // Returns at once for every other stage, or when nothing is forming.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || !SandHammerFx.anyForming()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel cl = mc.level;
        if (cl == null) return;
        double now = RenderState.now();
        // The camera position is passed on so draw can build camera-relative vertices.
        Vec3 cam = e.getCamera().getPosition();
        Matrix4f pose = e.getPoseStack().last().pose();
        Matrix3f normal = e.getPoseStack().last().normal();
        // Its own batch, flushed right away.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        SandHammerFx.draw(vc, pose, normal, cam, cl, now, e.getPartialTick());
        // endBatch is given the same render type as getBuffer, so only these grains are flushed,
        // right here in this stage.
        buffers.endBatch(RenderType.entityTranslucent(WHITE));
    }
}
