/*
 * Connects corpses to the loot bag entities left by their deaths on the client. Gear for a corpse
 * comes in through onGear or onBodyGear and is put on the matching Corpse, or parked in GEAR for
 * gearOf to claim later. A bag belongs to the corpse whose entity id equals bag.source().
 * bodyShown, handed to LootBag by init, hides a bag while that corpse is live. aimedBody finds the
 * body under the crosshair; search and reportRest send LootBodyPacket with the main body's
 * position, true for an open request and false for a rest report. onScreen adds a Take All button
 * to the loot container screen.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.tomer.visceral.loot.LootBag;
import dev.tomer.visceral.net.LootBodyPacket;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.client.SimpleEntityRenderer;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.platform.client.event.ScreenEvent;
import dev.tomer.visceral.tether.BodyTether;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// Client side of the loot bag: death gear for corpses, searching the aimed body,
/// the "Take All" button and the bag's renderer ({@link Renderer}).
final class ClientLoot {
    /**
     * Built on first draw and shared by every bag.
     */
    @Nullable
    private static ItemStack bagStack;

    private ClientLoot() {
    }

    static void init() {
        // Gives LootBag a way to ask whether a bag's body is drawn on this client.
        LootBag.bodyShown = ClientLoot::bodyShown;
    }

    // Gear that arrived before its corpse, keyed by entity id, with its arrival time.
    private static final Map<Integer, Object[]> GEAR = new HashMap<>();

    /// Gives the gear to the entity's standing corpse, or keeps it until the
    /// corpse appears; entries older than a minute are dropped.
    static void onGear(int entityId, ItemStack[] gear) {
        // Expired entries are pruned on every arrival. v[0] is the gear array and v[1] the arrival
        // time boxed as a Double.
        GEAR.values().removeIf(v -> RenderState.now() - ((double) v[1]) > 60);
        // With no level, now is null, the loop matches nothing and the gear is parked.
        Entity now = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId);
        for (Corpse c : RagdollManager.get().corpses()) {
            // Only a standing corpse whose entity is the same instance as the looked-up entity
            // gets the gear; the first match wins.
            if (c.entity != now || now == null || c.knockdown) continue;
            c.gear = gear;
            return;
        }
        // A later arrival for the same id replaces the earlier entry.
        GEAR.put(entityId, new Object[] {gear, RenderState.now()});
    }

    @Nullable
    static ItemStack[] gearOf(int entityId) {
        // remove lets each entry be claimed once, and expired entries are also removed. Example:
        // arrived at 100.0 and claimed at 161.0 gives 61 > 60, so null.
        Object[] v = GEAR.remove(entityId);
        return v == null || RenderState.now() - (double) v[1] > 60 ? null : (ItemStack[]) v[0];
    }

    /// Dresses the corpse whose bag carries this gear.
    static void onBodyGear(int bagId, ItemStack[] gear) {
        // The bag is looked up by its id, and its corpse is found through bag.source().
        if (Minecraft.getInstance().level != null && Minecraft.getInstance().level.getEntity(bagId) instanceof LootBag bag) {
            Corpse c = corpseOf(bag.source());
            if (c != null) c.gear = gear;
        }
    }

    static void clearGear() {
        GEAR.clear();
    }

    /// The body is drawn instead of the bag while its corpse is live.
    static boolean bodyShown(LootBag bag) {
        return corpseOf(bag.source()) != null;
    }

    @Nullable
    private static Corpse corpseOf(int deadId) {
        // A negative id returns null without scanning.
        if (deadId < 0) return null;
        for (Corpse c : RagdollManager.get().corpses())
            if (!c.invalid && !c.knockdown && c.entity.getId() == deadId) return c;
        return null;
    }

    /// The nearest bag within 12 blocks that belongs to this corpse.
    @Nullable
    private static LootBag bagOf(Corpse c) {
        if (Minecraft.getInstance().level == null) return null;
        Vector3d p = c.mainBody().pos;
        LootBag best = null;
        double bestD = Double.MAX_VALUE;
        // inflate(12) gives a cube reaching 12 along each axis from the body. The nearest bag by
        // squared distance wins.
        for (LootBag bag : Minecraft.getInstance().level.getEntitiesOfClass(LootBag.class,
            new AABB(p.x, p.y, p.z, p.x, p.y, p.z).inflate(12)))
            if (bag.source() == c.entity.getId() && bag.distanceToSqr(p.x, p.y, p.z) < bestD) {
                best = bag;
                bestD = bag.distanceToSqr(p.x, p.y, p.z);
            }
        return best;
    }

    /// Searches the aimed body on an unsneaked main-hand use when no search key
    /// is bound. True when the click is taken.
    static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // search() is evaluated last, so it runs only when the other conditions pass. A sneaking
        // click falls through to normal handling. Cancelling stops the item use, and setSwingHand
        // still swings the arm.
        if (event.isUseItem() && player != null && event.getHand() == InteractionHand.MAIN_HAND && !player.isShiftKeyDown() && !BodyKeys.bound(BodyKeys.SEARCH) && search()) {
            event.setCanceled(true);
            event.setSwingHand(true);
            return true;
        }
        return false;
    }

    /// The corpse under the crosshair within block reach, unless a block or
    /// another entity is in front of it. Knocked-down players are skipped.
    @Nullable
    static Corpse aimedBody(Minecraft mc, LocalPlayer player) {
        // An entity hit on a ragdolled entity or a tether is the body itself, not something in the way.
        boolean atBody = mc.hitResult instanceof EntityHitResult ehr && (ehr.getEntity() instanceof LivingEntity le && RagdollManager.get().corpseOf(le) != null || ehr.getEntity() instanceof BodyTether);
        // A hit on the body itself, or on its tether, does not block the aim.
        boolean entityInWay = mc.hitResult instanceof EntityHitResult && !atBody;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        double reach = Reach.block(player);
        // With no block hit, the limit is the full block reach.
        double blockDist = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK ? mc.hitResult.getLocation().distanceTo(eye) : reach;
        // The 0.12 margin lets a body lying on the hit block's surface still count. The filter
        // rejects only knocked-down players; knocked-down non-players still pass.
        CorpseDrag.Pick p = CorpseDrag.pick(new Vector3d(eye.x, eye.y, eye.z), new Vector3d(look.x, look.y, look.z),
            Math.min(reach, blockDist + 0.12), c -> !c.knockdown || !(c.entity instanceof Player));
        // entityInWay holds only for an EntityHitResult, so the cast reads the same hit. Living
        // entities need the body clearly closer, per ClientLootMath.
        if (p == null || entityInWay && !ClientLootMath.bodyBeforeEntity(p.t(), mc.hitResult.getLocation().distanceTo(eye),
            ((EntityHitResult) mc.hitResult).getEntity() instanceof LivingEntity living && living.isAlive())) return null;
        return p.corpse();
    }

    /// Asks the server to open the aimed body's loot. True only when a body and
    /// its bag were both found.
    static boolean search() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !ClientNet.serverHasMod() || CorpseDrag.isHolding()) return false;
        Corpse c = aimedBody(mc, player);
        // Knocked-down non-player bodies can come back from aimedBody, so they are dropped here.
        LootBag bag = c == null || c.knockdown ? null : bagOf(c);
        if (bag == null) return false;
        Vector3d p = c.mainBody().pos;
        BodyStream.handled(c);
        ClientNet.send(new LootBodyPacket(bag.getId(), p.x, p.y, p.z, true));
        // A search spends one body hint, so the drag and search prompts fade out over time.
        ClientHints.used();
        return true;
    }

    /// Adds a "Take All" button to the loot screen's header.
    static void onScreen(ScreenEvent.Init.Post event) {
        // Only screens whose title uses the key visceral.loot.title get the button.
        if (!(event.getScreen() instanceof ContainerScreen screen) || !(screen.getTitle().getContents() instanceof TranslatableContents t) || !"visceral.loot.title".equals(t.getKey())) return;
        ChestMenu menu = (ChestMenu) screen.getMenu();
        int rows = menu.getRowCount();
        // Mirrors the vanilla container layout: 176 pixels wide and 114 + 18 per row tall.
        // Example: 3 rows gives 168, so on a 480-high screen top = 156.
        int left = (screen.width - 176) / 2;
        int top = (screen.height - (114 + rows * 18)) / 2;
        // 52×12 button, 4 pixels from the right edge and 3 below the top of the panel.
        event.addListener(Button.builder(Component.translatable("visceral.loot.take_all"), b -> takeAll(menu, rows))
            .bounds(left + 176 - 56, top + 3, 52, 12).build());
    }

    private static void takeAll(ChestMenu menu, int rows) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode == null || mc.player == null) return;
        // Quick-moves each filled slot among the first rows × 9, which are the bag's own slots;
        // the player's inventory slots come after them. Each click is a separate inventory action
        // through gameMode.
        for (int slot = 0; slot < rows * 9; slot++) if (menu.getSlot(slot).hasItem()) mc.gameMode.handleInventoryMouseClick(menu.containerId, slot, 0, ClickType.QUICK_MOVE, mc.player);
    }

    static boolean hasLoot(Corpse c) {
        // True when a matching bag is nearby; the bag's contents are not checked.
        return bagOf(c) != null;
    }

    /// Reports a body's resting position to its bag once, when the ragdoll sleeps
    /// or four seconds after birth or the last hand release.
    static void reportRest(Corpse c, double now) {
        if (c.lootReported || c.knockdown || c.invalid) return;
        // Example: born at 10.0, never handled and still awake: waiting at 13.9, reporting at
        // 14.0. After a hand release, the four seconds count from handReleasedAt.
        if (!c.ragdoll.isSleeping() && now - (c.handMoved ? c.handReleasedAt : c.born) < 4) return;
        // Latched before the server check, so without the mod the report is never tried again.
        c.lootReported = true;
        c.handMoved = false;
        if (!ClientNet.serverHasMod()) return;
        Vector3d p = c.mainBody().pos;
        LootBag bag = bagOf(c);
        if (bag == null) return;
        ClientNet.send(new LootBodyPacket(bag.getId(), p.x, p.y, p.z, false));
    }

    /// Draws the bag as a bundle lying flat, turned by its id; hidden while its body is shown.
    static final class Renderer extends SimpleEntityRenderer<LootBag> {
        Renderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0.25F;
        }

        @Override
        public boolean shouldRender(LootBag bag, Frustum frustum, double x, double y, double z) {
            // Hidden while the body is shown, so the body and bag are never both drawn.
            return !bodyShown(bag) && super.shouldRender(bag, frustum, x, y, z);
        }

        @Override
        protected void draw(LootBag bag, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
            if (bagStack == null) bagStack = new ItemStack(Items.BUNDLE);
            pose.pushPose();
            pose.translate(0, 0.05, 0);
            // Each bag gets its own turn so neighbouring bags don't all line up.
            pose.mulPose(Axis.YP.rotationDegrees(bag.getId() * 47 % 360));
            // Turning -90 degrees about X lays the item flat on the ground.
            pose.mulPose(Axis.XP.rotationDegrees(-90));
            pose.scale(0.9F, 0.9F, 0.9F);
            // The bag's id is passed as the seed, so each bag's render stays stable from frame to
            // frame.
            Minecraft.getInstance().getItemRenderer().renderStatic(bagStack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, bag.level(), bag.getId());
            pose.popPose();
        }
    }

}
