/*
 * Client-side handling of reviving corpses with healing potions. A use-key press on a corpse, or a
 * splash reported at a position, sends revive requests to the server. The server's answer comes
 * back through onRevived, which stores it in PENDING. tick later hands the old corpse and the
 * revived entity to RagdollManager. PENDING is static state shared by onRevived, tick and clear,
 * and entries only leave it when tick runs, so tick must keep being called.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.net.RevivePacket;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.sync.Rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class ClientRevive {

    private ClientRevive() {}

    /**
     * A revive reported by the server: keyed by the dead entity's id, holding the id of the
     * revived entity and the time the report arrived.
     */
    private record Pending(int newId, double time) {}

    /**
     * Keyed by the dead entity's id. A second report for the same id overwrites the first and
     * restarts its timer.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    static void clear() {
        PENDING.clear();
    }

    /**
     * Whether this corpse can still be brought back: it is valid, not a knockdown, not jelly
     * or dissolving, and its head (if the rig has one) is intact enough.
     */
    static boolean revivable(Corpse c) {
        if (c.invalid || c.knockdown || c.jelly || c.dissolve) return false;
        // A corpse with no rig, or a rig with no head bone, passes on the first check alone.
        if (c.rig == null) return true;
        Bone head = c.rig.firstWithRole(Bone.Role.HEAD);
        if (head == null) return true;
        // The head must be neither shattered nor hidden, and at least half of it must remain.
        if (head.shattered || c.hiddenParts.contains(head.part)) return false;
        // The boundary counts as intact: a remaining fraction of exactly 0.5 passes, 0.49 fails.
        return VoxelDamage.remainingFraction(c.entity, head.part) >= 0.5;
    }

    /** True when the held stack is a potion with healing in it. */
    private static boolean heals(net.minecraft.world.item.ItemStack stack) {
        if (!stack.is(net.minecraft.world.item.Items.POTION)) return false;
        // Any single HEAL effect among the potion's effects is enough; other effects are ignored.
        for (net.minecraft.world.effect.MobEffectInstance e : Stacks.potionEffects(stack))
            if (e.getEffect() == net.minecraft.world.effect.MobEffects.HEAL) return true;
        return false;
    }

    /**
     * Use-key handler: using a healing potion while aiming at a corpse cancels the normal use
     * and asks the server to revive that corpse. If the corpse can't be revived, or the server
     * lacks the mod, a message is shown instead.
     */
    static boolean onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returning false leaves the event untouched, so the normal item use goes ahead.
        if (!event.isUseItem() || player == null) return false;
        if (!dev.tomer.visceral.sync.Rules.reviveOn()) return false;

        InteractionHand hand = event.getHand();
        if (!heals(player.getItemInHand(hand))) return false;

        // aimed does not filter out jelly or dissolving corpses. Aiming at one still cancels the
        // use below and shows the refusal message, so the potion is not drunk.
        Corpse c = aimed(mc, player);
        if (c == null) return false;

        // Canceling before the checks means every refusal below also stops the potion from being
        // used. setSwingHand(false) keeps the arm still for those refusals.
        event.setCanceled(true); // the look is ours
        if (!revivable(c)) {
            player.displayClientMessage(Component.translatable("visceral.revive.no_head"), true);
            event.setSwingHand(false);
            return true;
        }
        if (!ClientNet.serverHasMod()) {
            player.displayClientMessage(Component.translatable("visceral.no_server"), true);
            event.setSwingHand(false);
            return true;
        }
        Vector3d p = c.mainBody().pos;
        // The fifth argument is false here and true in onSplash. The last argument records whether
        // the potion was in the off hand.
        ClientNet.send(new RevivePacket(c.entity.getId(), p.x, p.y, p.z, false, hand == InteractionHand.OFF_HAND));
        event.setSwingHand(true);
        return true;
    }

    /**
     * The corpse a player is aiming at, if any: the nearest valid, non-knockdown corpse hit
     * by the view ray, within the entity reach (capped at 5) and not beyond a targeted block.
     */
    @Nullable
    static Corpse aimed(Minecraft mc, LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        // The entity reach is extended by 1 and capped at 5: a reach of 3 gives 4, a reach of 4.5
        // gives 5.
        double reach = Math.min(5.0, Reach.entity(player) + 1.0);
        if (mc.hitResult instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK)
            reach = Math.min(reach, b.getLocation().distanceTo(eye) + 0.3);
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);

        Corpse best = null;
        // Starting bestT at the reach rejects hits beyond it. Each closer hit then lowers the bar,
        // so the nearest corpse wins.
        double bestT = reach;
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid || c.knockdown) continue;
            // raycast writes the hit distance into t[0]; a fresh array per corpse avoids reading a
            // stale distance.
            double[] t = new double[1];
            if (c.ragdoll.raycast(origin, dir, t) != null && t[0] < bestT) {
                bestT = t[0];
                best = c;
            }
        }
        return best;
    }

    /**
     * A potion splashed at the given spot: send a revive request for every revivable corpse
     * whose main body lies within range of it.
     */
    static void onSplash(double x, double y, double z) {
        if (!dev.tomer.visceral.sync.Rules.reviveOn()) return;
        Vector3d at = new Vector3d(x, y, z);
        // Squared radius compared with distanceSquared, which avoids a square root: 17.64 is 4.2
        // squared, so main bodies up to 4.2 units from the splash qualify.
        double r2 = 17.64;
        for (Corpse c : RagdollManager.get().corpses()) {
            if (!revivable(c)) continue;
            if (c.mainBody().pos.distanceSquared(at) <= r2) {
                Vector3d p = c.mainBody().pos;
                ClientNet.send(new RevivePacket(c.entity.getId(), p.x, p.y, p.z, true, false));
            }
        }
    }

    /**
     * The server reported a revive: remember the mapping so the corpse is replaced
     * once the new entity exists client-side.
     */
    static void onRevived(int deadId, int newId) {
        PENDING.put(deadId, new Pending(newId, RenderState.now()));
        // Resolving immediately covers the case where the new entity arrived before this report.
        tick(); // the new entity may already be spawned client-side
    }

    /**
     * For each pending revive whose living entity now exists, or that has waited more than
     * 3 seconds, hand the old corpse and the revived entity (possibly null) to the manager.
     */
    static void tick() {
        if (PENDING.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        double now = RenderState.now();
        Iterator<Map.Entry<Integer, Pending>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Pending> e = it.next();
            // Without a level no entity can be looked up, so every pending entry is dropped
            // without a revive call.
            if (mc.level == null) { it.remove(); continue; }
            LivingEntity back = mc.level.getEntity(e.getValue().newId()) instanceof LivingEntity l ? l : null;
            // With a report at time 10.0 and no entity yet, the entry waits until now exceeds
            // 13.0. It is then resolved with back as null.
            boolean timedOut = now - e.getValue().time() > 3.0;
            if (back == null && !timedOut) continue;

            // Removal goes through the iterator so the map can be changed during the loop without
            // a ConcurrentModificationException.
            it.remove();
            Corpse old = null;
            for (Corpse c : RagdollManager.get().corpses())
                if (!c.invalid && !c.knockdown && c.entity.getId() == e.getKey()) old = c;
            RagdollManager.get().revive(old, back);
        }
    }
}
