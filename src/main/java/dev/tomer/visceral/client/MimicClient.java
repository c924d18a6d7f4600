/*
 * Keeps, by entity id, the form each masquerading player copies, builds a dummy living entity from
 * that form once, and draws the dummy in the player's place. Packets fill STATE through onPacket,
 * while joined and tick drop masks whose entity id or world no longer matches. Mimic.CLIENT_SIZE
 * is kept in step so the player's dimensions follow the form. onRenderPlayer cancels the player's
 * render, copies the player's motion onto the dummy with pose and renders it. The draw fields are
 * set only for the length of that render, so posed can recognise the dummy and draw the carnivore
 * mouth at its head. onRenderArm substitutes the dummy's arm in first person in the same way.
 */
package dev.tomer.visceral.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.Mimic;
import dev.tomer.visceral.chem.MimicForms;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.net.CarnivoreKeyPacket;
import dev.tomer.visceral.net.MimicPacket;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.client.event.RenderArmEvent;
import dev.tomer.visceral.platform.client.event.RenderPlayerEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * Client side of Mimic: keeps each masquerading player's form, builds a dummy entity from it and
 * draws the dummy in the player's place, first-person arm included, with the carnivore mouth at
 * the dummy's head.
 */
public final class MimicClient {

	static final KeyMapping KEY = new KeyMapping ("key.visceral.mimic",
			InputConstants.Type.KEYSYM, InputConstants.KEY_I, "key.categories.visceral");

	/** A player masquerading: the form being copied, its built dummy, and if building it failed. */
	private static final class Mimicked {
		/**
		 * Read by build for "type", "profile", "data", "baby", "look" and "gear"; it is never
		 * replaced, because a new form always comes in a new Mimicked.
		 */
		final CompoundTag form;
		/**
		 * Built lazily by dummyOf and then reused every frame, so its pose and walk state carry
		 * over between renders.
		 */
		@Nullable LivingEntity dummy;
		/**
		 * Set once a build returns null or throws, so dummyOf never retries this form.
		 */
		boolean failed;
		/** The player it belongs to, and the world it arrived in. */
		@Nullable UUID who;
		/**
		 * The world that was current when the packet came; tick removes the entry as soon as the
		 * client's world is a different object.
		 */
		@Nullable Level level;
		Mimicked (final CompoundTag f) { form = f; }
	}

	/**
	 * The mimicry for {@code e}, when it is bound to this same entity; an unbound one is bound to
	 * {@code e}'s UUID here.
	 */
	@Nullable private static Mimicked of (final Entity e) {
		// Skips the boxed lookup while nobody is mimicking.
		final Mimicked m = STATE.isEmpty () ? null : STATE.get (e.getId ());
		// The entry counts only when HideKey.sameEntity accepts its stored UUID against e; when it
		// accepts an unbound entry, the entry is bound to e so later checks compare against this
		// player.
		if (m != null && HideKey.sameEntity (e.getId (), m.who, e.getId (), e.getUUID ())) {
			if (m.who == null) m.who = e.getUUID ();
			return m;
		}
		return null;
	}

	/**
	 * An entity joined the client world: a mask left on its id by another player is dropped, and
	 * a held size is applied at once.
	 */
	static void joined (final Entity e) {
		// Entity ids are reused, so an entry whose UUID names a different entity is stale; an
		// entry with no UUID yet is kept and bound later by of.
		final Mimicked m = STATE.isEmpty () ? null : STATE.get (e.getId ());
		// same id, different player: the mask belonged to the old entity.
		if (m != null && m.who != null && !m.who.equals (e.getUUID ())) {
			STATE.remove (e.getId ());
			Mimic.CLIENT_SIZE.remove (e.getId ());
		}
		// A size that arrived before this entity was loaded, when onPacket had nothing to refresh,
		// takes effect here.
		if (Mimic.CLIENT_SIZE.containsKey (e.getId ())) e.refreshDimensions ();
	}

	/** Per-player mimicry, kept by entity id. */
	private static final Map<Integer, Mimicked> STATE = new HashMap<> ();
	/** The last world seen on the tick; masks from another world are dropped when it changes. */
	@Nullable private static Level seenLevel;

	/** The dummy being drawn and the player it is drawn for - set across the inner render. */
	@Nullable private static LivingEntity drawing;
	/**
	 * drawing and drawingFor are non-null only inside onRenderPlayer's render call; posed compares
	 * against them to pick the dummy out among all posed entities.
	 */
	@Nullable private static Player drawingFor;
	/** The buffers and light of the current dummy render, for drawing the mouth. */
	@Nullable private static MultiBufferSource drawBuffers;
	/**
	 * The packed light of the outer player render, reused for the mouth so it is lit like the
	 * dummy.
	 */
	private static int drawLight;

	/** Bodies already reported as eaten, so each is sent once. */
	private static final Set<Integer> TOLD = new HashSet<> ();
	/** The float fields of a walk animation, read once. */
	private static List<Field> walkFields;

	private MimicClient () {}

	/** A form arrives: the mob that player became, or none once the mask is gone. */
	static void onPacket (final MimicPacket p) {
		final Level level = Minecraft.getInstance ().level;
		// The player may not be loaded yet; m.who then stays null and of binds it on the first
		// lookup.
		final Entity who = level == null ? null : level.getEntity (p.player ());
		if (p.form () == null) {
			// The packet's player value is an entity id, the same key STATE and CLIENT_SIZE use.
			STATE.remove (p.player ()); // no form: the mask is gone.
			Mimic.CLIENT_SIZE.remove (p.player ());
		} else {
			final Mimicked m = new Mimicked (p.form ());
			m.who = who == null ? null : who.getUUID ();
			m.level = level;
			STATE.put (p.player (), m);
			// the form's own size, for the player's dimensions.
			final float[] size = MimicForms.sizeOf (p.form ());
			// A form without its own size removes any earlier size instead of keeping it.
			if (size != null) Mimic.CLIENT_SIZE.put (p.player (), size);
			else Mimic.CLIENT_SIZE.remove (p.player ());
		}
		// Re-reads dimensions at once so a new or removed size applies without waiting.
		if (who != null) who.refreshDimensions (); // re-read the player's size now.
	}

	/** Whether the entity wears a mask. */
	public static boolean mimicking (final Entity e) { return of (e) != null; }

	/** Empties the masks, sizes and reported bodies. */
	static void clear () {
		// seenLevel and the draw fields are left as they are.
		STATE.clear ();
		Mimic.CLIENT_SIZE.clear (); TOLD.clear ();
	}

	// Drops masks left in another world, and sends the mimic key.
	static void tick () {
		final Minecraft mc = Minecraft.getInstance ();
		// The world is compared by identity, so a reload or dimension change counts as a change
		// even if the worlds look alike.
		if (mc.level != seenLevel) {
			seenLevel = mc.level;
			STATE.entrySet ().removeIf (en -> {
				final boolean gone = en.getValue ().level != mc.level;
				if (gone) Mimic.CLIENT_SIZE.remove (en.getKey ());
				return gone;
			});
			// Also drops sizes whose mask is already gone.
			Mimic.CLIENT_SIZE.keySet ().removeIf (id -> !STATE.containsKey (id));
			// Ids in a new world are unrelated to the bodies reported before.
			TOLD.clear ();
		}
		if (mc.player == null) return;
		// All queued clicks are consumed even when nothing is sent, so presses made with a screen
		// open do not fire later.
		while (KEY.consumeClick ()) {
			// Sent only with no screen open and for a carnivore; the float is 1 while sneaking and
			// 0 otherwise.
			if (mc.screen == null && MaterialForms.carnivore (mc.player))
				ClientNet.send (new CarnivoreKeyPacket ((byte) 9, mc.player.isShiftKeyDown () ?
						1f : 0f));
		}
	}

	/** The teeth closed on {@code id}: it is reported once. */
	static void ateBody (final int id) {
		// add returns false for an id already present, so repeated bites on one body send nothing.
		if (TOLD.add (id)) {
			ClientNet.send (new CarnivoreKeyPacket ((byte) 10, 0f, id, (byte) -1, (byte) 0, 0f, 0f, 0f));
		}
		// Once more than 512 ids are held the whole set is forgotten, so an id may be reported
		// again after that.
		if (TOLD.size () > 512) TOLD.clear (); // bounded: forget all once it grows too large.
	}

	/** The mimic's own figure - built once, kept; a failure is remembered. */
	@Nullable private static LivingEntity dummyOf (final Mimicked m, final ClientLevel level) {
		if (m.dummy == null && !m.failed) {
			// An exception counts as a failure, just like a null result.
			try { m.dummy = build (level, m.form); }
			catch (final RuntimeException ignored) { m.dummy = null; }
			m.failed = m.dummy == null;
		}
		return m.dummy;
	}

	/** The dummy a mimic plays: the copied mob, or a player standing under someone else's name. */
	@Nullable static LivingEntity build (final ClientLevel level, final CompoundTag form) {
		// getString gives an empty string when the key is absent.
		final String type = form.getString ("type");
		final Component name = Mimic.nameOf (form);
		final LivingEntity l;
		// The player branch is taken whenever a profile is stored, even if the type names
		// something else.
		if (form.contains ("profile") || "minecraft:player".equals (type)) {
			final String who = form.getString ("profile");
			final Minecraft mc = Minecraft.getInstance ();
			// The profile is looked up by name in the connection's player list, so an online
			// player keeps the real profile.
			final PlayerInfo info = mc.getConnection () == null ? null :
					mc.getConnection ().getPlayerInfo (who);
			// With no list entry, a profile is made from lookId and the stored name, or "Steve"
			// when the name is empty.
			final GameProfile profile = info != null ? info.getProfile () :
					new GameProfile (lookId (form), who.isEmpty () ? "Steve" : who);
			l = new RemotePlayer (level, profile);
		} else {
			// An unknown type string or a non-living entity makes build return null, which dummyOf
			// records as a failure.
			final Entity e = EntityType.byString (type).map (t -> t.create (level)).orElse (null);
			if (!(e instanceof LivingEntity created)) return null;
			l = created;
			// Bad data is ignored and the dummy keeps its defaults.
			try { l.load (form.getCompound ("data")); } catch (final RuntimeException ignored) {}
			// Set after load so that any UUID inside data is overwritten.
			l.setUUID (lookId (form)); // a stable id from the form's look.
			if (form.getBoolean ("baby") && l instanceof Mob mob) mob.setBaby (true);
			if (name != null) l.setCustomName (name);
		}
		// gear: every slot cleared, then the form's gear laid on.
		for (final EquipmentSlot slot : EquipmentSlot.values ()) l.setItemSlot (slot, ItemStack.EMPTY);
		// Only compound entries are read; a missing list is empty.
		final ListTag gear = form.getList ("gear", Tag.TAG_COMPOUND);
		for (int i = 0; i < gear.size (); i++) {
			final CompoundTag g = gear.getCompound (i);
			// A bad slot name or stack skips just that entry.
			try { l.setItemSlot (EquipmentSlot.byName (g.getString ("Slot")),
					Stacks.load (g)); } catch (final RuntimeException ignored) {}
		}
		return l;
	}

	/** A fixed UUID from the form's look value. */
	static UUID lookId (final CompoundTag form) {
		// look fills the low 32 bits as an unsigned value and the high bits are zero: look -1
		// gives 00000000-0000-0000-0000-0000ffffffff. Forms with the same look share one UUID.
		return new UUID (0L, form.getInt ("look") & 0xFFFFFFFFL);
	}

	/** The player's real motion and attitude onto his figure. */
	static void pose (final LivingEntity d, final Player p) {
		// Both current and previous values are copied so partial-tick interpolation of the dummy
		// matches the player's.
		d.setPos (p.getX (), p.getY (), p.getZ ());
		d.xo = p.xo; d.yo = p.yo; d.zo = p.zo;
		d.xOld = p.xOld; d.yOld = p.yOld; d.zOld = p.zOld;
		d.setYRot (p.getYRot ()); d.yRotO = p.yRotO;
		d.setXRot (p.getXRot ()); d.xRotO = p.xRotO;
		d.yBodyRot = p.yBodyRot; d.yBodyRotO = p.yBodyRotO;
		d.yHeadRot = p.yHeadRot; d.yHeadRotO = p.yHeadRotO;
		// Animations driven by age stay in step with the player.
		d.tickCount = p.tickCount;
		d.hurtTime = p.hurtTime; d.hurtDuration = p.hurtDuration; d.deathTime = p.deathTime;
		d.swinging = p.swinging; d.swingTime = p.swingTime; d.swingingArm = p.swingingArm;
		d.attackAnim = p.attackAnim; d.oAttackAnim = p.oAttackAnim;
		d.setOnGround (p.onGround ());
		d.setShiftKeyDown (p.isShiftKeyDown ()); d.setSprinting (p.isSprinting ());
		d.setInvisible (p.isInvisible ());
		d.setPose (p.getPose ());
		// The dummy's bed position is set or cleared every call, so a stale one never lingers.
		p.getSleepingPos ().ifPresentOrElse (d::setSleepingPos, d::clearSleepingPos);
		copyWalk (p.walkAnimation, d.walkAnimation);
	}

	/**
	 * Copies every instance float field of {@link WalkAnimationState}, found once by reflection,
	 * since the class offers no copy of its own.
	 */
	private static void copyWalk (final WalkAnimationState from, final WalkAnimationState to) {
		// Fields are found on the first call and cached in walkFields for every later one.
		if (walkFields == null) {
			final List<Field> c = new ArrayList<> ();
			for (final Field f : WalkAnimationState.class.getDeclaredFields ()) {
				if (f.getType () == float.class && !Modifier.isStatic (f.getModifiers ())) {
					f.setAccessible (true); c.add (f);
				}
			}
			walkFields = c;
		}
		// An exception stops the loop and leaves the remaining fields as they were.
		try { for (final Field f : walkFields) f.setFloat (to, f.getFloat (from)); }
		catch (final ReflectiveOperationException ignored) {}
	}

	/** A mimic draws as its dummy, in place of the player's own render. */
	static void onRenderPlayer (final RenderPlayerEvent.Pre e) {
		final Player p = e.getEntity ();
		final Mimicked m = of (p);
		final Minecraft mc = Minecraft.getInstance ();
		// When the dummy is itself a player, its render fires this event again; the p == drawing
		// check lets that inner render run instead of recursing.
		if (m == null || mc.level == null || p == drawing) return;
		final LivingEntity d = dummyOf (m, mc.level);
		if (d == null) return;
		// Cancelled only once a dummy exists, so a failed build keeps the normal render.
		e.setCanceled (true);
		pose (d, p);
		// the name tag shows unless this is the camera's own entity or the player is discreet.
		d.setCustomNameVisible (p != mc.getCameraEntity () && !p.isDiscrete ());
		@SuppressWarnings ("unchecked") final EntityRenderer<Entity> r =
				(EntityRenderer<Entity>) mc.getEntityRenderDispatcher ().getRenderer (d);
		// The earlier values are saved and restored in finally, so nested renders and exceptions
		// leave the fields as they found them.
		final LivingEntity was = drawing; final Player wasFor = drawingFor;
		final MultiBufferSource wasBuffers = drawBuffers; final int wasLight = drawLight;
		drawing = d; drawingFor = p; drawBuffers = e.getMultiBufferSource (); drawLight = e.getPackedLight ();
		try {
			r.render (d, p.getYRot (), e.getPartialTick (), e.getPoseStack (),
					e.getMultiBufferSource (), e.getPackedLight ());
		} finally { drawing = was; drawingFor = wasFor; drawBuffers = wasBuffers; drawLight = wasLight; }
	}

	/**
	 * A mimic's first-person arm is its dummy's humanoid arm, drawn at rest; a dummy without a
	 * humanoid model shows no arm at all.
	 */
	@SuppressWarnings ({ "rawtypes", "unchecked" })
	static void onRenderArm (final RenderArmEvent e) {
		final Player p = e.getPlayer ();
		final Mimicked m = of (p);
		final Minecraft mc = Minecraft.getInstance ();
		if (m == null || mc.level == null) return;
		final LivingEntity d = dummyOf (m, mc.level);
		if (d == null) return;
		// Cancelled before the model check, which is why a non-humanoid dummy hides the arm
		// entirely.
		e.setCanceled (true);
		if (!(mc.getEntityRenderDispatcher ().getRenderer (d)
				instanceof LivingEntityRenderer r) || !(r.getModel () instanceof HumanoidModel hm)) return;
		pose (d, p);
		final ResourceLocation tex = r.getTextureLocation (d);
		// Attack, crouch and swim are reset so setupAnim gives a resting pose.
		hm.attackTime = 0f; hm.crouching = false; hm.swimAmount = 0f;
		hm.setupAnim (d, 0f, 0f, 0f, 0f, 0f);
		final ModelPart arm = e.getArm () == HumanoidArm.RIGHT ? hm.rightArm : hm.leftArm;
		// Zeroed after setupAnim so the arm hangs straight whatever setupAnim set.
		arm.xRot = 0f; arm.yRot = 0f; arm.zRot = 0f;
		// Drawn with the dummy's texture and no overlay, so there is no hurt tint.
		arm.render (e.getPoseStack (), e.getMultiBufferSource ().getBuffer (RenderType.entitySolid (tex)),
				e.getPackedLight (), OverlayTexture.NO_OVERLAY);
	}

	/**
	 * Called once a model is posed. For the dummy being drawn for a carnivore, leans a humanoid
	 * dummy, draws the bite's mouth at the dummy's head and carries the head along with the upper
	 * jaw. Returns whether {@code entity} is the dummy being drawn.
	 */
	static boolean posed (final LivingEntity entity, final EntityModel<?> model, final PoseStack ps) {
		// Checked by identity, so any other entity sharing the model is left untouched.
		if (drawing == null || entity != drawing || drawingFor == null) return false;
		final Player owner = drawingFor; // the player whose bite this draws
		final float partial = RenderState.partialTick;
		// Still true here: the caller learns this is the dummy even when nothing more is drawn.
		if (!MaterialForms.carnivore (owner)) return true; // not a carnivore: drawn as posed.
		// the dummy's model is read and its rest pose saved; a failed read leaves no chain.
		ModelInfo info = null;
		// On a failure info stays null, and the head below is read through its own local matrix
		// only.
		try { info = ModelInfo.of (model); PoseRestore.saveOnce (info); }
		catch (final RuntimeException ignored) { info = null; }
		// a humanoid dummy leans like its player.
		if (model instanceof HumanoidModel<?> hm) JawPose.lean (hm, CarnivoreLean.of (owner, partial));
		final double angle = CarnivoreClient.angle (owner, partial);
		final double lunge = CarnivoreClient.lunge (owner, partial);
		// nothing open or lunged, an invisible player, or nowhere to draw: the head stays as posed.
		if ((angle < 0.01 && Math.abs (lunge) < 0.01) || owner.isInvisible () || drawBuffers == null) return true;
		final double[] turn = CarnivoreClient.turn (owner, partial);
		final ModelPart head = headOf (model, info);
		if (head == null) {
			// no head part: the mouth sits at the player's head turn, fit to a player's head.
			final float yaw = Mth.rotLerp (partial, owner.yHeadRotO, owner.yHeadRot) -
					Mth.rotLerp (partial, owner.yBodyRotO, owner.yBodyRot);
			final Matrix4f at = new Matrix4f ().rotateY ((float) Math.toRadians (Mth.wrapDegrees (yaw)))
					.rotateX ((float) Math.toRadians (owner.getViewXRot (partial)));
			// fit(null) falls back to the player's head box; the upper jaw is dropped because
			// there is no head part to carry.
			draw (entity, ps.last ().pose (), at, MimicMouth.fit (null), angle, lunge, turn);
			return true;
		}
		// a head the model info owns is read through its chain; any other as its own local pose.
		final boolean chained = info != null && info.owns (head);
		final ModelPart skull = chained ? skullOf (info, head) : head;
		final MimicMouth.Fit fit = MimicMouth.fit (boxOf (skull));
		// An owned part uses its model-space matrix through the chain, any other only its own
		// local matrix.
		final Matrix4f skullAt = chained ?
				info.modelMatrix (skull, false, new Matrix4f ()) : PoseMath.localMatrix (skull, new Matrix4f ());
		final Matrix4f upper = draw (entity, ps.last ().pose (), skullAt, fit, angle, lunge, turn);
		// the upper jaw's motion relative to the skull, carried onto the head.
		final Matrix4f carry = new Matrix4f (upper).mul (new Matrix4f (skullAt).invert ());
		// A skull matrix that cannot be inverted gives non-finite entries; the head is then left
		// as posed.
		if (!carry.isFinite ()) return true;
		if (chained) carryHead (info, head, carry);
		else PoseMath.writeFields (head, new Matrix4f (carry).mul (PoseMath.localMatrix (head, new Matrix4f ())));
		return true;
	}

	/**
	 * Draws the mouth onto a skull standing at {@code at}, cut by {@code fit}; hands back the
	 * upper jaw's frame.
	 */
	private static Matrix4f draw (final LivingEntity entity, final Matrix4f frame, final Matrix4f at,
			final MimicMouth.Fit fit, final double angle, final double lunge, final double[] turn) {
		// turn holds degrees, converted here to radians.
		final Matrix4f turned = JawPose.turned (at, Math.toRadians (turn[0]), Math.toRadians (turn[1]),
				new Matrix4f ());
		final Matrix4f lower = MimicMouth.lower (turned, fit, lunge, new Matrix4f ());
		// Built on the lower jaw, so the hinge rotation stacks on top of the lunge.
		final Matrix4f upper = MimicMouth.upper (lower, fit, angle, new Matrix4f ());
		// the mouth is drawn only while open.
		if (angle >= 0.01) CarnivoreRender.drawMouth (CarnivoreRender.pose (new Matrix4f (frame).mul (lower).mul (fit.mouth ())),
				CarnivoreRender.pose (new Matrix4f (frame).mul (upper).mul (fit.mouth ())),
				drawBuffers, drawLight, LivingEntityRenderer.getOverlayCoords (entity, 0f));
		return upper;
	}

	/** Moves an owned head by the carry, together with the parts that stand where it stands. */
	private static void carryHead (final ModelInfo info, final ModelPart head, final Matrix4f carry) {
		// a head with a neck turns itself; otherwise its turner does, if the info owns one.
		Object turner = info.neckOf (head) != null ? head : info.turner (head);
		// A turner the info does not own falls back to the head.
		if (turner == null || !info.owns (turner)) turner = head;
		// collect the parts that follow the head and sit at the turner's frame, before any is written.
		final Matrix4f at = info.modelMatrix (turner, false, new Matrix4f ());
		final List<Object> alike = new ArrayList<> ();
		final List<Matrix4f> alikeAt = new ArrayList<> ();
		for (final Object p : info.all) {
			// Parts in the turner's own chain already move with it, so they are skipped.
			if (p == turner || !(p instanceof ModelPart) || related (info, p, turner)) continue;
			final Object leader = info.followerOf.get (p);
			// Only followers of the head or turner, or parts drawn with the head when the turner
			// is too, are considered.
			if (leader != head && leader != turner &&
					!(info.drawnWithHead (turner) && info.drawnWithHead (p))) continue;
			final Matrix4f pAt = info.modelMatrix (p, false, new Matrix4f ());
			// A part whose frame matches the turner's within 0.001 sits where it sits and moves
			// with it.
			if (pAt.equals (at, 0.001f)) { alike.add (p); alikeAt.add (pAt); }
		}
		// turner and alike parts move together, each by the carry re-based into its own frame.
		info.writeTurned (turner, moved (info, turner, at, carry));
		for (int i = 0; i < alike.size (); i++)
			info.writeLocal (alike.get (i), moved (info, alike.get (i), alikeAt.get (i), carry));
	}

	/** A part's local matrix with the carry applied in its model frame {@code at}. */
	private static Matrix4f moved (final ModelInfo info, final Object part, final Matrix4f at, final Matrix4f carry) {
		// local * at⁻¹ * carry * at re-bases the carry into the part's frame; with at as the
		// identity this is local * carry.
		return info.localMatrix (part, new Matrix4f ()).mul (new Matrix4f (at).invert ()).mul (carry).mul (at);
	}

	/** Whether {@code a} and {@code b} lie in one another's chains. */
	private static boolean related (final ModelInfo info, final Object a, final Object b) {
		// Walks both parent chains; it relies on the parent map having no cycles.
		for (Object x = info.parent.get (a); x != null; x = info.parent.get (x)) if (x == b) return true;
		for (Object x = info.parent.get (b); x != null; x = info.parent.get (x)) if (x == a) return true;
		return false;
	}

	/**
	 * The dummy's head part: a humanoid's head, else the info's owned head hint, else a headed
	 * model's head, else the first part whose role is the head.
	 */
	@Nullable static ModelPart headOf (final EntityModel<?> model, @Nullable ModelInfo info) {
		// Checked in this order: a humanoid head wins even over an owned hint.
		if (model instanceof HumanoidModel<?> hm) return hm.head;
		if (info != null && info.headHint instanceof ModelPart part && info.owns (part)) return part;
		if (model instanceof HeadedModel headed) return headed.getHead ();
		if (info == null) return null;
		try {
			// An exception during the role search gives null.
			for (final Object o : info.all)
				if (o instanceof ModelPart part && ModelRoles.role (info, part) == PartRole.HEAD) return part;
		} catch (final RuntimeException ignored) {}
		return null;
	}

	/**
	 * The part the head's box is read from: the head itself when it has cubes, else the part of
	 * largest box volume beneath it.
	 */
	private static ModelPart skullOf (final ModelInfo info, final ModelPart head) {
		if (!ModelInfo.cubes (head).isEmpty ()) return head;
		// best starts at the head, and a part without cubes scores -1, which never beats it, so
		// the head is kept when nothing below has a box.
		ModelPart best = head; float most = -1f;
		for (final Object o : info.all) {
			if (!(o instanceof ModelPart part) || part == head || !under (info, part, head)) continue;
			final float[] b = boxOf (part);
			// Volume of the part's largest cube.
			final float v = b == null ? -1f : (b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]);
			if (v > most) { most = v; best = part; }
		}
		return best;
	}

	/** Whether {@code part} hangs beneath {@code over} down the parent chain. */
	private static boolean under (final ModelInfo info, final Object part, final Object over) {
		// Looks only upward from part, unlike related.
		for (Object x = info.parent.get (part); x != null; x = info.parent.get (x)) if (x == over) return true;
		return false;
	}

	/** The largest cube of a part, in model pixels, or {@code null} when it has none. */
	@Nullable static float[] boxOf (final ModelPart part) {
		final List<float[]> boxes = new ArrayList<> ();
		for (final ModelPart.Cube c : ModelInfo.cubes (part))
			boxes.add (new float[] { c.minX, c.minY, c.minZ, c.maxX, c.maxY, c.maxZ });
		// No cubes gives null, which fit turns into the player's head.
		return MimicMouth.largest (boxes);
	}
}
