/*
 * Applies hits to corpses from three sources, always inside withSeed so the body's noise reads one
 * shared seed. local handles a strike made here: it records which bones were whole, applies the
 * hit, then sends the server a carve with the struck part, its pose and a cut code. onCarve
 * applies a server carve mapped onto the body as it lies now. replay applies a saved carve again
 * with sound, drops and push switched off. onBody turns a carve's bone index into a hit in world
 * space.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.loot.CarcassMath;
import dev.tomer.visceral.net.CorpseHitPacket;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.sync.HitFrames;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Hits on corpses: struck here, carved by the server, or replayed.
 *
 * <p>Every hit is applied under a seed, and the seed travels with the carve, so every
 * copy of a body rolls the same noise for the same wound.
 */
final class CorpseHits {

    private CorpseHits() {}

    /** the seed of the hit being applied, 0 outside any. */
    private static int current;
    /**
     * true only while replay is applying a hit, so code run from applyHit can tell a replay apart.
     */
    private static boolean replaying;

    static int seed() {
        return current;
    }

    static boolean replaying() {
        return replaying;
    }

    /**
     * the previous seed comes back even if r throws, so nested calls unwind to the outer seed.
     */
    static void withSeed(int seed, Runnable r) {
        int was = current;
        current = seed;
        try {
            r.run();
        } finally {
            current = was;
        }
    }

    /**
     * This client struck a corpse. Applies the hit under a new seed and, when the server
     * keeps the body and has the mod, sends the carve to it.
     */
    static void local(Corpse c, HitInfo hit, double dv, double now) {
        BodyStream.handled(c);

        int seed = ImpactPacket.newSeed();

        // what was whole just before, so the cut is the part this hit took off.
        List<Bone> whole = new ArrayList<>();
        if (c.rig != null) for (Bone b : c.rig.bones) {
            if (!b.isDetached() && !b.shattered) whole.add(b);
        }

        // struck is called between the snapshot above and the hit below, so whole reflects the
        // body as it was before this blow.
        BodyStream.struck(c);

        withSeed(seed, () -> c.applyHit(hit, dv, false, now));

        // a carve is sent only for bodies the server keeps, on a server with the mod; knocked-down
        // or invalid bodies stay local.
        if (c.knockdown || c.invalid || !c.serverKeeps() || !ClientNet.serverHasMod()) return;

        // the part nearest where this landed
        RigidBody part = c.ragdoll.closestBody(
                new Vector3d(hit.point().x, hit.point().y, hit.point().z), b -> !b.disabled);
        if (part == null) return;

        Safe.run("cut a dead body's rope", () -> ClientTies.onCorpseBlow(c, hit, part));
        // the part goes by its index along with its pose now, which is what onBody on a receiving
        // copy maps the hit through.
        ClientNet.send(new CorpseHitPacket(c.entity.getId(),
                CarveEntry.onPart(hit, seed, (byte) 2,
                        c.ragdoll.bodies.indexOf(part), part.pos, part.rot),
                cutCode(c, part, whole)));
    }

    /** which part took the hit, and whether it came off, by comparing against what was whole. */
    private static byte cutCode(Corpse c, RigidBody struck, List<Bone> whole) {
        // with no rig, the code falls back to part 1, not severed, the same as any role that is
        // neither head nor limb.
        if (c.rig == null) return CarcassMath.code(1, false);

        // a part that was whole and is now off is the sever; the first one found counts.
        for (Bone b : whole) {
            // only bones that were whole before the hit are checked, so a part that came off
            // earlier is never reported again.
            if (b.isDetached() || b.shattered) return CarcassMath.code(partOf(b.role), true);
        }

        // nothing came off: it is the part that was struck.
        Bone b = c.rig.boneOf(struck);
        return CarcassMath.code(b == null ? 1 : partOf(b.role), false);
    }

    /**
     * groups roles into 0 for the head, 2 for arms, legs, wings and tails, and 1 for every other
     * role.
     */
    static int partOf(Bone.Role role) {
        return switch (role) {
            case HEAD -> 0;
            case ARM, LEG, WING, TAIL -> 2;
            default -> 1;
        };
    }

    /** The server carved a corpse: apply the hit here under the seed it carries. */
    static void onCarve(int deadId, CarveEntry e) {
        Corpse c = BodyStream.deadBody(deadId);
        if (c == null) return;
        c.touch(RenderState.now());

        HitInfo hit = onBody(c, e, null, null);
        // a live carve pushes the body by the deltaV of the hit, where a replay pushes by 0.
        if (hit != null) withSeed(e.seed(), () -> c.applyHit(hit, RagdollManager.deltaV(hit), false, RenderState.now()));
    }

    /**
     * Replay a carving onto a body, silently, with no push and no drops.
     */
    static void replay(Corpse c, CarveEntry e, Vector3d standingPos, Quaterniond standingRot) {
        HitInfo hit = onBody(c, e, standingPos, standingRot);
        if (hit == null) return;

        replaying = true;
        Sounds.muted = true;
        GoreEffects.DropSink was = GoreEffects.sink;
        // the server already made those drops.
        GoreEffects.sink = NO_DROPS;
        try {
            // the push is 0, but the killing flag carries over, so a fatal carve still kills on
            // replay.
            withSeed(e.seed(), () -> c.applyHit(hit, 0, e.killing(), RenderState.now()));
        } finally {
            // restoring in finally keeps sound and drops from staying off if the hit throws.
            GoreEffects.sink = was;
            Sounds.muted = false;
            replaying = false;
        }
    }

    /** nobody keeps what a replay threw loose: those items are the server's to spawn. */
    private static final GoreEffects.DropSink NO_DROPS = (p, v, mat) -> {};

    /** the hit mapped onto this body as it lies, or {@code null} when it has no such part. */
    private static @Nullable HitInfo onBody(Corpse c, CarveEntry e, @Nullable Vector3d standingPos,
                                            @Nullable Quaterniond standingRot) {
        // bone -1 is world space, -2 is the body's standing pose, and any other index is a ragdoll
        // part with its recorded anchor.
        if (e.bone() == -1) return e.hit(); // already in world space
        RigidBody root = c.mainBody();
        if (e.bone() == -2) {
            // a standing-frame hit needs the standing pose, which only replay passes, so onCarve
            // gets null and skips it.
            if (standingPos == null) return null;
            return HitFrames.map(e.hit(), standingPos, standingRot, root.pos, root.rot);
        }
        if (e.bone() < 0 || e.bone() >= c.ragdoll.bodies.size()) return null;
        RigidBody part = c.ragdoll.bodies.get(e.bone());
        if (part.disabled) return null;
        return HitFrames.map(e.hit(), e.anchor(), e.anchorRot(), part.pos, part.rot);
    }
}
