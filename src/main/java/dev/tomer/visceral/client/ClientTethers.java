/*
 * Keeps client-side pins that tie ragdoll bodies to whoever holds a body tether, and draws the
 * lead between them. tick() walks the tethers in view: it pins each to the nearest matching corpse
 * body, drops pins whose corpse or part is gone (reporting a loss to the server at most once
 * through LOST), rebuilds HELD_BY and periodically reports the tied point. frame() then moves each
 * pin's world anchor to the holder's rope hold position. The renderer draws from bodyEnd to that
 * same position. Input handlers turn lead uses and attacks aimed through ragdolls into tie
 * requests or attacks on the tied entity.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.TetherPacket;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.physics.Rubber;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.client.SimpleEntityRenderer;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.tether.BodyTether;
import dev.tomer.visceral.tether.RopeRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The client half of body tethers: pins a ragdoll body to the lead's holder, releases the pin
 * when the tie or the tied part is gone, and draws the lead.
 */
final class ClientTethers {
    /** A tether's pin on a client corpse. */
    private record Tie(Corpse corpse, Pin pin) {}

    /** Tethers by entity id that have a pin on a corpse. */
    private static final Map<Integer, Tie> TIES = new HashMap<>();

    /** Tethers whose tie was lost; they are not tied again while they stay in view. */
    private static final Set<Integer> LOST = new HashSet<>();

    /** The tether id held by each player id, rebuilt every tick. */
    private static final Map<Integer, Integer> HELD_BY = new HashMap<>();

    /**
     * Counts tick() calls; it is only used to space the position reports 5 and 20 ticks apart.
     */
    private static int ticks;

    private ClientTethers() {}

    static void init() {
        // Must run before BodyTether consults handFindsRopes, or its hook stays unset.
        BodyTether.handFindsRopes = ClientTethers::handFindsRopes;
    }

    /**
     * False with no local player; otherwise RopeRules.boxCaught decides from whether the main hand
     * is empty and whether it holds a lead.
     */
    private static boolean handFindsRopes() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me != null && dev.tomer.visceral.tether.RopeRules.boxCaught(
                me.getMainHandItem().isEmpty(), me.getMainHandItem().is(Items.LEAD));
    }

    /**
     * Called by tick() when there is no level; forgets every tie, lost mark and holder entry at
     * once.
     */
    static void clear() {
        TIES.clear();
        LOST.clear();
        HELD_BY.clear();
    }

    /** Where the lead held by {@code playerId} meets its body, or null when that player holds no
     *  tether in view. */
    @Nullable
    static Vector3d heldBy(int playerId) {
        // HELD_BY is rebuilt each tick, so the answer reflects the last tick, while the point is
        // interpolated by bodyEnd and matches the drawn lead end.
        Integer leadId = HELD_BY.get(playerId);
        Minecraft mc = Minecraft.getInstance();
        if (leadId != null && mc.level != null
                && mc.level.getEntity(leadId) instanceof BodyTether lead && !lead.isRemoved()) {
            Vec3 end = bodyEnd(lead, RenderState.partialTick);
            return new Vector3d(end.x, end.y, end.z);
        }
        return null;
    }

    /** A view ray hit on a corpse: the part and body hit, the point hit and its distance along
     *  the ray. */
    record Aim(Corpse corpse, int part, RigidBody body, Vec3 at, double t) {}

    /** Using a lead on a corpse asks the server to tie it there instead of the vanilla use. */
    static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Returns true only when the event was taken over. The checks run in order: use key, lead
        // in hand, not aimed at a tether, a corpse on the ray, no nearer entity.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (!event.isUseItem() || me == null) {
            return false;
        }
        InteractionHand hand = event.getHand();
        if (!me.getItemInHand(hand).is(Items.LEAD)) {
            return false;
        }
        // A lead used on a tether is left to the normal interaction.
        if (mc.hitResult instanceof EntityHitResult direct && direct.getEntity() instanceof BodyTether) {
            return false;
        }
        Aim aim = aimed(mc, me);
        if (aim == null) {
            return false;
        }
        // Another entity in front of the corpse takes the click.
        Vec3 eye = me.getEyePosition();
        // t is compared as a distance from the eye, because the view vector is unit length. An
        // entity hit at 2.0 beats a corpse hit at 3.1.
        if (mc.hitResult instanceof EntityHitResult hostile && hostile.getEntity() != aim.corpse().entity
                && hostile.getLocation().distanceTo(eye) < aim.t()) {
            return false;
        }
        // Cancelled even when the server lacks the mod, so the vanilla lead use never happens; the
        // player gets a message and no swing instead.
        event.setCanceled(true);
        if (!dev.tomer.visceral.client.ClientNet.serverHasMod()) {
            me.displayClientMessage(Component.translatable("visceral.no_server"), true);
            event.setSwingHand(false);
            return true;
        }
        // The hit point goes out both in world space and in the hit body's own frame, with the
        // local offset narrowed to floats.
        Vector3d local = aim.body().worldToLocal(
                new Vector3d(aim.at().x, aim.at().y, aim.at().z), new Vector3d());
        BodyStream.handled(aim.corpse());

        // The final argument tells the server whether the off hand holds the lead.
        dev.tomer.visceral.client.ClientNet.send(TetherPacket.tie(aim.corpse().entity.getId(),
                aim.part(), aim.at(), new Vector3f((float) local.x, (float) local.y, (float) local.z),
                hand == InteractionHand.OFF_HAND));
        event.setSwingHand(true);
        return true;
    }

    /** The nearest corpse body along the view ray, within reach and not past a block the
     *  crosshair hits. */
    @Nullable
    static Aim aimed(Minecraft mc, LocalPlayer me) {
        Vec3 eye = me.getEyePosition();
        Vec3 look = me.getViewVector(1f);
        // Reach is the entity reach plus one, capped at 5: a reach of 3 gives 4, while 4.5 gives
        // 5.
        double reach = Math.min(5.0, dev.tomer.visceral.platform.Reach.entity(me) + 1.0);
        // A block under the crosshair shortens reach to its distance plus 0.3, so a body just
        // inside the block face still counts. A wall at 2.0 gives 2.3.
        if (mc.hitResult instanceof BlockHitResult wall && wall.getType() == HitResult.Type.BLOCK) {
            reach = Math.min(reach, wall.getLocation().distanceTo(eye) + 0.3);
        }
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);
        Aim best = null;
        double bestT = reach;
        // Invalid corpses, previews and the player's own corpse are never aimed at.
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid || c.preview || c.entity == me) {
                continue;
            }
            // A one-element array receives the hit distance from raycast.
            double[] t = {0};
            RigidBody b = c.ragdoll.raycast(origin, dir, t);
            // A hit is kept only when it is nearer than the best so far, which starts at the
            // reach.
            if (b != null && !(t[0] >= bestT)) {
                int part = partOf(c, b);
                // A body that is neither a bone nor the tumble body is skipped, and the search
                // goes on over the other corpses.
                if (part == Integer.MIN_VALUE) {
                    continue;
                }
                bestT = t[0];
                // The hit point is rebuilt from the eye along the look vector at distance t.
                best = new Aim(c, part, b, eye.add(look.scale(t[0])), t[0]);
            }
        }
        return best;
    }

    /** A body's part number: its bone's index in the rig, -1 for the tumble body of a corpse
     *  without a rig, or {@link Integer#MIN_VALUE} when it is neither. */
    private static int partOf(Corpse c, RigidBody b) {
        // The first bone whose body matches wins.
        if (c.rig == null) {
            return b == c.tumbleBody ? -1 : Integer.MIN_VALUE;
        }
        for (int i = 0; i < c.rig.bones.size(); i++) {
            if (c.rig.bones.get(i).body == b) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The inverse of partOf, plus -2 for the wrist. Yields null for out-of-range indices and for
     * -1 on a rigged corpse.
     */
    @Nullable
    private static RigidBody bodyOf(Corpse c, int part) {
        if (part == -2) {
            // -2 names the wrist.
            return ClientTies.wristBody(c);
        }
        if (part == -1) {
            // -1 names the tumble body, which only a corpse without a rig uses.
            return c.rig == null ? c.tumbleBody : null;
        }
        return c.rig != null && part >= 0 && part < c.rig.bones.size() ? c.rig.bones.get(part).body : null;
    }

    /** The nearest live corpse of the tethered entity, within 16 blocks of the tether. */
    @Nullable
    private static Corpse corpseOf(BodyTether t) {
        // Matches by entity id from t.body(). Distances are squared, so 256 is the 16-block limit,
        // and with several corpses of one entity the nearest main body wins.
        Corpse best = null;
        double bestD = 16 * 16.0;
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid || c.entity.getId() != t.body()) {
                continue;
            }
            double d = c.mainBody().pos.distanceSquared(t.getX(), t.getY(), t.getZ());
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    /** Whether a living entity has a tied, knocked-down corpse. */
    static boolean holdsLiving(Entity e) {
        // A dead entity never counts, whatever is tied to its corpse.
        if (!e.isAlive()) {
            return false;
        }
        for (Tie tie : TIES.values()) {
            if (tie.corpse().entity == e && tie.corpse().knockdown && !tie.corpse().invalid) {
                return true;
            }
        }
        return false;
    }

    /** The tied living entity under the crosshair, through its tether or its ragdoll, or null. */
    @Nullable
    static Entity aimedTethered(Minecraft mc, LocalPlayer me) {
        // With no ties, nothing can count as tied, so the crosshair and ray checks are skipped.
        if (TIES.isEmpty()) {
            return null;
        }
        if (mc.hitResult instanceof EntityHitResult hit) {
            Entity h = hit.getEntity();
            // A tether under the crosshair resolves to its body entity. If that entity is not tied
            // and down, the result is null, with no fallback to the ragdoll ray.
            if (h instanceof BodyTether t) {
                Entity body = mc.level == null ? null : mc.level.getEntity(t.body());
                return body != null && holdsLiving(body) ? body : null;
            }
            if (holdsLiving(h)) {
                return h;
            }
        }
        // Otherwise a ragdoll body along the view ray can stand for its entity.
        Aim aim = aimed(mc, me);
        return aim != null && aim.corpse().knockdown && holdsLiving(aim.corpse().entity) ? aim.corpse().entity : null;
    }

    /** A press with a hand that lets go attacks the tether or the tied entity aimed at; the
     *  server decides what that does. */
    static boolean onLeftPress(Minecraft mc, LocalPlayer me) {
        // Needs a game mode, a main hand that RopeRules lets go with, and a modded server.
        if (mc.gameMode == null || !dev.tomer.visceral.tether.RopeRules.handLetsGo(me.getMainHandItem().isEmpty())
                || !dev.tomer.visceral.client.ClientNet.serverHasMod()) {
            return false;
        }
        // A tether under the crosshair is attacked itself; otherwise the tied entity found by
        // aimedTethered is.
        Entity target = mc.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof BodyTether rope ? rope : aimedTethered(mc, me);
        if (target == null) {
            return false;
        }
        // The client only sends the attack and swings; the server decides the outcome.
        mc.gameMode.attack(me, target);
        me.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** An attack aimed at the ragdoll of a tied, knocked-down entity attacks that entity. */
    static boolean onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (!event.isAttack() || me == null || mc.gameMode == null
                || TIES.isEmpty() || !dev.tomer.visceral.client.ClientNet.serverHasMod()) {
            return false;
        }
        // Direct hits on a tether or a tied entity are left to the normal attack, so only hits
        // through the ragdoll are handled here.
        if (mc.hitResult instanceof EntityHitResult hit
                && (hit.getEntity() instanceof BodyTether || holdsLiving(hit.getEntity()))) {
            return false;
        }
        // A main-hand item that CorpsePunch classes as OTHER leaves the attack alone.
        if (CorpsePunch.held(me.getMainHandItem()) == GrabInput.Held.OTHER) {
            return false;
        }
        Aim aim = aimed(mc, me);
        if (aim == null || !aim.corpse().knockdown || !holdsLiving(aim.corpse().entity)) {
            return false;
        }
        // The attack goes to the corpse's entity, and cancelling stops the normal attack on
        // whatever the crosshair hit.
        mc.gameMode.attack(me, aim.corpse().entity);
        event.setSwingHand(true);
        event.setCanceled(true);
        return true;
    }

    /**
     * For each tether in view, in order: drop a tie whose corpse is gone, drop a tie whose part is
     * gone, create a missing tie, update HELD_BY, keep a standing corpse held, report the tied
     * point. Afterwards, ties for unseen tethers are let go and LOST is trimmed.
     */
    static void tick() {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            clear();
            return;
        }

        Set<Integer> seen = new HashSet<>();
        // Last tick's holders are kept so a player holding several tethers keeps the same one.
        Map<Integer, Integer> before = new HashMap<>(HELD_BY);
        HELD_BY.clear();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof BodyTether t) || t.isRemoved()) {
                continue;
            }
            int id = t.getId();
            seen.add(id);

            Tie tie = TIES.get(id);
            // A corpse counts as gone when it is invalid or no longer in the manager's list.
            if (tie != null && (tie.corpse().invalid || !RagdollManager.get().corpses().contains(tie.corpse()))) {
                // The corpse behind the pin is gone; the tie is reported lost only if it was
                // destroyed rather than evicted or replaced.
                Corpse gone = tie.corpse();
                let(TIES.remove(id));
                // LOST.add is false for an id already present, so the lost packet goes out at most
                // once while the tether stays in view. An evicted or replaced corpse is not marked
                // lost, so the tether can tie to the new corpse on a later tick.
                if (destroyed(gone) && LOST.add(id)) {
                    dev.tomer.visceral.client.ClientNet.send(TetherPacket.lost(id));
                }
                // Skipping here also leaves this tether out of HELD_BY and reports for this tick.
                continue;
            }

            if (tie != null && partGone(tie)) {
                // The pin broke or the tied part came off.
                let(TIES.remove(id));
                if (LOST.add(id)) {
                    dev.tomer.visceral.client.ClientNet.send(TetherPacket.lost(id));
                }
                continue;
            }

            // A lost tether is never tied again until it leaves view.
            if (tie == null && !LOST.contains(id)) {
                Corpse c = corpseOf(t);
                RigidBody b = c == null ? null : bodyOf(c, t.part());
                if (b != null) {
                    // Part -2 takes its offset from the wrist body rather than from the tether's
                    // stored offset.
                    Vector3f offset = t.part() == -2 ? ClientTies.wristLocal(c, b) : t.offset();
                    // The anchor starts at the tied point's current world position, so the pin
                    // begins unstretched.
                    Pin pin = new Pin(b, new Vector3d(offset.x, offset.y, offset.z),
                            b.localToWorld(new Vector3d(offset.x, offset.y, offset.z), new Vector3d()));
                    // Unlimited tear distance and slack: the pin never tears and pulls nothing
                    // until frame() sets the slack to the lead length.
                    pin.tearDistance = Double.MAX_VALUE;
                    pin.rope = true;
                    // An initial compliance from the ragdoll's total mass; frame() recomputes it
                    // each frame.
                    pin.compliance = dev.tomer.visceral.tether.RopeRules.compliance(c.ragdoll.totalMass());
                    pin.slack = Double.MAX_VALUE;
                    c.ragdoll.addPin(pin);
                    tie = new Tie(c, pin);
                    TIES.put(id, tie);
                }
            }
            // Lost tethers skip holder bookkeeping and reports, and the renderer hides them.
            if (LOST.contains(id)) {
                continue;
            }
            // One tether per holding player: the first found, or the one it held last tick.
            if (t.holder() instanceof Player player) {
                Integer was = before.get(player.getId());
                // Example: a player holds tethers 7 and 9 and held 9 last tick. Tether 7, seen
                // first, is stored, then 9 replaces it because was equals 9.
                if (!HELD_BY.containsKey(player.getId()) || was != null && was == id) {
                    HELD_BY.put(player.getId(), id);
                }
            }
            // While tied, a corpse that is not knocked down has its hold age set to now each tick
            // and is marked handled; let() releases the age.
            if (tie != null && !tie.corpse().knockdown) {
                tie.corpse().holdAge(RenderState.now());
                BodyStream.handled(tie.corpse());
            }
            // Report the tied point: every 5 ticks for the own lead, every 20 for a nearby fence knot.
            if (tie != null && dev.tomer.visceral.client.ClientNet.serverHasMod()) {
                Entity holder = t.holder();
                boolean mine = holder == mc.player;
                // A fence knot counts when the local player is within 32 blocks (1024 squared).
                boolean watching = holder instanceof LeashFenceKnotEntity && mc.player != null
                        && mc.player.distanceToSqr(t) < 32 * 32;
                // && binds tighter than ||: the own lead reports every 5 ticks, a watched knot
                // every 20.
                if (mine && ticks % 5 == 0 || watching && ticks % 20 == 0) {
                    // The reported point uses the pin body's simulated pose, not the
                    // render-interpolated one.
                    Vector3d end = tie.pin().body.localToWorld(tie.pin().local, new Vector3d());
                    dev.tomer.visceral.client.ClientNet.send(TetherPacket.where(id,
                            new Vec3(end.x, end.y, end.z)));
                }
            }
        }

        // A tie whose tether was not seen this tick is let go and removed through the iterator.
        Iterator<Map.Entry<Integer, Tie>> it = TIES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tie> e = it.next();
            if (!seen.contains(e.getKey())) {
                // The tether is no longer in view; its pin goes with it.
                let(e.getValue());
                it.remove();
            }
        }
        // Trimming LOST to the tethers seen lets a tether that leaves view and returns be tied
        // again.
        LOST.retainAll(seen);
    }

    /** Whether the tie's pin broke, its body is disabled, or its bone or a parent bone is
     *  shattered or detached. */
    private static boolean partGone(Tie tie) {
        // Walks from the tied bone up to the root: a shattered or detached ancestor takes the tied
        // part with it.
        RigidBody b = tie.pin().body;
        if (tie.pin().broken || b.disabled) {
            return true;
        }
        Bone bone = tie.corpse().rig == null ? null : tie.corpse().rig.boneOf(b);
        for (; bone != null; bone = bone.parent) {
            if (bone.shattered || bone.isDetached()) {
                return true;
            }
        }
        return false;
    }

    /** Whether anything is tied to this ragdoll. */
    static boolean tied(Corpse c) {
        for (Tie tie : TIES.values()) {
            if (tie.corpse() == c) {
                return true;
            }
        }
        return false;
    }

    /** Whether the ragdoll ended rather than being evicted, turned off or replaced by another. */
    private static boolean destroyed(Corpse c) {
        // A knocked-down, evicted (evictedAt of 0 or more) or ragdoll-disabled corpse did not end.
        if (c.knockdown || c.evictedAt >= 0
                || !dev.tomer.visceral.config.VisceralConfig.CLIENT.ragdollsEnabled.get()) {
            return false;
        }
        // Another corpse now standing for the entity means it was replaced; none, or this same
        // one, means it ended.
        Corpse now = RagdollManager.get().corpseOf(c.entity);
        return now == null || now == c;
    }

    /** Retire a tie: the pin goes, and with it the force it was pulling the body with. */
    private static void let(@Nullable Tie tie) {
        // Accepts null so callers can pass the result of TIES.remove directly.
        if (tie == null) {
            return;
        }
        // The pin is marked broken and taken off the ragdoll, the hold age is released, and then
        // the ragdoll is woken.
        tie.pin().broken = true;
        tie.corpse().releaseAge();
        tie.corpse().ragdoll.pins.remove(tie.pin());
        tie.corpse().ragdoll.wake();
    }

    /** Moves each pin to its holder's rope hold position and gives it the lead's length as slack. */
    static void frame() {
        // Runs per frame, placing anchors at the holder's hold position for the current partial
        // tick.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || TIES.isEmpty()) {
            return;
        }
        float partial = RenderState.partialTick;
        for (Map.Entry<Integer, Tie> e : TIES.entrySet()) {
            if (!(mc.level.getEntity(e.getKey()) instanceof BodyTether t)) {
                continue;
            }
            Entity holder = t.holder();
            Tie tie = e.getValue();
            // With no holder, unlimited slack leaves the pin pulling nothing.
            if (holder == null) {
                // No holder: the pin stays slack.
                tie.pin().slack = Double.MAX_VALUE;
                continue;
            }
            Vec3 hold = holder.getRopeHoldPosition(partial);
            tie.pin().world.set(hold.x, hold.y, hold.z);
            // The lead length becomes the pin's slack.
            tie.pin().slack = t.length();
            // A rubber body uses its own rope compliance.
            double mass = Math.max(1, tie.corpse().ragdoll.totalMass());
            tie.pin().compliance = tie.corpse().rubber
                    ? dev.tomer.visceral.physics.Rubber.ropeCompliance(mass)
                    : dev.tomer.visceral.tether.RopeRules.compliance(mass);
            // Wake the ragdoll only when the lead is pulled past its length.
            Vector3d end = tie.pin().body.localToWorld(tie.pin().local, new Vector3d());
            // Example: with a length of 3, a tied point 3.4 from the hold wakes the ragdoll; at
            // 2.8 it does not.
            if (end.distance(hold.x, hold.y, hold.z) > t.length()) {
                tie.corpse().ragdoll.wake();
            }
        }
    }

    /** The tied point on the rendered body, lowered by the corpse's sink offset, or the tether's
     *  own position when it has no live tie. */
    private static Vec3 bodyEnd(BodyTether t, float partial) {
        // With a live tie, partial is not used: the body's render pose comes from the manager's
        // alpha, and the pin's local offset is rotated by the render rotation.
        Tie tie = TIES.get(t.getId());
        if (tie == null || tie.corpse().invalid) {
            return t.getPosition(partial);
        }
        RigidBody b = tie.pin().body;
        double alpha = RagdollManager.get().alpha;
        Vector3d pos = b.renderPos(alpha, new Vector3d());
        Vector3d local = b.renderRot(alpha, new Quaterniond()).transform(new Vector3d(tie.pin().local));
        double sink = tie.corpse().sinkOffset(RenderState.frameTime);
        return new Vec3(pos.x + local.x, pos.y + local.y - sink, pos.z + local.z);
    }

    /**
     * Disables the shadow and draws only from the tether entity.
     */
    static final class Renderer extends SimpleEntityRenderer<BodyTether> {
        Renderer(EntityRendererProvider.Context context) {
            super(context);
            shadowRadius = 0f;
        }

        /**
         * Any held tether is drawn, even outside the frustum.
         */
        @Override
        public boolean shouldRender(BodyTether t, Frustum frustum, double x, double y, double z) {
            // Rendered whenever held, regardless of the frustum.
            return t.holder() != null;
        }

        @Override
        protected void draw(BodyTether t, float yaw, float partial, PoseStack pose,
                            MultiBufferSource buffers, int light) {
            Entity holder = t.holder();
            // Lost tethers are not drawn, even while held.
            if (holder == null || LOST.contains(t.getId())) {
                return;
            }
            // The tether's own position is the pose origin; the lead runs from the body end to the
            // holder's hold position.
            drawLead(pose, buffers, t.level(), t.getPosition(partial), bodyEnd(t, partial),
                    holder.getRopeHoldPosition(partial));
        }

        static void drawLead(PoseStack pose, MultiBufferSource buffers, Level level, Vec3 at,
                             Vec3 from, Vec3 to) {
            drawLead(pose, buffers, level, at, from, to, 0f);
        }

        /** @param taut 0 draws a sagging lead, 1 or more a straight one; values between blend. */
        static void drawLead(PoseStack pose, MultiBufferSource buffers, Level level, Vec3 at,
                             Vec3 from, Vec3 to, float taut) {
            // Draws 25 vertex pairs forward and 25 back. The two passes swap the vertical offsets,
            // forming two ribbons that cross along the lead.
            pose.pushPose();
            pose.translate(from.x - at.x, from.y - at.y, from.z - at.z);
            float dx = (float) (to.x - from.x);
            float dy = (float) (to.y - from.y);
            float dz = (float) (to.z - from.z);

            VertexConsumer vc = buffers.getBuffer(RenderType.leash());
            Matrix4f matrix = pose.last().pose();
            // ox and oz form a horizontal perpendicular of length 0.0125. Example: dx 3, dz 4
            // gives a length of 5, side 0.0025, ox 0.01 and oz 0.0075.
            float side = Mth.invSqrt(dx * dx + dz * dz) * 0.025F / 2f, ox = dz * side, oz = dx * side;
            BlockPos fromPos = BlockPos.containing(from), toPos = BlockPos.containing(to);
            // Light is sampled at both ends and blended along the lead by pair().
            int blockA = level.getBrightness(LightLayer.BLOCK, fromPos), blockB = level.getBrightness(LightLayer.BLOCK, toPos);
            int skyA = level.getBrightness(LightLayer.SKY, fromPos), skyB = level.getBrightness(LightLayer.SKY, toPos);

            for (int i = 0; i <= 24; i++) {
                pair(vc, matrix, dx, dy, dz, blockA, blockB, skyA, skyB, 0.025F, 0.025F, ox, oz, i, false, taut);
            }
            for (int i = 24; i >= 0; i--) {
                pair(vc, matrix, dx, dy, dz, blockA, blockB, skyA, skyB, 0.025F, 0f, ox, oz, i, true, taut);
            }
            pose.popPose();
        }

        private static void pair(VertexConsumer vc, Matrix4f matrix, float x, float y, float z,
                                 int blockA, int blockB, int skyA, int skyB, float y1, float y2,
                                 float ox, float oz, int i, boolean flip, float taut) {
            // frac runs from 0 to 1 over i = 0..24, and light is interpolated between the end
            // samples. Shade alternates 0.7 and 1.0, offset by one step on the flipped pass.
            float frac = i / 24.0F;
            int lit = LightTexture.pack((int) Mth.lerp(frac, blockA, blockB), (int) Mth.lerp(frac, skyA, skyB));
            float shade = i % 2 == (flip ? 1 : 0) ? 0.7F : 1.0F;
            float red = 0.5F * shade, green = 0.4F * shade, blue = 0.3F * shade;
            float px = x * frac;
            // The sag meets both ends (0 at frac 0, y at frac 1) and dips below the straight line.
            // With y = 2 and frac 0.5 it gives 0.5; with y = -2 it gives -1.5.
            float sag = y > 0f ? y * frac * frac : y - y * (1f - frac) * (1f - frac);
            // taut at or below 0 keeps the sag, and above 1 it is clamped, giving a straight
            // segment.
            float py = taut <= 0f ? sag : Mth.lerp(Math.min(1f, taut), sag, y * frac);
            float pz = z * frac;
            Vx.of(vc).vertex(matrix, px - ox, py + y2, pz + oz).color(red, green, blue, 1.0F).uv2(lit).endVertex();
            Vx.of(vc).vertex(matrix, px + ox, py + y1 - y2, pz - oz).color(red, green, blue, 1.0F).uv2(lit).endVertex();
        }
    }
}
