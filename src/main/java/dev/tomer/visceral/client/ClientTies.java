/*
 * Handles tied hands and bound legs on the client. Sneaking use with a lead or an empty hand
 * becomes tie and untie packets, and the server's sync packets become per-entity visual state that
 * poses models, shakes the camera, draws the HUD and leads, and pins the bound limbs of ragdolls
 * together. The static fields are shared state. job and useSpent gate the use key between onUse
 * and tick. LOOKS holds Look records that onSync and tickLeads write and that the pose, camera and
 * HUD code read. BOUND holds the rope pins that frame creates and removes. clear resets all of it.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.ShapeScale;
import dev.tomer.visceral.net.CorpseTiePacket;
import dev.tomer.visceral.net.TieActionPacket;
import dev.tomer.visceral.net.TieSyncPacket;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RenderHandEvent;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.tether.RopeRules;
import dev.tomer.visceral.tie.RopeBand;
import dev.tomer.visceral.tie.TieRules;
import dev.tomer.visceral.tie.Ties;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client side of tied hands and bound legs: aiming and use input, the sync
 * packets, third-person poses, the HUD, rope pins on ragdolls and the leads
 * of tied players.
 */
final class ClientTies {
    /**
     * The tie the local player is making. While non-null it swallows every use press in onUse.
     * tick advances it, times it out or stops it, and onSync clears it once the server reports the
     * spot tied.
     */
    private @Nullable static Job job;
    // Own tie flags last seen, so the struggle hint only shows for new ties.
    private static int ownFlags;

    // A tie the local player is holding use on.
    private static final class Job {
        /**
         * The entity being tied. tick sends the stop once it is removed, dead or more than 7
         * blocks away.
         */
        final LivingEntity target;
        final TieRules.Spot spot;
        /**
         * The hand that held the lead at the press. The lead must stay in this hand, or tick sends
         * the stop.
         */
        final InteractionHand hand;
        /**
         * Client ticks since the press. tick drops the job after 50 ticks, and renderHud draws the
         * ring only up to 32 ticks, filling it over 30.
         */
        int ticks;

        Job(LivingEntity target, TieRules.Spot spot, InteractionHand hand) {
            this.target = target;
            this.spot = spot;
            this.hand = hand;
        }
    }

    // Per-entity visual state fed by the sync packets and the lead tick.
    static final class Look {
        /**
         * Rope wear last reported by the server. onSync treats any rise of more than 1e-4 as a
         * fresh struggle, and renderHud draws it as the filled share of the bar.
         */
        float handsWorn;
        float legsWorn;
        double struggledAt = -1; // RenderState time of the last struggle
        /**
         * Bit set of the spots with a hold in progress, matched against Spot.bit() in bound and
         * posesMob.
         */
        int tying;

        double tyingSince = -1; // when a new hold started
        // Smoothed lead tension and whether it was taut last tick.
        double taut;
        boolean wasTaut;
        /** Jolt set when the lead snaps taut, decaying every tick. */
        double tug;
    }

    /**
     * Created through EntityMaps.weakIdentity(), so lookups go by the entity. look skips the
     * lookup while the map is empty. onSync removes an entry when a packet reports no flags and no
     * hold.
     */
    private static final Map<Entity, Look> LOOKS = EntityMaps.weakIdentity();

    // Rope pins binding a ragdoll's wrists or ankles together.
    private static final Map<Corpse, Bound> BOUND = new IdentityHashMap<>();

    // Minimum slack between two bound limbs.
    static final double BOUND_SLACK = 0.06;
    /** How long a struggle wriggle lasts, in seconds. */
    static final double WRIGGLE_SECONDS = 0.45;
    /**
     * Set after a use press was handled, until the use key is released, so
     * one press never acts twice.
     */
    private static boolean useSpent;
    // A tied mob clicked with an empty hand, interacted with on a quick release.
    private static @Nullable LivingEntity tapped;
    /**
     * Ticks since the tap was recorded, counted up in tick. A release at or under TAP_TICKS counts
     * as a quick tap.
     */
    private static int tapTicks;
    private static final int TAP_TICKS = 6;

    /**
     * Smallest slack between two bound limbs: the sum of each body's thinner horizontal half
     * extent, never below BOUND_SLACK. For example, half extents of 0.05 and 0.04 give 0.09, while
     * 0.02 and 0.02 give 0.04, which is raised to 0.06.
     */
    static double boundSlack(RigidBody a, RigidBody b) {
        double ha = Math.min(a.halfExtents.x, a.halfExtents.z);
        double hb = Math.min(b.halfExtents.x, b.halfExtents.z);
        return Math.max(BOUND_SLACK, ha + hb);
    }

    /**
     * Rope state of one corpse, with index 0 for hands and 1 for legs. It holds the pin joining
     * the pair and the gap between its ends when the pin was made, which is -1 while that spot is
     * unbound.
     */
    private static final class Bound {
        // [hands, legs]
        final Pin[] pins = new Pin[2];
        final double[] start = {-1, -1};
    }

    private ClientTies() {
    }

    /**
     * Drops the job, the tap and the use gate, and forgets every Look and ragdoll binding record,
     * so nothing from an earlier session feeds the poses or the HUD.
     */
    static void clear() {
        job = null;
        useSpent = false;
        tapped = null;
        ownFlags = 0;
        BOUND.clear();
        LOOKS.clear();
    }

    static boolean selfHandsTied() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && Ties.handsTied(p);
    }

    /**
     * Unlike selfHandsTied, this also needs the player alive and counts bound legs.
     */
    static boolean selfTied() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.isAlive() && Ties.anyTied(p);
    }

    private static @Nullable Look look(Entity e) {
        // Skips the lookup while nothing is tied
        return LOOKS.isEmpty() ? null : LOOKS.get(e);
    }

    // ====================================================================
    // sync
    // ====================================================================

    static void onSync(TieSyncPacket packet) {
        var mc = Minecraft.getInstance();
        // Packets for unknown or non-living entities are ignored.
        if (mc.level == null || !(mc.level.getEntity(packet.entityId()) instanceof LivingEntity e)) return;

        // Stores the flags and the holder id where Ties reads them back on the client, through
        // tied, anyTied and clientHolder.
        Ties.setClient(e, packet.flags(), packet.holderId());

        double now = RenderState.now();
        // With no tie and no hold in progress the Look is dropped, so bound and wriggle fall back
        // to 0 for this entity.
        if (packet.flags() == 0 && packet.tying() == 0) {
            LOOKS.remove(e);
        } else {
            var l = LOOKS.computeIfAbsent(e, k -> new Look());
            // Wear only rises when the victim struggles, so a rise beyond the 1e-4 tolerance marks
            // a struggle. Hands going from 0.30 to 0.35 set struggledAt and start the wriggle; an
            // equal or lower value does not.
            boolean struggled = packet.handsShare() > l.handsWorn + 1e-4
                    || packet.legsShare() > l.legsWorn + 1e-4;
            l.handsWorn = packet.handsShare();
            l.legsWorn = packet.legsShare();
            if (struggled) {
                l.struggledAt = now;
                // A ragdolled victim jolts
                if (e != mc.player) {
                    var c = RagdollManager.get().corpseOf(e);
                    if (c != null && !c.invalid) c.struggleJolt();
                }
            }
            // Only newly started holds restart the clock
            if (packet.tying() != 0 && (l.tying & packet.tying()) != packet.tying())
                l.tyingSince = now;
            // Stored after the check so that the next packet compares against these holds. If only
            // hands were being tied, a packet adding legs restarts the clock, while one with hands
            // alone does not.
            l.tying = packet.tying();
        }

        if (e == mc.player) {
            // The hint shows only when a flag appears that was not set before, such as legs added
            // to tied hands, not on every repeated sync.
            if (packet.flags() != 0 && (packet.flags() & ~ownFlags) != 0)
                mc.player.displayClientMessage(Component.translatable(
                                "visceral.tie.hint_struggle",
                                BodyKeys.struggle().getTranslatedKeyMessage()), true);
            ownFlags = packet.flags();
        }
        // The spot got tied, the local job is done
        if (job != null && job.target == e && Ties.tied(e, job.spot)) job = null;
    }

    static void onCorpseTie(CorpseTiePacket packet) {
        // Only action 3 is used here. Its value carries a corpse's tie flags, which
        // BodyRecord.tiesOf unpacks onto the corpse's entity with no holder (-1).
        if (packet.action() != 3) return;
        var c = BodyStream.deadBody(packet.deadId());
        if (c == null || c.entity == null) return;
        Ties.setClient(c.entity, BodyRecord.tiesOf(packet.value()), -1);
    }

    /**
     * A cutting blow on a tied limb of a corpse: when it lands on the rope
     * band, the server is asked to cut that spot.
     */
    static void onCorpseBlow(Corpse c, HitInfo hit, RigidBody part) {
        // Knockdown ragdolls and corpses without a rig or an entity are skipped. The cut request
        // also needs a server running the mod and a hit kind, weapon and fire state that
        // TieRules.cuts accepts.
        if (c.knockdown || c.rig == null || c.entity == null) return;
        if (!Ties.anyTied(c.entity)) return;
        if (!ClientNet.serverHasMod()) return;
        if (!TieRules.cuts(hit.kind(), hit.weapon(), hit.burning())) return;
        // The struck body's bone role picks the spot: an arm bone means hands, a leg bone means
        // legs, and any other bone means nothing.
        var bone = c.rig.boneOf(part);
        var spot = bone == null ? null
                : bone.role == Bone.Role.ARM ? TieRules.Spot.HANDS
                : bone.role == Bone.Role.LEG ? TieRules.Spot.LEGS : null;
        if (spot == null || !Ties.tied(c.entity, spot)) return;
        if (!onBand(c, spot, hit)) return;
        // Melee hits send action 0 and every other hit kind sends action 1, with spot byte 1 for
        // legs and 0 for hands, plus the hit point as floats.
        byte action = hit.kind() == HitKind.MELEE ? (byte) 0 : (byte) 1;
        ClientNet.send(new CorpseTiePacket(action, c.entity.getId(),
                (byte) (spot == TieRules.Spot.LEGS ? 1 : 0),
                (float) hit.point().x, (float) hit.point().y, (float) hit.point().z));
    }

    /** Whether the hit lands on the rope band of the spot. */
    static boolean onBand(Corpse c, TieRules.Spot spot, HitInfo hit) {
        // World boxes are rebuilt from every usable bone, so disabled, shattered or detached limbs
        // never carry a band.
        var parts = new ArrayList<HitShapes.WorldBox>();
        for (var bone : c.rig.bones) {
            RigidBody b = bone.body;
            if (b.disabled || bone.shattered || bone.isDetached()) continue;
            BodyRegion region = switch (bone.role) {
                case HEAD -> BodyRegion.HEAD;
                case TORSO -> BodyRegion.TORSO;
                // Only whether it is an arm or a leg matters here
                case ARM -> BodyRegion.RIGHT_ARM;
                case LEG -> BodyRegion.RIGHT_LEG;
                default -> null;
            };
            if (region != null)
                parts.add(new HitShapes.WorldBox(region, new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot)));
        }
        boolean hands = spot == TieRules.Spot.HANDS;
        double s = ShapeScale.of(c.entity);
        // One model pixel in blocks, scaled by the entity's shape scale, with players using 15/16
        // of it. At s = 1 that is 0.0586 for a player and 0.0625 otherwise.
        double px = (c.entity instanceof Player ? s * 0.9375 : s) / 16;
        var bands = RopeBand.bands(parts, hands, px,
                RopeBand.armoured(c.entity, hands) ? 1.05f : 0.5);
        // When no band can be built, the hit counts as landing, so the cut request still goes out.
        if (bands.isEmpty()) return true;
        // Fast shots get a wider margin
        boolean fast = hit.kind() == HitKind.HITSCAN || hit.projectileSpeed() >= 100f;
        // Both margins are given in pixels: 3 and 2 for hitscan or shots of speed 100 and up, and
        // 1.5 and 1 otherwise. For a mob at s = 1 that is 0.1875 and 0.125 blocks, against 0.09375
        // and 0.0625.
        return RopeBand.lands(bands, hit.point(), hit.rayOrigin(),
                (fast ? 3.0 : 1.5) * px, (fast ? 2.0 : 1.0) * px);
    }

    /**
     * corpse is set only for a tied corpse that is not a knockdown. onUse answers such a target
     * with a CorpseTiePacket instead of a TieActionPacket.
     */
    private record Target(LivingEntity entity, TieRules.Spot spot, @Nullable Corpse corpse) {
    }

    /**
     * What the player aims at: a knocked-down ragdoll, a tied corpse, or a
     * living entity, with the spot picked from where the aim lands.
     */
    private static @Nullable Target aimed(Minecraft mc, LocalPlayer player) {
        // Ragdolls are checked first through the tether aim, so an aimed ragdoll wins over the
        // vanilla entity hit result.
        var aim = ClientTethers.aimed(mc, player);
        if (aim != null && aim.corpse().entity != null) {
            // A leg bone picks legs; any other bone, or a missing rig or part index, picks hands.
            var bone = aim.corpse().rig != null && aim.part() >= 0
                    ? aim.corpse().rig.bones.get(aim.part()) : null;
            var spot = bone != null && bone.role == Bone.Role.LEG
                    ? TieRules.Spot.LEGS : TieRules.Spot.HANDS;
            // A knockdown ragdoll of a living entity is treated like the live entity, with no
            // corpse. A corpse that is not a knockdown counts only when it is already tied.
            if (aim.corpse().knockdown && aim.corpse().entity.isAlive())
                return new Target(aim.corpse().entity, spot, null);
            if (!aim.corpse().knockdown && Ties.anyTied(aim.corpse().entity))
                return new Target(aim.corpse().entity, spot, aim.corpse());
        }
        if (mc.hitResult instanceof EntityHitResult ehr
                && ehr.getEntity() instanceof LivingEntity e && e != player && e.isAlive()) {
            // Height of the aim point as a share of the body height
            double share = (ehr.getLocation().y - e.getY()) / Math.max(0.1, e.getBbHeight());
            // A lying body always gets the hands spot
            boolean lying = e.getBbHeight() < e.getBbWidth() * 1.2;
            // Upright bodies get legs when the aim lands in the lower 40%. On a 1.8-tall body, a
            // hit 0.6 above the feet gives 0.33, so legs, and a hit at 1.0 gives 0.56, so hands. A
            // body 0.6 tall and 0.6 wide counts as lying, since 0.6 < 0.72.
            return new Target(e, !lying && share < 0.4
                    ? TieRules.Spot.LEGS : TieRules.Spot.HANDS, null);
        }
        return null;
    }

    /** Downed, crippled, crawling, asleep or ragdolled. */
    private static boolean looksDown(LivingEntity e) {
        return Knockdowns.isDowned(e) || Crippled.isCrippled(e) || LegCrawl.down(e)
                || Drowsy.sleepingBody(e) || RagdollManager.get().corpseOf(e) != null;
    }

    // ====================================================================
    // input
    // ====================================================================

    static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
        // Returns true when this code took the press and cancelled the vanilla use; false leaves
        // the press to vanilla.
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (!event.isUseItem() || player == null) return false;

        // Bound hands block every use
        if (Ties.handsTied(player)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return true;
        }

        // A tie in progress or an already handled press swallows the use
        if (job != null || useSpent) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return true;
        }

        // Without the mod on the server nothing is sent, and vanilla handles the press.
        if (!ClientNet.serverHasMod()) return false;

        // Use without sneaking goes to the lead-holding and tap path; sneaking use ties or unties.
        if (!player.isShiftKeyDown()) return useStanding(event, mc, player);

        var hand = event.getHand();
        boolean lead = player.getItemInHand(hand).is(Items.LEAD);
        // The empty-hand case counts only for the main hand, so a trigger for the off hand never
        // unties.
        boolean empty = hand == InteractionHand.MAIN_HAND && player.getMainHandItem().isEmpty();
        if (!lead && !empty) return false;

        var t = aimed(mc, player);
        if (t == null) return false;

        if (lead) {
            // A lead used on a tied corpse falls through to vanilla.
            if (t.corpse() != null) return false;
            // Already tied there: swallow the press
            if (Ties.tied(t.entity(), t.spot())) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return true;
            }
            if (!looksDown(t.entity())) {
                // Animals are left to the vanilla lead without a hint
                if (!(t.entity() instanceof Animal)) {
                    player.displayClientMessage(Component.translatable("visceral.tie.not_down"), true);
                }
                return false;
            }
            // job and useSpent together swallow further presses until the use key is released.
            // tick then watches the hold and sends the stop if it ends early.
            job = new Job(t.entity(), t.spot(), hand);
            useSpent = true;
            ClientNet.send(new TieActionPacket((byte) 0, t.entity().getId(),
                    (byte) (t.spot() == TieRules.Spot.LEGS ? 1 : 0)));
            event.setCanceled(true);
            event.setSwingHand(true);
            return true;
        }

        // Empty hand: untie the aimed spot, or the other one if only that is tied
        if (!Ties.anyTied(t.entity())) return false;
        // If the aimed spot is not tied, the other spot is used. Aiming at the hands of someone
        // whose legs alone are bound unties the legs.
        var spot = Ties.tied(t.entity(), t.spot()) ? t.spot()
                : (t.spot() == TieRules.Spot.HANDS ? TieRules.Spot.LEGS : TieRules.Spot.HANDS);
        byte spotByte = (byte) (spot == TieRules.Spot.LEGS ? 1 : 0);
        if (t.corpse() != null) {
            // A corpse untie sends the aim point, falling back to the entity's position when there
            // is no hit result.
            Vec3 at = mc.hitResult != null ? mc.hitResult.getLocation() : t.entity().position();
            ClientNet.send(new CorpseTiePacket((byte) 2, t.entity().getId(),
                    spotByte, (float) at.x, (float) at.y, (float) at.z));
        } else {
            ClientNet.send(new TieActionPacket((byte) 2, t.entity().getId(), spotByte));
        }
        useSpent = true;
        event.setCanceled(true);
        event.setSwingHand(true);
        return true;
    }

    /** Use without sneaking on a standing tied entity; true when the press is handled. */
    private static boolean useStanding(
            InputEvent.InteractionKeyMappingTriggered event, Minecraft mc, LocalPlayer player) {
        // Needs a lead in the used hand or an empty main hand, no corpse being dragged, and an
        // aimed living entity, not a corpse, with tied hands within 7 blocks.
        boolean lead = player.getItemInHand(event.getHand()).is(Items.LEAD);
        boolean empty = event.getHand() == InteractionHand.MAIN_HAND
                && player.getMainHandItem().isEmpty();
        if (!lead && !empty || CorpseDrag.isHolding()) return false;
        var t = aimed(mc, player);
        if (t == null || t.corpse() != null) return false;
        if (!Ties.handsTied(t.entity()) || player.distanceTo(t.entity()) > 7.0) return false;
        if (lead) {
            // A lead takes hold of the tied entity
            ClientNet.send(new TieActionPacket((byte) 3, t.entity().getId(), (byte) 0));
            // Marking the press spent keeps a held key from sending the hold packet again before
            // release.
            useSpent = true;
            event.setCanceled(true);
            event.setSwingHand(true);
            return true;
        }
        // Empty hand on a ragdolled tied mob: remembered, interacted with on a quick release
        if (tapped == null && !(t.entity() instanceof Player)
                && RagdollManager.get().corpseOf(t.entity()) != null) {
            // Only one tap is remembered at a time. Returning false still lets vanilla act on the
            // press itself.
            tapped = t.entity();
            tapTicks = 0;
        }
        return false;
    }

    static void tick() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Without a player or level only the input state resets; Looks and bindings are kept.
        if (player == null || mc.level == null) {
            job = null;
            useSpent = false;
            tapped = null;
            return;
        }

        // Counts how long use has stayed down since the tap was recorded.
        if (tapped != null) tapTicks++;

        // On release: a quick tap interacts with the tapped mob
        if (!mc.options.keyUse.isDown()) {
            // Releasing use re-arms presses for onUse.
            useSpent = false;
            var tap = tapped;
            tapped = null;
            // The tap is cleared on every release. It is replayed as a main-hand interact only
            // within 6 ticks of the press, with no screen open, the mob still alive, present and
            // hand-tied, and the main hand still empty.
            if (tap != null && tapTicks <= TAP_TICKS && mc.gameMode != null && mc.screen == null
                    && tap.isAlive() && !tap.isRemoved() && player.getMainHandItem().isEmpty()
                    && Ties.handsTied(tap)) {
                mc.gameMode.interact(player, tap, InteractionHand.MAIN_HAND);
            }
        }

        // No sprinting with bound hands
        if (Ties.handsTied(player)) player.setSprinting(false);

        // Runs before the job check, because the job path returns early when nothing is being
        // tied.
        tickLeads(mc);

        var j = job;
        if (j == null) return;
        // Ticks keep counting while use stays held with the lead in the original hand and the
        // target alive, present and at most 7 blocks away. After 50 ticks the job is dropped
        // without sending a stop.
        j.ticks++;
        boolean held = mc.options.keyUse.isDown() && mc.screen == null;
        if (held && !j.target.isRemoved() && j.target.isAlive()
                && player.getItemInHand(j.hand).is(Items.LEAD)
                && !(player.distanceTo(j.target) > 7)) {
            if (j.ticks > 50) job = null;
            return;
        }
        // Let go, lost the lead or the target: stop the tie
        ClientNet.send(new TieActionPacket((byte) 1, j.target.getId(), (byte) 0));
        job = null;
        player.displayClientMessage(Component.translatable("visceral.tie.stopped"), true);
    }

    static void lockHands() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Any tie keeps the player afloat. Only bound hands also drain queued attack and use
        // clicks, force the keys up, stop sprinting and item use, and apply the lead pull.
        if (player == null || !player.isAlive() || !Ties.anyTied(player)) return;
        floatSelf(player);
        if (!Ties.handsTied(player)) return;
        // Bound hands: no attacking, using or sprinting
        while (mc.options.keyAttack.consumeClick()) {
        }
        while (mc.options.keyUse.consumeClick()) {
        }
        // Draining clicks removes queued presses, and setDown also clears the held state, so no
        // hold-based action carries on.
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
        mc.options.keySprint.setDown(false);
        player.setSprinting(false);
        // eating/drawing/blocking stops too
        if (player.isUsingItem() && mc.gameMode != null) {
            mc.gameMode.releaseUsingItem(player);
        }
        leadSelf(player);
    }

    /**
     * Pulls the tied local player toward whoever holds the lead once the
     * rope is longer than its rest length.
     */
    private static void leadSelf(LocalPlayer player) {
        int holderId = Ties.clientHolder(player);
        // A negative holder id means nobody holds the lead.
        if (holderId < 0 || player.level() == null) return;
        // A ragdolled player is not pulled
        if (RagdollManager.get().corpseOf(player) != null) return;
        var holder = player.level().getEntity(holderId);
        if (holder == null || holder == player) return;
        Vec3 hold = holder.getRopeHoldPosition(1f);
        Vec3 at = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 to = hold.subtract(at);
        double d = to.length();
        // Measured from the body's middle to the holder's rope hold point. Up to SIT_MAX (3.5
        // blocks) the player moves freely; beyond it TieRules.led reshapes the velocity from the
        // offset and its length.
        if (d <= SIT_MAX) return;
        Vec3 v = player.getDeltaMovement();
        double[] led = TieRules.led(v.x, v.y, v.z, to.x, to.y, to.z, d);
        player.setDeltaMovement(led[0], led[1], led[2]);
    }

    // Rope length under which the lead does not pull.
    private static final double SIT_MAX = 3.5;

    // --- Swimming -----------------------------------------------------

    /** Keeps a tied player floating at the water surface. */
    private static void floatSelf(LocalPlayer player) {
        // Players who are flying or out of water are left alone. Otherwise the vertical speed
        // comes from the eye height against the surface, and the swimming pose is cancelled.
        if (!player.isInWater() || player.getAbilities().flying) return;
        double surface = waterTop(player);
        if (Double.isNaN(surface)) return; // feet not in water
        Vec3 v = player.getDeltaMovement();
        player.setDeltaMovement(v.x, TieRules.floatSpeed(player.getEyeY(), surface), v.z);
        player.setSwimming(false);
    }

    /** Surface Y of the water column at the body, NaN when not in water. */
    private static double waterTop(Entity e) {
        // Walks up from the body's block for at most 5 blocks while the fluid is water, keeping
        // the top of the last water block. With feet at y 62 and water up to the block at 64, the
        // result is 64 plus that block's fluid height. NaN remains when the starting block is not
        // water.
        var at = e.blockPosition().mutable();
        double top = Double.NaN;
        for (int i = 0; i < 5; i++) {
            var f = e.level().getFluidState(at);
            if (!f.is(FluidTags.WATER)) break;
            top = at.getY() + f.getHeight(e.level(), at);
            at.move(0, 1, 0);
        }
        return top;
    }

    /** A tied player in water cannot jump and moves at a quarter speed. */
    static void onInput(MovementInputUpdateEvent e) {
        // Only the local player's own input is scaled, to a quarter of the forward and strafe
        // impulse, so 1.0 forward becomes 0.25.
        if (!(e.getEntity() instanceof LocalPlayer p)) return;
        if (!Ties.anyTied(p) || !p.isInWater()) return;
        e.getInput().jumping = false;
        e.getInput().forwardImpulse *= 0.25f;
        e.getInput().leftImpulse *= 0.25f;
    }

    // --- Leads --------------------------------------------------------

    private static void tickLeads(Minecraft mc) {
        // Only hand-tied living entities in the current level get lead tension. Entities tied by
        // the legs alone keep whatever Look they already have.
        for (var e : Ties.clientTied()) {
            if (!(e instanceof LivingEntity body) || body.isRemoved()
                    || !Ties.handsTied(body) || body.level() != mc.level) continue;
            var holder = holderOf(body);

            // Creates a Look even where no sync has, so look finds the lead state afterwards.
            var l = LOOKS.computeIfAbsent(body, k -> new Look());
            // The jolt decays by 22% each tick: 1 falls to about 0.61 after two ticks and below
            // the 0.02 cut-off used by the pose and camera after about 16.
            l.tug *= 0.78;
            // Rope tension from the wrists to the holder, eased
            double t = 0;
            if (holder != null) {
                Vec3 wrists = wrists(body, 1f);
                t = TieRules.taut(wrists.distanceTo(holder.getRopeHoldPosition(1f)));
            }
            // Eases 40% of the way to the new tension each tick, so a jump from 0 to 1 reads 0.4,
            // then 0.64.
            l.taut += (t - l.taut) * 0.4;
            // Snap cue with hysteresis so it does not chatter at the boundary
            boolean taut = l.wasTaut ? t > 0.25 : t > 0.8;
            // The sound and jolt fire only on the change from slack to taut, and only with a
            // holder. A tension of 0.9 after being slack snaps; staying above 0.25 afterwards
            // keeps it taut without repeating.
            if (taut && !l.wasTaut && holder != null) {
                l.tug = 1;
                mc.level.playLocalSound(body.getX(), body.getY() + body.getBbHeight() * 0.5, body.getZ(),
                        SoundEvents.LEASH_KNOT_PLACE, SoundSource.NEUTRAL, 0.35f, 0.55f, false);
            }
            l.wasTaut = taut;
        }
    }

    private static @Nullable Entity holderOf(LivingEntity body) {
        // Mobs use the vanilla leash holder. Other entities use the synced holder id, and a
        // reference to themselves counts as no holder.
        if (body instanceof Mob mob) return mob.getLeashHolder();
        int id = Ties.clientHolder(body);
        Entity h = id < 0 ? null : body.level().getEntity(id);
        return h == body ? null : h;
    }

    /**
     * How far the spot is bound, 0 to 1: fully when tied, rising while a tie
     * is in progress.
     */
    static float bound(LivingEntity e, TieRules.Spot spot) {
        // A tied spot returns 1 at once. Otherwise only a hold on this spot's bit with a start
        // time gives a share, computed from the seconds since the start times 20, that is ticks,
        // through TieRules.holdShare.
        if (Ties.tied(e, spot)) return 1f;
        var l = look(e);
        if (l == null || (l.tying & spot.bit()) == 0 || l.tyingSince < 0) return 0f;
        return TieRules.holdShare((RenderState.now() - l.tyingSince) * 20);
    }

    /** The struggle burst after a fresh struggle, 1 to 0 over the burst window. */
    static float wriggle(LivingEntity e) {
        // Fades linearly over WRIGGLE_SECONDS: 0.09 s after a struggle gives 0.8, and 0.45 s or
        // later gives 0.
        var l = look(e);
        if (l == null || l.struggledAt < 0) return 0f;
        double since = RenderState.now() - l.struggledAt;
        return since >= WRIGGLE_SECONDS ? 0f : (float) (1 - since / WRIGGLE_SECONDS);
    }

    static boolean posesMob(LivingEntity e) {
        // Posing is needed while any spot is tied or a hold is in progress.
        return Ties.anyTied(e) || (look(e) != null && look(e).tying != 0);
    }

    /** Third-person pose of a tied player: hands behind the back, legs together. */
    static void thirdPerson(Player p, HumanoidModel<?> model) {
        // Arms blend toward the behind-back pose by the hands share and legs close by the legs
        // share. The wriggle and tug are then added on top, and the overlay parts copy the result
        // last, so they end up matching the final limbs.
        if (!posesMob(p)) return;
        float hands = bound(p, TieRules.Spot.HANDS);
        if (hands > 0) {
            float[] r = behindBack(true);
            float[] l = behindBack(false);
            blendArm(model.rightArm, r, hands);
            blendArm(model.leftArm, l, hands);
        }
        legsTogether(model, bound(p, TieRules.Spot.LEGS));
        moved(p, model);
        overlays(model);
    }

    /** Pose of a tied humanoid mob: hands in front, legs together. */
    static void mob(LivingEntity e, HumanoidModel<?> model) {
        // Same order as thirdPerson, with the arms blending to the pose in front.
        if (!posesMob(e)) return;
        float hands = bound(e, TieRules.Spot.HANDS);
        if (hands > 0) {
            blendArm(model.rightArm, boundInFront(true), hands);
            blendArm(model.leftArm, boundInFront(false), hands);
        }
        legsTogether(model, bound(e, TieRules.Spot.LEGS));
        moved(e, model);
        overlays(model);
    }

    private static void overlays(HumanoidModel<?> model) {
        // Sleeves, pants, jacket and hat are separate parts, which would otherwise keep the
        // unbound pose.
        if (model instanceof PlayerModel<?> pm) {
            pm.rightSleeve.copyFrom(pm.rightArm);
            pm.leftSleeve.copyFrom(pm.leftArm);
            pm.rightPants.copyFrom(pm.rightLeg);
            pm.leftPants.copyFrom(pm.leftLeg);
            pm.jacket.copyFrom(pm.body);
        }
        model.hat.copyFrom(model.head);
    }

    private static void blendArm(ModelPart arm, float[] to, float share) {
        // A share of 0 keeps the current angles and 1 takes the target; at 0.5 an arm at 0 blended
        // toward -1.2 gets -0.6.
        arm.setRotation(
                Mth.lerp(share, arm.xRot, to[0]),
                Mth.lerp(share, arm.yRot, to[1]),
                Mth.lerp(share, arm.zRot, to[2]));
    }

    /** Bound legs: both legs blend to their mean pitch and close together. */
    private static void legsTogether(HumanoidModel<?> model, float share) {
        if (share <= 0) return;
        // Both pitches meet at their mean, so legs at 0.4 and -0.4 settle at 0 when fully bound,
        // while the rolls close to 0.05 and -0.05.
        float x = (model.rightLeg.xRot + model.leftLeg.xRot) * 0.5f;
        model.rightLeg.setRotation(
                Mth.lerp(share, model.rightLeg.xRot, x),
                model.rightLeg.yRot,
                Mth.lerp(share, model.rightLeg.zRot, 0.05f));
        model.leftLeg.setRotation(
                Mth.lerp(share, model.leftLeg.xRot, x),
                model.leftLeg.yRot,
                Mth.lerp(share, model.leftLeg.zRot, -0.05f));
    }

    /** The struggle wriggle and the head jolt from a taut lead. */
    private static void moved(LivingEntity e, HumanoidModel<?> model) {
        float w = wriggle(e);
        if (w > 0) {
            // Render time scaled by 31 gives a fast shake. Sine and cosine at different rates keep
            // the parts out of step, and every offset scales with the fading wriggle.
            float t = (float) (RenderState.now() * 31);
            float s = Mth.sin(t) * w;
            float c = Mth.cos(t * 1.3f) * w;
            model.body.zRot += s * 0.03f;
            model.head.zRot += c * 0.15f;
            model.head.yRot += s * 0.25f;
            model.rightArm.zRot += c * 0.18f;
            model.leftArm.zRot -= s * 0.18f;
            model.rightArm.xRot += s * 0.12f;
            model.leftArm.xRot += c * 0.12f;
            model.rightLeg.xRot += c * 0.15f;
            model.leftLeg.xRot += c * 0.15f;
        }
        var l = look(e);
        // A tug below 0.02 is ignored, and a fresh snap tips the head forward by up to 0.3.
        if (l != null && l.tug > 0.02) {
            float tug = (float) l.tug;
            model.head.xRot += tug * 0.3f;
        }
    }

    /** Arm rotations for hands tied behind the back. */
    static float[] behindBack(boolean right) { return TieRules.behindBack(right); }

    /** Arm rotations for hands tied in front. */
    static float[] boundInFront(boolean right) { return TieRules.boundInFront(right); }

    // ====================================================================
    // first person: hidden hands, the lead jolt as pitch and the struggle
    // as roll
    // ====================================================================

    static void onRenderHand(RenderHandEvent e) {
        // Cancelling hides the first-person hands while the local player's hands are tied.
        if (selfHandsTied()) e.setCanceled(true);
    }

    static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        var p = Minecraft.getInstance().player;
        var l = p == null ? null : look(p);
        // Applies only in first person and only while the player has a Look. A fresh tug of 1 adds
        // 5 to the pitch, and the wriggle rolls the view by up to 1.6 either way.
        if (l == null || !Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
        if (l.tug > 0.02) e.setPitch(e.getPitch() + (float) (l.tug * 5.0));
        float w = wriggle(p);
        if (w > 0) {
            e.setRoll(e.getRoll() + Mth.sin((float) (RenderState.now() * 29)) * w * 1.6f);
        }
    }

    static void renderHud(GuiGraphics g, int width, int height) {
        var mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;

        var j = job;
        // The ring shows for 32 ticks. Its share adds the partial tick so it fills smoothly,
        // reaching full at 30.
        if (j != null && j.ticks <= 32) {
            // Progress ring filling over 30 ticks
            float share = Math.min(1f, (j.ticks + RenderState.partialTick) / 30f);
            ring(g, width / 2, height / 2, share);
            var label = Component.translatable(
                    j.spot == TieRules.Spot.HANDS ? "visceral.tie.ring_hands" : "visceral.tie.ring_legs");
            g.drawCenteredString(mc.font, label, width / 2, height / 2 + 16, 0xD8C8A8);
        }

        // Struggle bars for the own tied spots, below the down bar when it shows
        var p = mc.player;
        int flags = Ties.flags(p);
        // Dead players and players with no tie get no bars.
        if (flags == 0 || !p.isAlive()) return;
        var l = look(p);
        float hands = l == null ? 0 : l.handsWorn;
        float legs = l == null ? 0 : l.legsWorn;
        // A fresh struggle brightens the bars
        float fresh = wriggle(p);
        // The bars start 30 below the centre, or 48 when DownBar is shown.
        int y = height / 2 + (DownBar.shown() ? 48 : 30);
        g.drawCenteredString(mc.font, Component.translatable(
                "visceral.tie.bar_title", BodyKeys.struggle().getTranslatedKeyMessage()
        ), width / 2, y, 0xC8C0B0);
        y += 11;
        // Each tied spot gets its own bar, 8 pixels below the one before.
        if ((flags & TieRules.Spot.HANDS.bit()) != 0) {
            bar(g, mc, width, y, Component.translatable("visceral.tie.bar_hands"), hands, fresh);
            y += 8;
        }
        if ((flags & TieRules.Spot.LEGS.bit()) != 0) {
            bar(g, mc, width, y, Component.translatable("visceral.tie.bar_legs"), legs, fresh);
        }
    }

    /**
     * Dot i is lit once its midpoint share is reached. With 28 dots, a share of 0.5 lights dots 0
     * to 13, since (13 + 0.5)/28 = 0.48 and (14 + 0.5)/28 = 0.52.
     */
    private static void ring(GuiGraphics g, int cx, int cy, float share) {
        // Dot ring, filling clockwise from twelve o'clock
        final int dots = 28;
        double radius = 10.5;
        for (int i = 0; i < dots; i++) {
            // Taking off a quarter turn starts at the top, and screen y grows downward, so the
            // angle runs clockwise.
            double a = (Math.PI * 2 * i / dots) - Math.PI / 2;
            int x = cx + (int) Math.round(Math.cos(a) * radius);
            int y = cy + (int) Math.round(Math.sin(a) * radius);
            boolean on = (i + 0.5) / dots <= share;
            g.fill(x - 1, y - 1, x + 1, y + 1, on ? 0xFFB08850 : 0x60202020);
        }
    }

    /** One labelled bar showing how far the rope is worn. */
    private static void bar(
            GuiGraphics g, Minecraft mc, int width, int y,
            Component name, float worn, float fresh) {
        // The bar is 61 wide and shifted 14 right of centre, which leaves room for the label drawn
        // to its left.
        int w = 61;
        int x = width / 2 - w / 2 + 14;
        g.drawString(mc.font, name, x - 4 - mc.font.width(name), y - 2, 0xB8B0A0);
        g.fill(x - 1, y - 1, x + w + 1, y + 3, 0x70000000);
        // A fresh struggle adds up to 80 to each colour channel, capped at 255.
        int lit = (int) (80 * fresh);
        int colour = 0xFF000000
                | Math.min(255, 0x9A + lit) << 16
                | Math.min(255, 0x74 + lit) << 8
                | Math.min(255, 0x48 + lit);
        // The filled width is worn times 61, rounded, so 0.5 gives 31.
        g.fill(x, y, x + Math.round(w * worn), y + 2, colour);
    }

    // ====================================================================
    // ragdolls: the far ends of the two bound arms (or legs) are joined by
    // a rope pin whose slack shrinks as the tie completes.
    // ====================================================================

    /** The first arm body of a ragdoll's arm pair. */
    static @Nullable RigidBody wristBody(Corpse c) {
        // Null when the rig has no usable arm pair.
        var arms = pair(c, Bone.Role.ARM);
        return arms == null ? null : arms[0].body;
    }

    /** The wrist point of the body in its local space. */
    static Vector3f wristLocal(Corpse c, RigidBody b) {
        Vector3d end = farEnd(c, b);
        return new Vector3f((float) end.x, (float) end.y, (float) end.z);
    }

    /**
     * Takes the point opposite the joint anchor on this body, scaled to 85% and clamped into the
     * box. With no joint or an anchor near zero it falls back to 85% down the local y axis, so a
     * half height of 0.3 gives y -0.255.
     */
    private static Vector3d farEnd(Corpse c, RigidBody b) {
        var bone = c.rig == null ? null : c.rig.boneOf(b);
        if (bone != null && bone.joint != null) {
            var anchor = bone.joint.b == b ? bone.joint.anchorB
                    : bone.joint.a == b ? bone.joint.anchorA : null;
            if (anchor != null && anchor.lengthSquared() > 1e-8) {
                // Opposite the joint anchor, 15% short of the end
                return PickMath.clampInto(new Vector3d(anchor).negate().mul(0.85), b.halfExtents);
            }
        }
        return new Vector3d(0, -b.halfExtents.y * 0.85, 0);
    }

    /** The two intact bones of a role, right and left by name, or null. */
    @Nullable
    private static Bone[] pair(Corpse c, Bone.Role role) {
        // By name when both sides are found, else any two when exactly two are left
        if (c.rig == null) return null;
        Bone right = null;
        Bone left = null;
        Bone first = null;
        Bone second = null;
        int n = 0;
        for (var b : c.rig.bones) {
            if (b.role != role || b.shattered) continue;
            if (b.isDetached() || b.body.disabled) continue;
            // Names are compared in lower case with the root locale, and the first match on each
            // side wins.
            String name = b.name.toLowerCase(Locale.ROOT);
            if (name.contains("right") && right == null) right = b;
            else if (name.contains("left") && left == null) left = b;
            // first and second record any two usable bones regardless of name. They are used only
            // when exactly two remain: three unnamed arm bones give null, two give {first,
            // second}.
            if (first == null) first = b;
            else if (second == null) second = b;
            n++;
        }
        return right != null && left != null ? new Bone[] {right, left}
                : n == 2 ? new Bone[] {first, second} : null;
    }

    static void frame() {
        // Drop bindings of gone corpses and release pins that lost their tie or limbs
        var bit = BOUND.entrySet().iterator();
        while (bit.hasNext()) {
            var e = bit.next();
            var c = e.getKey();
            // Corpses that became invalid or left the ragdoll manager lose their entry here.
            if (c.invalid || !RagdollManager.get().corpses().contains(c)) {
                bit.remove();
                continue;
            }
            var bound = e.getValue();
            for (int i = 0; i < 2; i++) {
                var spot = i == 0 ? TieRules.Spot.HANDS : TieRules.Spot.LEGS;
                var a = bound.pins[i];
                // A pin is released once its spot is no longer held at all, or once it broke or
                // lost a limb. A later frame may build a new pin with a fresh starting gap while
                // the tie remains.
                if (a != null && (held(c.entity, spot) <= 0f || broken(c, a)))
                    unbind(c, bound, i);
            }
        }
        // With nothing tied, bound or tracked, the walk over the corpses is skipped.
        if (Ties.clientTied().isEmpty() && BOUND.isEmpty() && LOOKS.isEmpty()) return;

        for (var c : RagdollManager.get().corpses()) {
            if (c.invalid || c.rig == null || c.entity == null) continue;
            var bound = BOUND.get(c);
            float hands = held(c.entity, TieRules.Spot.HANDS);
            float legs = held(c.entity, TieRules.Spot.LEGS);
            // Corpses with no held spot and no binding are skipped, and a Bound entry is created
            // on the first held spot.
            if (hands <= 0 && legs <= 0 && bound == null) continue;
            if (bound == null) {
                bound = new Bound();
                BOUND.put(c, bound);
            }

            // Index 0 binds the arms for hands, and index 1 binds the legs.
            if (hands > 0) bind(c, bound, 0, Bone.Role.ARM, hands);
            if (legs > 0) bind(c, bound, 1, Bone.Role.LEG, legs);
        }
    }

    private static float held(@Nullable LivingEntity e, TieRules.Spot spot) {
        return e == null ? 0 : bound(e, spot);
    }

    /** Whether the pin broke or either of its bodies is no longer usable. */
    private static boolean broken(Corpse c, Pin pin) {
        return pin.broken || off(c, pin.body) || pin.mate == null || off(c, pin.mate);
    }

    private static boolean off(Corpse c, RigidBody b) {
        var bone = c.rig == null ? null : c.rig.boneOf(b);
        return b.disabled || bone == null || bone.shattered || bone.isDetached();
    }

    /**
     * The first call for a spot creates a rope pin from the far end of the first bone to the far
     * end of the second. It has no tear limit and a compliance from the ragdoll's mass, and the
     * starting gap is recorded. Later calls only update the slack and the target point.
     */
    private static void bind(Corpse c, Bound bound, int i, Bone.Role role, float share) {
        var a = bound.pins[i];
        if (a == null) {
            var two = pair(c, role);
            if (two == null) return;
            Vector3d la = farEnd(c, two[0].body);
            Vector3d lb = farEnd(c, two[1].body);
            Vector3d wa = two[0].body.localToWorld(la, new Vector3d());
            Vector3d wb = two[1].body.localToWorld(lb, new Vector3d());
            a = new Pin(two[0].body, la, wb);
            a.mate = two[1].body;
            a.mateLocal.set(lb);
            a.rope = true;
            a.tearDistance = Double.MAX_VALUE;
            a.compliance = RopeRules.compliance(c.ragdoll.totalMass()) * 0.05;
            c.ragdoll.addPin(a);
            bound.pins[i] = a;
            bound.start[i] = wa.distance(wb);
            c.ragdoll.wake();
        }
        // Slack shrinks from the starting gap as the tie completes
        double slack = TieRules.holdSlack(bound.start[i], boundSlack(a.body, a.mate), share);
        a.slack = slack;
        Vector3d ea = a.end(new Vector3d());
        Vector3d eb = a.mate.localToWorld(a.mateLocal, new Vector3d());
        // The pin's world target follows the mate's end every frame, so the rope acts between the
        // two moving bodies.
        a.world.set(eb);
        // Only wake the ragdoll when the rope actually pulls
        if (ea.distance(eb) > slack + 0.25) c.ragdoll.wake();
    }

    private static void unbind(Corpse c, Bound bound, int i) {
        if (bound.pins[i] != null) {
            // Marks the pin broken and removes it from the ragdoll. It then resets the start to -1
            // and wakes the ragdoll so the limbs respond.
            bound.pins[i].broken = true;
            c.ragdoll.pins.remove(bound.pins[i]);
            bound.pins[i] = null;
        }
        bound.start[i] = -1;
        c.ragdoll.wake();
    }

    /** Where the bound wrists of a standing entity are, for the lead's end. */
    static Vec3 wrists(LivingEntity e, float partial) {
        Vec3 at = e.getPosition(partial);
        // 0.017453292 converts degrees to radians. The offset runs along the body's facing:
        // players get -0.22 (behind), and mobs get half their width plus 0.12 in front, so a
        // 0.6-wide mob gives 0.42. All of it sits at 42% of the height.
        float yaw = Mth.lerp(partial, e.yBodyRotO, e.yBodyRot) * 0.017453292f;
        // Players have them behind the back, mobs in front
        double out = e instanceof Player ? -0.22 : e.getBbWidth() * 0.5 + 0.12;
        Vec3 way = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).scale(out);
        return at.add(0, e.getBbHeight() * 0.42, 0).add(way);
    }

    /** Draws the leads of tied players held by someone. */
    static void renderLeads(RenderLevelStageEvent e) {
        // Draws only at the after-entities stage, once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        List<Entity> tied = Ties.clientTied();
        if (tied.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = e.getPartialTick();
        Vec3 cam = e.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;
        PoseStack pose = e.getPoseStack();
        // Players are collected first, keeping only those in this level with tied hands and a
        // holder.
        List<Player> players = new ArrayList<>();
        for (var t : tied) {
            if (t instanceof Player p && p.level() == mc.level && !p.isRemoved()
                    && Ties.handsTied(p) && Ties.clientHolder(p) >= 0) {
                players.add(p);
            }
        }
        for (var p : players) {
            // Hidden or ragdolled players are skipped here.
            if (RagdollManager.get().hides(p) || RagdollManager.get().corpseOf(p) != null) continue;
            var holder = mc.level.getEntity(Ties.clientHolder(p));
            if (holder == null || holder == p) continue;
            var l = look(p);
            // The tension passed to the lead drawing is the smoothed Look value, or 0 when there
            // is no Look.
            ClientTethers.Renderer.drawLead(pose, buffers, mc.level, cam, wrists(p, partial),
                    holder.getRopeHoldPosition(partial), l == null ? 0f : (float) l.taut);
            drew = true;
        }
        // The leash batch is flushed only when at least one lead was drawn.
        if (drew) buffers.endBatch(RenderType.leash());
    }

    static void register() {
        // Each hook is wrapped in PoseStacks.run or Safe.run with a label, and the hand hook runs
        // at high priority.
        VisceralEvents.addListener(RenderLevelStageEvent.class,
                e -> PoseStacks.run("tied players' leads", e.getPoseStack(), () -> renderLeads(e)));
        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class,
                e -> Safe.run("tied camera", () -> onCameraAngles(e)));
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderHandEvent.class,
                e -> Safe.run("tied hands in view", () -> onRenderHand(e)));
        VisceralEvents.addListener(MovementInputUpdateEvent.class,
                e -> Safe.run("tied in water", () -> onInput(e)));
    }
}
