/*
 * Tracks the local player's down-and-dying timeline on the client as RenderState timestamps, where
 * a negative value always means "not set" and every reader checks the sign before subtracting.
 * Server messages arrive through onState, onCause and onBleedOut, and the dying screen reads the
 * result through optionsAlpha and the suppliers installed in the static block. After leaving dying
 * without a revive, diedAt and diedPlayer keep inDying true for up to DEATH_WAIT seconds, until
 * onDeathScreen, respawnNow, a new down or clear ends the wait. Respawn takes two steps:
 * chooseRespawn sends the request and sets a flag, and respawnNow uses that flag once.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.net.DyingPacket;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.client.event.InputEvent;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

/**
 * Client state for the dying screen: when the local player went down, when
 * they died, and what the {@link DyingScreen} should show. The server decides,
 * the client only times.
 */
public final class ClientDying {
	/** {@link RenderState} time the local player went down; negative when up. */
	private static double since = -1;
	/** {@link RenderState} time the player hurried the screen, or negative. */
	private static double hurriedAt = -1;
	/** {@link RenderState} time the local player died out of the dying state, or negative. */
	private static double diedAt = -1;
	/** The player instance that died at {@link #diedAt}. */
	@Nullable
	private static LocalPlayer diedPlayer;
	/** Respawn was chosen and is waiting for {@link #respawnNow()}. */
	private static boolean respawnChosen;
	/**
	 * {@link RenderState} time the body bleeds out, or negative. Sent on its own,
	 * so it can't be derived from {@link #since}.
	 */
	private static double bleedsOutAt = -1;
	/** What brought the body down, or null when there is nothing to say. */
	@Nullable
	private static Component cause;

	/** Seconds after death the client keeps waiting before the death screen. */
	static final double DEATH_WAIT = 3.0;
	/** Seconds before the options start to show, and how long they take to fade in. */
	static final double OPTIONS_DELAY = 0.4, OPTIONS_FADE = 1.6;
	/** The fade once the screen has been hurried. */
	static final double HURRIED_FADE = 0.3;

	private ClientDying() {
	}

	/** True while the local player is dying or has just died out of it. */
	public static boolean inDying() {
		var p = Minecraft.getInstance().player;
		// The identity check against diedPlayer means a LocalPlayer object other than the one
		// recorded at death ends the wait at once.
		return p != null && (Dying.isDying(p) || waitsForDeath(diedAt, RenderState.now(), p.isAlive(), p == diedPlayer));
	}

	/** Whether a recent death still holds back the death screen. */
	static boolean waitsForDeath(double diedAt, double now, boolean alive, boolean samePlayer) {
		// Example: died at 10.0 and alive, so at 12.5 the gap 2.5 < 3 keeps waiting, while at 13.0
		// the gap is exactly 3.0 and the wait ends; a dead or different player never waits.
		return diedAt >= 0 && samePlayer && alive && now - diedAt < DEATH_WAIT;
	}

	/** The death screen took over; stop waiting. */
	static void onDeathScreen() {
		diedAt = -1;
		diedPlayer = null;
	}

	/** A body went down or came back up, or died while down. */
	static void onState(int id, boolean dying, boolean revived) {
		var mc = Minecraft.getInstance();
		// The patch-up runs for any player entity with this id, not only the local one, and before
		// the local-player check.
		if (revived && mc.level != null && mc.level.getEntity(id) instanceof Player back) {
			patchUp(back);
		}
		if (mc.player != null && id == mc.player.getId()) {
			if (dying) {
				// A fresh down resets every timer and flag so nothing from an earlier down leaks
				// in; bleedsOutAt stays unset until a separate onBleedOut arrives.
				since = RenderState.now();
				bleedsOutAt = -1;
				hurriedAt = -1;
				diedAt = -1;
				diedPlayer = null;
				respawnChosen = false;
				cause = null;
				mc.setScreen(new DyingScreen());
			} else {
				since = -1;
				hurriedAt = -1;
				bleedsOutAt = -1;
				cause = null;
				// A revive is no death: nothing to wait out.
				diedAt = revived ? -1 : RenderState.now();
				// Only a real death records the player instance that the wait is tied to.
				diedPlayer = revived ? null : mc.player;
				// On a death the respawn flag is kept, so a respawn already chosen can still go
				// through respawnNow.
				if (revived) respawnChosen = false;
				// Only the dying screen is closed; any other open screen is left alone.
				if (mc.screen instanceof DyingScreen) mc.setScreen(null);
			}
		}
	}

	/** What brought the body down; an empty message clears it. */
	static void onCause(Component message) {
		cause = message.getString().isEmpty() ? null : message;
	}

	/** The body gives out {@code seconds} from now. */
	static void onBleedOut(int seconds) {
		// Stored as an absolute time; a negative count gives a past time, which the bleed-out
		// supplier shows as 0.
		bleedsOutAt = RenderState.now() + seconds;
	}

	/** Whole again: drop this client's wounds, stuck projectiles and burns on the body. */
	static void patchUp(Player p) {
		VoxelDamage.patchUp(p);
		LivingWounds.forget(p);
		StuckProjectiles.forget(p);
		Burns.forget(p);
	}

	/** How much the options show right now, [0, 1]. */
	static float optionsAlpha() {
		return optionsAlpha(RenderState.now(), since, hurriedAt);
	}

	/** Pure form of {@link #optionsAlpha()}. */
	static float optionsAlpha(double now, double since, double hurriedAt) {
		if (since < 0) return 0f;
		// Hurrying brings the options in sooner and faster.
		var shut = since + 4.0;
		double delay = OPTIONS_DELAY, fade = OPTIONS_FADE;
		if (hurriedAt >= 0) {
			shut = Math.min(shut, hurriedAt + 0.35);
			delay = 0;
			fade = HURRIED_FADE;
		}
		// Clamped so times before the fade give 0 and times after it give 1.
		return (float) Math.max(0, Math.min(1, (now - shut - delay) / fade));
	}

	/** The player hurries the screen; counts only once, and only when the eyelids allow it. */
	static void hurry() {
		// since must be set and hurriedAt still negative, so a second press or a press while up
		// does nothing.
		if (since >= 0 && hurriedAt < 0 && EyeLids.mayHurry(RenderState.now() - since)) {
			hurriedAt = RenderState.now();
			EyeLids.hurry();
		}
	}

	/** Reopens the dying screen whenever the dying player has none open. */
	static void tick() {
		var mc = Minecraft.getInstance();
		var p = mc.player;
		if (p == null) return;
		if (Dying.isDying(p) && p.isAlive() && mc.screen == null) {
			// If the screen is reopened without a recorded down time, the timer starts now and any
			// old hurry is dropped; a running timer is kept.
			if (since < 0) {
				since = RenderState.now();
				hurriedAt = -1;
			}
			mc.setScreen(new DyingScreen());
		}
	}

	/** Respawn was clicked: tell the server, respawn when it answers. */
	static void chooseRespawn() {
		// Only marks the choice; the actual respawn waits for respawnNow once the server answers.
		respawnChosen = true;
		ClientNet.send(DyingPacket.respawn());
	}

	/** Respawns the local player if respawn was chosen. */
	static boolean respawnNow() {
		var p = Minecraft.getInstance().player;
		if (respawnChosen && p != null) {
			// The flag and death wait are cleared before respawning, so a second call returns
			// false.
			respawnChosen = false;
			diedAt = -1;
			diedPlayer = null;
			p.respawn();
			return true;
		}
		return false;
	}

	/** Leaves the world for the title or server list screen. */
	static void leave() {
		var mc = Minecraft.getInstance();
		// Read before disconnecting so the choice of screen matches the world being left.
		boolean local = mc.isLocalServer();
		if (mc.level != null) mc.level.disconnect();
		if (local) mc.disconnect(new GenericMessageScreen(Component.translatable("menu.savingLevel")));
		else mc.disconnect();
		var title = new TitleScreen();
		// The cast gives the conditional one common Screen type.
		mc.setScreen(local ? title : (Screen) new JoinMultiplayerScreen(title));
		clear();
	}

	/**
	 * A healing potion used on a dying player: the client names the body it
	 * means and asks the server to revive it.
	 */
	static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
		var mc = Minecraft.getInstance();
		var p = mc.player;
		// Returning false leaves the event untouched for vanilla handling.
		if (!event.isUseItem() || p == null || !ClientNet.serverHasMod()) return false;
		var hand = event.getHand();
		var stack = p.getItemInHand(hand);
		if (!stack.is(Items.POTION) || !Dying.heals(stack)) return false;
		// Use the vanilla hit if it is another dying player, else look for a downed body.
		Entity target = mc.hitResult instanceof EntityHitResult ehr ? ehr.getEntity() : null;
		// Falls back to ragdoll raycasting when the vanilla hit is missing, the local player, or
		// not dying.
		if (!(target instanceof Player tp) || tp == p || !Dying.isDying(tp)) target = aimedDyingBody(mc, p);
		if (target == null) return false;
		// The vanilla use is cancelled and the hand swung; the off-hand flag tells the server
		// which hand holds the potion.
		event.setCanceled(true);
		event.setSwingHand(true);
		ClientNet.send(DyingPacket.revive(target.getId(), hand == InteractionHand.OFF_HAND));
		return true;
	}

	/** The dying corpse the crosshair actually rests on, or null. */
	@Nullable
	private static Player aimedDyingBody(Minecraft mc, LocalPlayer p) {
		var eye = p.getEyePosition();
		var look = p.getViewVector(1);
		// Example: entity reach 3 gives min(5, 4) = 4; reach 4.5 would give 5.5, capped at 5.
		double reach = Math.min(5, Reach.entity(p) + 1);
		if (mc.hitResult instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
			// A block in the way shortens the reach to 0.3 past the hit point, so a body lying on
			// that block still counts but one behind it does not.
			reach = Math.min(reach, bhr.getLocation().distanceTo(eye) + 0.3);
		}
		var origin = new Vector3d(eye.x, eye.y, eye.z);
		var dir = new Vector3d(look.x, look.y, look.z);
		Player best = null;
		// Starting at reach means only hits closer than reach count, and each closer hit narrows
		// it further, so the nearest body wins.
		double bestT = reach;
		for (var c : RagdollManager.get().corpses()) {
			if (!c.invalid && c.knockdown && c.entity instanceof Player dp && dp != p && Dying.isDying(dp)) {
				// One-element array that receives the hit distance from raycast.
				double[] t = new double[1];
				if (c.ragdoll.raycast(origin, dir, t) != null && t[0] < bestT) {
					bestT = t[0];
					best = dp;
				}
			}
		}
		return best;
	}

	/** Disconnect / join a fresh world: nothing from a past life survives. */
	static void clear() {
		since = -1;
		hurriedAt = -1;
		diedAt = -1;
		diedPlayer = null;
		respawnChosen = false;
		bleedsOutAt = -1;
		cause = null;
		Dying.clearClient();
	}

	static {
		// Shows -1 when not down or no bleed-out is known; e.g. bleedsOutAt 20.0 at now 17.2 gives
		// ceil(2.8) = 3, and past times give 0.
		DyingScreen.bleedOutSeconds = () -> since < 0 || bleedsOutAt < 0 ? -1
				: (int) Math.max(0, Math.ceil(bleedsOutAt - RenderState.now()));
		DyingScreen.cause = () -> since < 0 ? null : cause;
	}
}
