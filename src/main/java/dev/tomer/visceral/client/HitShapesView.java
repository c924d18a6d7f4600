/*
 * Builds and draws a debug overlay across two threads. tick, on the client, captures the player's
 * dimension, position and id, then posts one query to the integrated server thread. That query
 * gathers each nearby living entity's boxes into a fresh map and publishes it through the volatile
 * served field. render reads whatever map was last published and draws every box as line edges.
 * The asked flag is set on the client before posting and cleared in the server task's finally, so
 * a failed query never blocks later ones.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

// A debug view of the oriented boxes the server's hit test checks, drawn while the hitbox overlay
// (F3+B) is on. The boxes are built on the integrated server (hit.HitShapes); this side just draws the
// last answer, coloured by region: red = head, yellow = the rest.
//
// Lines, not depth-tested filled boxes: you are usually looking at the box from inside the entity it
// sits on, and faces would cull away.
final class HitShapesView {
	/** Only living entities within this distance of the player are queried. */
	static final double RANGE = 24;

	/** id → that entity's boxes, built server-side; the render reads it, never the server. */
	private static volatile Map<Integer, List<HitShapes.WorldBox>> served = Map.of();
	/** A query is in flight. Ask at most one at a time: the server may be a tick behind, but it must
	 *  never have a backlog of this view's getting through to it. */
	private static volatile boolean asked;

	private HitShapesView() {}

	/** Client tick: with hitbox rendering on and a player standing in a world, ask the server for the
	 *  shapes of everything in {@link #RANGE} — and clear them the moment either is false, so a stale
	 *  shape never hangs in the air. Single-player only: the query runs on the integrated server. */
	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		MinecraftServer server = mc.getSingleplayerServer();
		if (server == null || mc.level == null || mc.player == null || !mc.getEntityRenderDispatcher().shouldRenderHitBoxes()) {
			served = Map.of();
			// No integrated server: any query still queued on a stopped one will never run.
			if (server == null) asked = false;
			return;
		}
		if (asked) return;
		// Capture everything a server-thread read needs BEFORE crossing over.
		ResourceKey<Level> dimension = mc.level.dimension();
		Vec3 at = mc.player.position();
		// The player's own id is captured so its own boxes are left out of the results.
		int self = mc.player.getId();
		asked = true;
		server.execute(() -> {
			Map<Integer, List<HitShapes.WorldBox>> out = new HashMap<>();
			try {
				ServerLevel level = server.getLevel(dimension);
				if (level != null)
					for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(RANGE), e -> e.getId() != self && e.isAlive())) {
						List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
						// Entities with null or empty box lists get no entry, and each list is
						// copied so the render thread reads a fixed snapshot.
						if (boxes != null && !boxes.isEmpty()) out.put(e.getId(), List.copyOf(boxes));
					}
			} finally {
				served = out;     // drawn from the render thread, which never sees the half-built map
				// Cleared in finally so an exception still lets the next tick ask again; whatever
				// was gathered before the failure is published.
				asked = false;
			}
		});
	}

	/** Draws after entities, and only while hitbox rendering is on. */
	static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
		// The volatile field is read once into a local, so the whole frame draws one map even if
		// the server publishes mid-draw.
		Map<Integer, List<HitShapes.WorldBox>> all = served;
		Minecraft mc = Minecraft.getInstance();
		if (all.isEmpty() || !mc.getEntityRenderDispatcher().shouldRenderHitBoxes()) return;

		Vec3 cam = event.getCamera().getPosition();
		PoseStack.Pose pose = event.getPoseStack().last();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer vc = buffers.getBuffer(RenderType.lines());
		for (List<HitShapes.WorldBox> boxes : all.values())
			for (HitShapes.WorldBox b : boxes) {
				boolean head = b.region() == BodyRegion.HEAD;
				// Red is always 1 and blue .10, so green alone picks the colour: .15 reads as red
				// for the head and .85 as yellow for the rest.
				box(vc, pose, cam, b, 1, head ? .15f : .85f, .10f);
			}
		// Ending the lines batch here draws them at this stage instead of at a later flush.
		buffers.endBatch(RenderType.lines());
	}

	/** One oriented cuboid as twelve edges: each corner is rotated by the box's rotation, moved to its
	 *  centre and made camera-relative. */
	private static void box(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, HitShapes.WorldBox b, float r, float g, float bl) {
		Vector3d[] corner = new Vector3d[8];
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of the corner index pick the sign on x, y and z: i = 5 (binary 101)
			// is (+x, −y, +z).
			Vector3d v = new Vector3d((i & 1) == 0 ? -b.half().x : b.half().x,
					(i & 2) == 0 ? -b.half().y : b.half().y,
					(i & 4) == 0 ? -b.half().z : b.half().z);
			corner[i] = b.rot().transform(v).add(b.center()).sub(cam.x, cam.y, cam.z);
		}
		// Each edge joins two corners that differ in one bit; drawing only from the corner with
		// that bit clear visits each edge once, 8 × 3 / 2 = 12.
		for (int i = 0; i < 8; i++)
			for (int bit = 1; bit < 8; bit <<= 1)
				if ((i & bit) == 0) line(vc, pose, corner[i], corner[i | bit], r, g, bl);
	}

	private static void line(VertexConsumer vc, PoseStack.Pose pose, Vector3d a, Vector3d b, float r, float g, float bl) {
		Vector3d d = new Vector3d(b).sub(a);
		double len = d.length();
		// A zero-length segment has no direction to normalise, so it is skipped.
		if (len < 1e-9) return;
		d.div(len);
		// Both vertices carry the unit segment direction as their normal, which the lines render
		// type uses as the line direction.
		Vx.of(vc).vertex(pose.pose(), (float) a.x, (float) a.y, (float) a.z).color(r, g, bl, 1).normal(pose.normal(), (float) d.x, (float) d.y, (float) d.z).endVertex();
		Vx.of(vc).vertex(pose.pose(), (float) b.x, (float) b.y, (float) b.z).color(r, g, bl, 1).normal(pose.normal(), (float) d.x, (float) d.y, (float) d.z).endVertex();
	}
}
