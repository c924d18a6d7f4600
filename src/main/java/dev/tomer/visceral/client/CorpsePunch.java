/*
 * Handles a left click, or an attack-key trigger, aimed at a ragdoll corpse on the client. onMouse
 * and onAttackEvent filter the press, find the aimed body with aim, and ask GrabInput.route what
 * to do with it. The answer is to punch at once, to slash or strike through swingAtBody, or to
 * queue a Pending hit. A queued hit is settled by whichever comes first: modSwingLanded when a
 * combat mod's swing lands, bladeTouched when the blade reached the body, or the fallback in tick
 * once GrabInput says it is due. The pending hit, the press flag, the slash bout and the fallback
 * record are plain static fields with no locking, read and written by all of these calls.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.compat.BetterCombatAttacks;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.EpicFightSweeps;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.tie.Ties;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Routes a left click aimed at a body: a punch, a strike or slash with the held weapon,
 * or a hit deferred until the swing of the hand (or of a combat mod) has had its chance.
 */
final class CorpsePunch {

    private CorpsePunch() {}

    /**
     * A hit waiting on its swing. It carries everything needed to hit this body later:
     * the part, the point on it, the ray, the weapon, and when it was queued.
     *
     * @param held        whether the hand carried something when the click was made
     * @param waitsForMod whether a combat mod's swing is expected to answer it
     */
    private record Pending(
        Corpse corpse,
        RigidBody body,
        Vector3d local,
        Vec3 eye,
        Vec3 look,
        double at,
        WeaponType weapon,
        boolean held,
        boolean waitsForMod) {}

    /** The hit awaiting its swing, or {@code null}. */
    @Nullable
    private static Pending pending;

    /** The corpse a fallback hit landed on most recently, and when. */
    @Nullable
    private static Corpse fellBackOn;

    /**
     * Time of that fallback hit, read together with the corpse by fellBackOn(Corpse, double)
     * through GrabInput.quietAfterFallback.
     */
    private static double fellBackAt = -10;

    /** Whether the lookup of {@code shouldDisableVanillaAttack} has been tried yet. */
    private static boolean efAskTried;

    /**
     * The shouldDisableVanillaAttack method once it is found. It stays null when the lookup
     * failed, and it is reset to null after a call throws, so later clicks use battle mode alone.
     */
    @Nullable
    private static Method efVanillaOff;

    /** Set once a held press has struck a body, so holding the button strikes only once. */
    private static boolean swungThisPress;

    /** Strokes into the current bout of slashes. */
    private static int slashes;

    /**
     * Runs before the mouse press is handled. Only a fresh press of an attack button, with a
     * player and a level and no screen open, goes further. The checks then run in priority order,
     * and each one cancels the press and stops: tied hands, a foreign grab, a throw to the mouth,
     * a living grab, a carried corpse.
     */
    static void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (event.getAction() != GLFW.GLFW_PRESS
            || player == null
            || mc.screen != null
            || mc.level == null
            || player.isSpectator()
            || !attackButton(mc, event.getButton())) return;

        if (Ties.handsTied(player)) {
            event.setCanceled(true);
            return;
        }

        if (ForeignGrab.active()) {
            ForeignGrab.click();
            event.setCanceled(true);
            return;
        }

        if (CarnivoreKeys.throwToMouth()) {
            event.setCanceled(true);
            return;
        }

        // A living grab throws on the click, unless a corpse is being carried as well.
        if (!CorpseDrag.isHolding() && LivingGrab.active()) {
            LivingGrab.toss();
            event.setCanceled(true);
            return;
        }

        // A carried body takes the click before any aiming is done.
        if (CorpseDrag.isHolding()) {
            // With charged throws on, the click only starts the charge; otherwise the carried
            // corpse is tossed at once.
            if (ThrowCharge.enabled()) ThrowCharge.begin(RenderState.now());
            else CorpseDrag.toss();
            event.setCanceled(true);
            return;
        }

        // These cases return without cancelling, so the press goes on to the game unchanged.
        if (player.isUsingItem() || player.isHandsBusy() || !CorpseDrag.canHold(player)) return;
        if (Drowsy.asleep(player)) return;

        if (ClientTethers.onLeftPress(mc, player)) { event.setCanceled(true); return; }

        if (digsThrough(mc, player)) return;

        Aim aim = aim(mc, player);
        // Tells the router whether the crosshair rests on a living entity, apart from any corpse
        // that was aimed at.
        boolean liveMob = mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity().isAlive();

        // The first argument is always false here. The router also gets whether a body is aimed
        // at, Epic Fight's swing, what the hand carries, and Better Combat's swing.
        GrabInput.Click click = GrabInput.route(
            false, aim != null, liveMob, efSwings(player), held(player.getMainHandItem()), modSwings(player));

        if (click == GrabInput.Click.PUNCH) {
            punch(player, aim);
        }
        else if (click == GrabInput.Click.PUNCH_AFTER_SWING) {
            // A bare-hand hit that waits on the swing. WeaponType.NONE, held false and waitsForMod
            // false mean modSwingLanded ignores it, so only the fallback in tick or bladeTouched
            // settles it.
            pending = new Pending(aim.pick.corpse(), aim.pick.body(), aim.pick.local(), aim.eye, aim.look,
                RenderState.now(), WeaponType.NONE, false, false);
        }
        else if (click == GrabInput.Click.SWING) awaitSwing(player, aim);

        // Whether the press is swallowed depends only on the chosen click, through
        // GrabInput.takesPress; punching or queuing does not cancel it by itself.
        event.setCanceled(GrabInput.takesPress(click));
    }

    /**
     * Should a left click aimed at a block dig rather than strike a body?
     * Yes when sneaking, or holding a pickaxe, shovel or hoe, or shears that are not used for butchery.
     */
    static boolean digsThrough(Minecraft mc, LocalPlayer player) {
        // Only a block under the crosshair can be dug. With an entity or nothing aimed this
        // returns false, even when sneaking.
        if (mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK) return false;
        Item held = player.getMainHandItem().getItem();
        // Shears count as a digging tool only while butchery is off; with butchery on they strike
        // bodies instead.
        boolean shears = held instanceof ShearsItem && !Butchery.on();
        return player.isShiftKeyDown()
            || held instanceof PickaxeItem || held instanceof ShovelItem
            || held instanceof HoeItem || shears;
    }

    /** Whether shears butcher bodies. */
    private static boolean shearsButcher() {
        return Butchery.on();
    }

    /** What the hand carries, for {@link GrabInput#held}. */
    static GrabInput.Held held(ItemStack stack) {
        // The empty hand is answered first, so the item checks below never see an empty stack.
        if (stack.isEmpty()) return GrabInput.Held.EMPTY;
        // Butchering shears strike a body as a blunt tool.
        if (stack.getItem() instanceof ShearsItem && shearsButcher()) return GrabInput.Held.BLUNT;
        // Every other item is classed by GrabInput from the auto-detected weapon kind, the weapon
        // type and whether the item is a block.
        return GrabInput.held(false, AutoDetect.weaponKind(stack.getItem(), true), WeaponType.of(stack),
            stack.getItem() instanceof BlockItem);
    }

    /** Does Better Combat swing the main-hand item itself? */
    private static boolean modSwings(LocalPlayer player) {
        return BetterCombatAttacks.swings(player.getMainHandItem());
    }

    /**
     * Does Epic Fight swing on this left click? Its own
     * {@code ControlEngine#shouldDisableVanillaAttack} is looked up once, by reflection; when it is
     * missing or fails, Epic Fight's battle mode is taken as its swing.
     */
    static boolean efSwings(LocalPlayer player) {
        // Outside Epic Fight's battle mode there is no Epic Fight swing, and the reflective lookup
        // is not attempted.
        if (!EpicFightSweeps.epicFightMode(player)) return false;
        // The lookup runs at most once. efAskTried stays true even when it failed, so a missing
        // class is warned about only on that one try.
        if (!efAskTried) {
            efAskTried = true;
            try {
                efVanillaOff = Class.forName("yesman.epicfight.client.events.engine.ControlEngine")
                    .getMethod("shouldDisableVanillaAttack");
            } catch (Throwable t) {
                LogOnce.warn("Epic Fight's own attack check (its battle mode is taken as its swing)", t);
            }
        }
        // off stays null when no method is available, and GrabInput.efSwings receives it so.
        // Boolean.TRUE.equals turns a null or non-Boolean result into false.
        Boolean off = null;
        if (efVanillaOff != null) try {
            off = Boolean.TRUE.equals(efVanillaOff.invoke(null));
        } catch (Throwable t) {
            // A method that threw once is dropped, so every later click goes straight to the
            // battle-mode answer.
            efVanillaOff = null;
            LogOnce.warn("Epic Fight's own attack check (now off: its battle mode is taken as its swing)", t);
        }
        return GrabInput.efSwings(true, off);
    }

    /** The attack key mapping was triggered: route it to a body when one is aimed at. */
    static void onAttackEvent(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        // When Epic Fight swings, or the click digs a block, the key trigger is left to the game
        // untouched.
        if (efSwings(player)) return;
        if (digsThrough(mc, player)) return;

        boolean liveMob = mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity().isAlive();
        // No corpse is searched for when a living entity is targeted, so aim stays null and the
        // router sees no body.
        Aim aim = liveMob ? null : aim(mc, player);
        // Epic Fight's swing is passed as false because the early return above has already ruled
        // it out.
        GrabInput.Click click = GrabInput.route(
            false, aim != null, liveMob, false,
            held(player.getMainHandItem()), modSwings(player));

        switch (click) {
            case PUNCH -> {
                punch(player, aim);
                // punch already swings the hand, so the key's own swing is turned off and the hand
                // does not swing twice.
                event.setCanceled(true);
                event.setSwingHand(false);
            }
            case SLASH -> swingAtBody(event, mc, player, aim, true);
            case STRIKE -> swingAtBody(event, mc, player, aim, false);
            case PUNCH_AFTER_SWING -> pending = new Pending(aim.pick.corpse(), aim.pick.body(), aim.pick.local(),
                aim.eye, aim.look, RenderState.now(), WeaponType.NONE, false, false);
            case SWING -> awaitSwing(player, aim);
            default -> {}
        }
    }

    /**
     * Deals the body hit for a slash or a strike and decides whether the game's own attack goes
     * ahead. tick clears swungThisPress when the key is released. A slash that
     * BcCorpseSwings.vanilla does not take falls back to a plain hit with the held weapon.
     */
    private static void swingAtBody(
        InputEvent.InteractionKeyMappingTriggered event, Minecraft mc, LocalPlayer player, Aim aim, boolean cuts) {

        // Only the first stroke of a held press hits the body.
        boolean first = !swungThisPress;
        if (first) {
            swungThisPress = true;
            if (!cuts || !slash(player, aim)) hit(player, aim.pick.corpse(), aim.pick.world(), aim.eye, aim.look, WeaponType.of(player));
        }

        // When the router says the body takes the attack, the vanilla attack is cancelled. The
        // hand swings and the attack strength resets only on the first stroke, so held repeats
        // neither animate nor reset the cooldown.
        if (GrabInput.bodyTakesTheAttack(mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY)) {
            event.setCanceled(true);
            event.setSwingHand(first);
            if (first) player.resetAttackStrengthTicker();
        }
    }

    /** When the last slash at a body began. */
    private static double lastSlash = -10;
    /** Seconds between slashes within which they count as one bout. */
    private static final double SLASH_ENDS = 1.5;

    /**
     * Delivers one slash of the current bout to the aimed body.
     *
     * @return whether the slash was taken
     */
    private static boolean slash(LocalPlayer player, Aim aim) {
        double now = RenderState.now();
        // A slash within SLASH_ENDS seconds of the one before continues the bout; a longer gap
        // restarts the count at 0. Slashes at 0.0, 1.0 and 2.0 give 0, 1 and 2; one at 4.0, 2.0
        // after the last, gives 0 again.
        slashes = now - lastSlash <= SLASH_ENDS ? slashes + 1 : 0;
        lastSlash = now;
        // The aimed world point is turned into a Minecraft Vec3. The result tells swingAtBody
        // whether a plain hit is still needed.
        return BcCorpseSwings.vanilla(player, aim.pick.corpse(), new Vec3(aim.pick.world().x, aim.pick.world().y, aim.pick.world().z), slashes);
    }

    /** Queues the hit until the swing lands, or until {@link #tick} falls back to it. */
    private static void awaitSwing(LocalPlayer player, Aim aim) {
        // The hit waits for a combat mod only when Better Combat swings this item, Epic Fight does
        // not, and BcCorpseSwings is listening. The weapon type is captured now, so switching
        // items before the fallback does not change it.
        boolean waits = !efSwings(player) && modSwings(player) && BcCorpseSwings.listening();
        pending = new Pending(aim.pick.corpse(), aim.pick.body(), aim.pick.local(), aim.eye, aim.look, RenderState.now(),
            WeaponType.of(player), true, waits);
    }

    /** A combat mod's swing landed: deal the hit it was waited on for. */
    static void modSwingLanded(Player player) {
        // pending is read once into a local, so the checks and the hit use the same queued value.
        Pending p = pending;
        Minecraft mc = Minecraft.getInstance();
        // Only a hit queued to wait for a mod, and only the local player's swing, is answered
        // here; any other queued hit stays in place.
        if (p == null || !p.waitsForMod || player != mc.player || mc.player == null) return;
        pending = null;
        // The slot is cleared before the check, so a body that has gone simply drops the hit.
        if (stillThere(p)) fallBack(mc.player, p);
    }

    /** Was this corpse the target of a fallback hit recently enough to keep it quiet? */
    static boolean fellBackOn(Corpse c, double now) {
        // The corpse is compared by identity; GrabInput.quietAfterFallback decides from the two
        // times whether it is still recent.
        return fellBackOn == c && GrabInput.quietAfterFallback(fellBackAt, now);
    }

    /** The corpse and the part the hit names are both still there. */
    private static boolean stillThere(Pending p) {
        // A target counts as gone when the corpse is marked invalid, when the hit's part is
        // disabled, or when the ragdoll manager no longer lists the corpse.
        return !p.corpse.invalid
            && !p.body.disabled
            && RagdollManager.get().corpses().contains(p.corpse);
    }

    /**
     * Records this corpse and time for fellBackOn, then hits the part where it is now. The stored
     * local point is carried to world space by the body's present transform, so a body that moved
     * since the click is hit on the same spot. Eye, look and weapon remain those of the click.
     */
    private static void fallBack(LocalPlayer player, Pending p) {
        fellBackOn = p.corpse;
        fellBackAt = RenderState.now();
        hit(player, p.corpse, p.body.localToWorld(p.local, new Vector3d()), p.eye, p.look, p.weapon);
    }

    /** The local player's blade touched this corpse, so its queued hit is no longer needed. */
    static void bladeTouched(Player player, Corpse c) {
        Pending p = pending;
        // Clears the queued hit only when it targets this same corpse object and the touch came
        // from the local player.
        if (p != null && p.corpse == c && player == Minecraft.getInstance().player) pending = null;
    }

    /**
     * Runs every client tick: clears the press once the attack key is released, and deals or drops
     * the {@link #pending} hit.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Releasing the attack key re-arms swungThisPress, so the next press can strike a body
        // again.
        if (!mc.options.keyAttack.isDown()) swungThisPress = false;
        Pending p = pending;
        if (p == null) return;
        // A queued hit is dropped when the player or its target is gone, or when a mod-awaited hit
        // has gone stale. Otherwise it is dealt once GrabInput.fallbackDue says the wait is over,
        // given the queue time, whether the hand held something and whether a mod was awaited.
        if (mc.player == null || !stillThere(p)
            || (p.waitsForMod && GrabInput.fallbackStale(p.at, RenderState.now())))
            pending = null;
        else if (GrabInput.fallbackDue(p.at, RenderState.now(), p.held, p.waitsForMod)) {
            pending = null;
            fallBack(mc.player, p);
        }
    }

    // ---- aim selection -----------------------------------------------------

    /** The picked body together with the eye and look it was picked with. */
    private record Aim(CorpseDrag.Pick pick, Vec3 eye, Vec3 look) {}

    /** The body the cursor rests on, or {@code null}. */
    @Nullable
    private static Aim aim(Minecraft mc, LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1);
        double reach = Reach.entity(player);
        boolean onBlock = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK;
        // With no block aimed at, the block distance is the full reach.
        double blockDist = onBlock ? mc.hitResult.getLocation().distanceTo(eye) : reach;
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);

        double now = RenderState.now();
        // The search along the look ray stops at GrabInput.punchLimit of the reach and the block
        // distance. The filter skips knocked-down corpses and any that notThere rejects without an
        // eye point.
        CorpseDrag.Pick p = CorpseDrag.pick(origin, dir, GrabInput.punchLimit(reach, blockDist),
            c -> !c.knockdown && notThere(c, player, now, null, null) == null, false);

        // The pick is checked again with the eye point and the part, which adds the test for the
        // eye lying inside the part.
        GrabInput.NotThere why = p == null ? null : notThere(p.corpse(), player, now, origin, p.body());
        if (p != null && why == null) return new Aim(p, eye, look);

        if (onBlock) {
            // The click goes to the block; note which body it passed, if any.
            CorpseDrag.Pick was = why != null ? p : CorpseDrag.pick(origin, dir,
                Math.min(reach, blockDist + 0.12), c -> !c.knockdown, false);
            if (was != null) note(was.corpse(), why != null ? why : notThere(was.corpse(), player, now, origin, was.body()));
        }
        return null;
    }

    /** Why a punch should not reach this corpse, or {@code null} when it may. */
    @Nullable
    private static GrabInput.NotThere notThere(Corpse c, LocalPlayer player, double now, @Nullable Vector3d origin,
        @Nullable RigidBody part) {
        // Frames since the corpse was last drawn. A corpse never drawn (negative drawnFrame)
        // counts as unseen for Long.MAX_VALUE frames.
        long since = c.drawnFrame < 0 ? Long.MAX_VALUE : RenderState.frame - c.drawnFrame;
        // The origin lies inside the part's box.
        boolean inside = origin != null && part != null
            && PickMath.enter(origin, new Vector3d(0, 1, 0), part.pos, part.rot, part.halfExtents, 0) == 0.0;
        // The verdict combines frames unseen, how far the corpse has sunk by now, whether it is
        // the player's own body, and the inside test.
        return GrabInput.punchable(since, c.sinkOffset(now), c.entity == player, inside);
    }

    /** Kinds of passed-over bodies already logged, so each is logged once. */
    private static final EnumSet<GrabInput.NotThere> NOTED = EnumSet.noneOf(GrabInput.NotThere.class);

    private static void note(Corpse c, @Nullable GrabInput.NotThere why) {
        // Each reason is logged only the first time, because NOTED.add returns false for a reason
        // already present. The body is described as a skeleton, as sinking when its sink offset is
        // positive, or as a body.
        if (why != null && NOTED.add(why)) Visceral.LOGGER.info(
            "Visceral: a click went to the block, past a body that is not there to see ({}: {}, {})",
            why.name().toLowerCase(Locale.ROOT), EntityType.getKey(c.entity.getType()),
            c.skeletal ? "skeleton" : c.sinkOffset(RenderState.now()) > 0 ? "sinking" : "body");
    }

    /**
     * Hits the aimed world point with the current weapon type, then swings the main hand and
     * resets the attack cooldown.
     */
    private static void punch(LocalPlayer player, Aim aim) {
        hit(player, aim.pick.corpse(), aim.pick.world(), aim.eye, aim.look, WeaponType.of(player));
        player.swing(InteractionHand.MAIN_HAND);
        player.resetAttackStrengthTicker();
    }

    /** Applies a hit to the corpse locally, at the given point, from the given ray and weapon. */
    private static void hit(LocalPlayer player, Corpse c, Vector3d at, Vec3 eye, Vec3 look, WeaponType weapon) {
        // Damage is the player's ATTACK_DAMAGE attribute. A blunt weapon first asks BluntBlows for
        // the hit, and any other weapon, or no answer, gets a plain melee hit.
        float damage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        var blunt = weapon == WeaponType.BLUNT ? BluntBlows.onBody(player, new Vec3(at.x, at.y, at.z), eye, damage) : null;
        // The push direction is the look vector with its vertical part scaled by 0.4 and raised by
        // 0.1, then normalised. A look of (0.6, -0.8, 0) becomes (0.6, -0.22, 0), about (0.94,
        // -0.34, 0).
        HitInfo hit = blunt != null ? blunt : new HitInfo(
            new Vec3(at.x, at.y, at.z), new Vec3(look.x, look.y * 0.4 + 0.1, look.z).normalize(), eye,
            HitKind.MELEE, PartHint.NONE,
            damage, 0f, 0f, weapon);
        // The hit is applied only locally, with the velocity change that RagdollManager.deltaV
        // derives from it.
        CorpseHits.local(c, hit, RagdollManager.deltaV(hit), RenderState.now());
    }

    /** Is this mouse button the attack key, or Epic Fight's attack key? */
    private static boolean attackButton(Minecraft mc, int button) {
        // Epic Fight's attack key counts as well when it exists and is bound to this mouse button.
        if (mc.options.keyAttack.matchesMouse(button)) return true;
        KeyMapping ef = CorpseDrag.efAttackKey();
        return ef != null && ef.matchesMouse(button);
    }

}
