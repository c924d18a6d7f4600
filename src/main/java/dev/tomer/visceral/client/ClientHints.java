/*
 * Works out a one-line prompt for the player's current aim, caches it, and draws it under the
 * crosshair, or draws a syringe progress bar instead. tick recomputes the cached prompt only on
 * every fourth call, so render may show a prompt up to three calls old. lineFor checks the cases
 * in a fixed priority order, and the first one that matches decides the prompt. used and usedDown
 * count down persistent config counters, so body prompts stop once the player has used the feature
 * enough times.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.platform.Reach;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/// Context-sensitive prompt text under the crosshair, refreshed every fourth tick.
final class ClientHints {
    /**
     * Written only by tick and read by render; null means no text is drawn.
     */
    @Nullable
    private static Component line;
    /**
     * Only its remainder by four matters. After wrapping past Integer.MAX_VALUE the value becomes
     * MIN_VALUE, which is divisible by four, so the cadence stays every fourth call.
     */
    private static int ticks;

    private ClientHints() {
    }

    /// Spends one of the remaining body hints.
    static void used() {
        // The counter stops at zero and never goes negative. Saving the spec writes the lowered
        // count to the config so it is kept.
        int left = VisceralConfig.CLIENT.bodyHints.get();
        if (left > 0) {
            VisceralConfig.CLIENT.bodyHints.set(left - 1);
            VisceralConfig.CLIENT_SPEC.save();
        }
    }

    /// Spends one of the remaining down hints.
    static void usedDown() {
        // Same countdown as used, but on the separate downHints counter.
        int left = VisceralConfig.CLIENT.downHints.get();
        if (left > 0) {
            VisceralConfig.CLIENT.downHints.set(left - 1);
            VisceralConfig.CLIENT_SPEC.save();
        }
    }

    static void tick() {
        if (++ticks % 4 != 0) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Clearing to null at once hides the prompt when a screen opens, the player dies or enters
        // the dying state, so no stale prompt lingers.
        line = player != null && mc.screen == null && player.isAlive() && !ClientDying.inDying() ? lineFor(mc, player) : null;
    }

    @Nullable
    private static Component lineFor(Minecraft mc, LocalPlayer player) {
        // The first match wins. A down-bar hint hides every other prompt, and holding or grabbing
        // anything hides all the prompts below.
        if (DownBar.down()) return DownBar.hint();
        if (CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active()) return null;

        Player dying = dyingAimed(mc, player);
        if (dying != null) return Component.translatable("visceral.hint.dying", dying.getDisplayName());

        // Aiming at something tethered: the attack key releases it.
        if (ClientNet.serverHasMod() && ClientTethers.aimedTethered(mc, player) != null) {
            // Shows the name of the key currently bound to attack, so rebinding changes the text.
            return Component.translatable("visceral.hint.release", mc.options.keyAttack.getTranslatedKeyMessage());
        }

        // bodyHints is lowered by used after each search, so body prompts disappear after that
        // many searches.
        if (VisceralConfig.CLIENT.bodyHints.get() <= 0 || !VisceralConfig.CLIENT.corpseDragging.get()) return null;
        // Hero serum grabs bodies differently, so it gets its own prompt.
        if (HeroSerum.powered(player)) return heroLine(mc, player);
        Corpse c = ClientLoot.aimedBody(mc, player);
        if (c == null || c.knockdown) return null;
        // Dragging needs sneak when the use key searches the body or the main hand isn't free.
        boolean loot = ClientNet.serverHasMod() && ClientLoot.hasLoot(c);
        // && binds tighter than ||, so sneak is (loot and no search key bound) or main hand not
        // free. Example: a looted body, no search key and an empty hand gives true, because the
        // plain use key searches.
        boolean sneak = loot && !BodyKeys.bound(BodyKeys.SEARCH) || !CorpseDrag.handFree(player.getMainHandItem(), false);
        Component drag = Component.translatable("visceral.hint.drag", BodyKeys.dragName(sneak));
        return loot ? Component.translatable("visceral.hint.search", BodyKeys.searchName())
            .append(" \u00b7 ").append(drag) : drag;
    }

    /// The prompt for a hero-serum player aiming at a body: grab, plus search when it has loot.
    @Nullable
    private static Component heroLine(Minecraft mc, LocalPlayer player) {
        // Unlike lineFor, a missing or knocked-down corpse still gets the grab prompt here. Only
        // the search part depends on the corpse.
        if (!HeroReach.aims(player, false)) return null;
        Corpse c = ClientLoot.aimedBody(mc, player);
        boolean loot = c != null && !c.knockdown && ClientNet.serverHasMod() && ClientLoot.hasLoot(c);
        // The main hand is not checked here; only the search key binding decides sneak.
        boolean sneak = loot && !BodyKeys.bound(BodyKeys.SEARCH);
        Component grab = Component.translatable("visceral.hint.grab", BodyKeys.dragName(sneak));
        return loot ? Component.translatable("visceral.hint.search", BodyKeys.searchName())
            .append(" \u00b7 ").append(grab) : grab;
    }

    /// The dying player under the crosshair -- by entity hit, or by a ray through
    /// the ragdoll of a knocked-down dying player.
    @Nullable
    private static Player dyingAimed(Minecraft mc, LocalPlayer player) {
        // A direct crosshair hit on another dying player wins before any ragdoll test.
        if (mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity() instanceof Player p && p != player && Dying.isDying(p)) return p;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);
        // Example: entity reach 3 gives 4. Reach 6 would give 7 but is capped to 5.
        double reach = Math.min(5, Reach.entity(player) + 1);
        // The first qualifying ragdoll the ray hits within reach is returned, not necessarily the
        // nearest. t[0] receives the hit distance along the unit view vector.
        for (Corpse c : RagdollManager.get().corpses()) {
            if (!c.invalid && c.knockdown && c.entity != player && c.entity instanceof Player owner && Dying.isDying(owner)) {
                double[] t = new double[1];
                if (c.ragdoll.raycast(origin, dir, t) != null && t[0] < reach) return owner;
            }
        }
        return null;
    }

    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Hidden GUI suppresses both the syringe bar and the text.
        if (player == null || mc.options.hideGui) return;
        int x = width / 2;
        int y = height / 2 + 10;

        // Using a syringe: a slim progress bar under the crosshair.
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof SyringeItem) {
            // The bar fills over 20 ticks of use and then stays full. Example: 10 ticks gives 0.5,
            // so 12 of 24 pixels are lit.
            float f = Math.min(1, player.getTicksUsingItem() / 20f);
            g.fill(x - 12, y, x + 12, y + 2, 0x90000000);
            g.fill(x - 12, y, x - 12 + Math.round(24 * f), y + 2, 0xE0E8E8E8);
            // The syringe bar replaces the prompt text while it is shown.
            return;
        }

        Component text = line;
        if (text != null) {
            // Drawn 8 pixels lower while the grip indicator is shown, so the two do not overlap.
            g.drawCenteredString(mc.font, text, x, y + 2 + (GripIndicator.shown() ? 8 : 0), 0xD8D8D8);
        }
    }
}
