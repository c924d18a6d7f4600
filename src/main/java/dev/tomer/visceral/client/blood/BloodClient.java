/*
 * Joins the client's blood to the game. init installs the receiver that BloodHooks hands the blood
 * packets to, steps the blood state once a client tick, draws the blood in water and tints the
 * water fog, puts the skin blood layer on every living renderer and player skin, shows the blood
 * debug's lines, and empties the per-model caches when the resource packs reload. clearWorld
 * drops what belongs to the world being left: coats, painted skins, blood in water and stains on
 * machines.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.blood.BloodHooks;
import dev.tomer.visceral.client.CorpseBlood;
import dev.tomer.visceral.client.FallingDrips;
import dev.tomer.visceral.client.FireAshClient;
import dev.tomer.visceral.client.MaterialSkinLayer;
import dev.tomer.visceral.client.PoseStacks;
import dev.tomer.visceral.client.Safe;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.net.BloodDripPacket;
import dev.tomer.visceral.net.BodyBloodPacket;
import dev.tomer.visceral.net.FireWaterPacket;
import dev.tomer.visceral.net.MachineBloodPacket;
import dev.tomer.visceral.net.SkinBloodPacket;
import dev.tomer.visceral.net.SwingBloodPacket;
import dev.tomer.visceral.net.WaterBloodPacket;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;
import dev.tomer.visceral.platform.client.event.RegisterClientReloadListenersEvent;
import dev.tomer.visceral.platform.client.event.RegisterGuiOverlaysEvent;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.phys.Vec3;

/**
 * The client side of blood: the packets' receiver, the tick, the draws and the resets.
 */
public final class BloodClient {
    private BloodClient() {}

    /** Registers the blood listeners; called once from the client's setup. */
    public static void init() {
        BloodHooks.install(new Receiver());
        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, e -> {
            if (e.phase != TickEvent.Phase.END) return;
            Safe.run("skin blood", SkinBloodClient::tick);
            Safe.run("painted skins", BloodSkins::tick);
            Safe.run("blood drips", BloodDrips::tick);
            Safe.run("blood in water", WaterBloodLook::tick);
        });
        VisceralEvents.addListener(RenderLevelStageEvent.class,
                e -> PoseStacks.run("blood in water", e.getPoseStack(), () -> WaterBloodLook.render(e)));
        VisceralEvents.addListener(ViewportEvent.ComputeFogColor.class,
                e -> Safe.run("bloody water fog colour", () -> WaterBloodLook.fogColour(e)));
        VisceralEvents.addListener(ViewportEvent.RenderFog.class,
                e -> Safe.run("bloody water fog", () -> WaterBloodLook.fog(e)));
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, BloodClient::onAddLayers);
        // The blood debug's lines, drawn only while its setting is on.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class, e -> e.registerAboveAll("blood_debug",
                (gui, g, pt, w, h) -> Safe.run("blood debug", () -> BloodDebug.draw(g))));
        // The texel maps and skin texels are read from the packs, so a reload empties them.
        VisceralEvents.addListener(RegisterClientReloadListenersEvent.class,
                e -> e.registerReloadListener((ResourceManagerReloadListener) rm -> {
                    TexelMaps.clear();
                    SkinTexels.clear();
                }));
    }

    /** Drops the blood of the world being left. */
    public static void clearWorld() {
        SkinBloodClient.clear();
        BloodSkins.clear();
        WaterBloodLook.clear();
        MachineBloodClient.clear();
    }

    /** Every living renderer and player skin draws blood over its skin. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        MaterialSkinLayer.eachLiving(event, r -> r.addLayer(new SkinBloodLayer<>(r)));
    }

    /** Hands each blood packet to the part of the client that shows it. */
    private static final class Receiver implements BloodHooks.Client {
        @Override public void onSkin(SkinBloodPacket p) { Safe.run("skin blood", () -> SkinBloodClient.onPacket(p)); }
        @Override public void onWater(WaterBloodPacket p) { Safe.run("blood in water", () -> WaterBloodLook.onPacket(p)); }
        @Override public void onMachine(MachineBloodPacket p) { Safe.run("blood on machines", () -> MachineBloodClient.onPacket(p)); }
        @Override public void onBody(BodyBloodPacket p) { Safe.run("body blood", () -> CorpseBlood.onPacket(p)); }
        @Override public void onDrips(BloodDripPacket p) { Safe.run("blood drips", () -> FallingDrips.onPacket(p)); }
        @Override public void onSwing(SwingBloodPacket p) { Safe.run("swing blood", () -> FallingDrips.onSwing(p)); }
        @Override public void onFireWater(FireWaterPacket p) {
            Safe.run("water on fire", () -> {
                if (p.kind() == FireWaterPacket.WASH) DecalManager.washAround(new Vec3(p.x(), p.y(), p.z()), p.radius(), p.height(), p.steps());
                else FireAshClient.mark(p.entity());
            });
        }
    }
}
