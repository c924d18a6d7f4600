/*
 * Lets Better Combat swings and vanilla swing arcs cut ragdoll corpses on the client. onAttack
 * handles only the local player's swings: it reads the current Better Combat attack, checks each
 * corpse in range against a box around its bodies, and passes a found contact to
 * EfCorpseSwings.cut. Any runtime or linkage failure sets the shared off flag, which ends the hook
 * for the session.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.compat.BetterCombatAttacks;
import dev.tomer.visceral.compat.BetterCombatClient;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.VanillaArc;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Reach;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Better Combat swings cut the ragdolls they pass through.
 */
public final class BcCorpseSwings {

    /**
     * Volatile because the hook may run on another thread than the one calling listening.
     */
    private static volatile boolean off;

    private BcCorpseSwings() { }

    /**
     * Called by the Better Combat swing hook. Cuts along the current attack for the local player; any failure turns
     * this off for the rest of the session.
     */
    public static void onAttack(Object player, Object attackHand) {
        // Other players, a disabled hook and disabled ragdolls all return here, before CorpsePunch
        // is told of the swing.
        if (off || !(player instanceof Player p) || p != Minecraft.getInstance().player
                || !VisceralConfig.CLIENT.ragdollsEnabled.get()) return;
        try {
            BetterCombatAttacks.Current bc = BetterCombatAttacks.read(attackHand);
            if (bc != null) cutAlong(p, bc);
        } catch (RuntimeException | LinkageError e) {
            off = true;
            LogOnce.warn("Better Combat swings on corpses (now off)", e);
        }
        // Runs even after a cut fails, as long as the early checks passed.
        CorpsePunch.modSwingLanded(p);
    }

    /** Whether Better Combat swings are hooked and not shut off. */
    static boolean listening() {
        return !off && BetterCombatClient.hooked();
    }

    private static void cutAlong(Player player, BetterCombatAttacks.Current bc) {
        ItemStack stack = bc.item().isEmpty() ? player.getMainHandItem() : bc.item();
        float damage = EdgeQuality.damageOf(stack);
        // The attack's own range when it has one, otherwise the player's entity reach.
        double range = (bc.attack().range() > 0 ? bc.attack().range() : Reach.entity(player)) + 1.0;
        Vec3 eye = player.getEyePosition();
        double now = RenderState.now();
        for (Corpse c : RagdollManager.get().corpses()) {
            // Comparing squared distances avoids a square root for each corpse.
            if (c.invalid || c.mainBody().pos.distanceSquared(eye.x, eye.y, eye.z) > range * range) continue;
            AABB box = boxOf(c);
            if (box == null) continue;
            BladeCut cut = VanillaArc.betterCombatOn(player, bc.attack(), stack, box, c.entity.position(), damage);
            // The contact is taken only where EfCorpseSwings.touches reports that the corpse is
            // touched.
            BladeCut.Contact contact = cut == null ? null : cut.contact(q -> EfCorpseSwings.touches(c, q), 6);
            // A knocked-down living entity's own box takes the hit there instead.
            if (contact == null || (c.knockdown && c.entity.isAlive()
                    && c.entity.getBoundingBox().inflate(0.2).contains(contact.point()))) continue;
            EfCorpseSwings.cut(player, c, cut, contact, damage, now);
            CorpsePunch.bladeTouched(player, c);
        }
    }

    /**
     * Cuts a corpse along the vanilla swing arc of the main-hand item.
     */
    static boolean vanilla(Player player, Corpse c, Vec3 struck, int index) {
        ItemStack stack = player.getMainHandItem();
        float damage = EdgeQuality.damageOf(stack);
        BladeCut cut = VanillaArc.vanillaOn(player, stack, struck, c.entity.position(), damage, index);
        BladeCut.Contact contact = cut == null ? null : cut.contact(q -> EfCorpseSwings.touches(c, q), 6);
        if (contact == null) return false;
        EfCorpseSwings.cut(player, c, cut, contact, damage, RenderState.now());
        return true;
    }

    /** The box around every enabled body, each grown by its half-diagonal. Null when none is enabled. */
    @Nullable
    private static AABB boxOf(Corpse c) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        boolean any = false;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled) continue;
            // Whatever its rotation, a box never reaches farther than its half-diagonal from its
            // centre, so growing each body by that amount encloses it.
            double r = b.halfExtents.length(); // the half-diagonal: the box never reaches past it
            minX = Math.min(minX, b.pos.x - r); minY = Math.min(minY, b.pos.y - r); minZ = Math.min(minZ, b.pos.z - r);
            maxX = Math.max(maxX, b.pos.x + r); maxY = Math.max(maxY, b.pos.y + r); maxZ = Math.max(maxZ, b.pos.z + r);
            any = true;
        }
        return any ? new AABB(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }
}
