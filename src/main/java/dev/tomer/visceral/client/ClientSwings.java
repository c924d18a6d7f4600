/*
 * Links a melee hit to the swing this client just threw at the same entity. remember stores one
 * dated swing per entity id, and apply consumes it to reclassify a melee hit through
 * SwingDirection. The map is static state shared by remember, apply and clear.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.SwingDirection;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/**
 * Remembers the direction of swings this client recently threw at entities, so that the
 * next melee hit on that entity can be reclassified from it.
 */
public final class ClientSwings {

    private record Recent(SwingDirection.Swing swing, double time) {}

    private static final Map<Integer, Recent> RECENT = new HashMap<>();

    private ClientSwings() {}

    /** Record the direction of the swing this client just threw at the given entity. */
    public static void remember(int entityId, SwingDirection.Swing swing) {
        double now = RenderState.now();
        // Prune stale readings so the map only holds fresh swings.
        RECENT.values().removeIf(r -> now - r.time > 2.0);
        RECENT.put(entityId, new Recent(swing, now));
    }

    /** Reclassify a hit against the target's entry, if it is recent and the hit is melee, otherwise not. */
    static HitInfo apply(LivingEntity target, HitInfo hit) {
        if (hit.kind() != HitKind.MELEE || RECENT.isEmpty()) return hit;
        Recent r = RECENT.get(target.getId());
        // A swing at 5.0 reclassifies a hit at 5.5. A hit at 5.7 is returned unchanged, and the
        // entry stays until pruned.
        if (r == null || RenderState.now() - r.time > 0.6) return hit;
        // Removed before the player check, so the swing is used up even when no player exists.
        RECENT.remove(target.getId()); // one swing, one hit
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return hit;
        return SwingDirection.apply(hit, target, mc.player.getViewVector(1.0f), r.swing);
    }

    static void clear() { RECENT.clear(); }
}
