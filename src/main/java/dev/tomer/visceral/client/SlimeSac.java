/*
 * Holds a splitting slime as a voxel gel sac with half-size copies of the slime model moving
 * inside it until the sac tears open. The `of` method captures a resting pose, builds the voxel
 * body and its gel (reusing the living slime's gel when the grids match) and flattens the small
 * model into meshes. The constructor then starts an off-thread tear plan. Each tick moves the
 * trapped slimes and turns them into box pushers that the gel wraps around, and render draws them
 * inside the gel's skin. Bites, hits and cuts change the shared `shape.owner` and `body.solid`
 * arrays, split loose parts off and replan the tear. The `tear` method joins that plan and
 * relabels the voxels into flying pieces.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlimeBody;
import dev.tomer.visceral.client.gore.SlimeTear;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.ProjectileJolt;
import dev.tomer.visceral.hit.SlimeSplit;
import dev.tomer.visceral.physics.GelBox;
import dev.tomer.visceral.physics.GelCuts;
import dev.tomer.visceral.physics.GelLattice;
import dev.tomer.visceral.physics.GelVoxels;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A splitting slime's body held as a gel sac with its small slimes trapped inside, until it tears open.
 * Bites, hits and cuts carve the gel like any other slime gel.
 */
final class SlimeSac {
	/**
	 * Alpha handed to gel.render for magma cubes; other slimes render the gel fully opaque at 255.
	 */
	private static final int MAGMA_ALPHA = 196;

	final LivingEntity entity;
    private final long seed;
    private final int size;
    private final int count;
    /**
     * Width and height come from the entity's bounding box at construction; hold is the hold time
     * in seconds, from holdTicks divided by 20 ticks per second.
     */
    private final double width, height, hold;
    /**
     * Time the hold began; sync moves it so that now minus start always matches the ticks already
     * elapsed.
     */
    private double start;
    /**
     * Bitmask of trapped slimes that have left the sac; bit i belongs to slot i, so only slots 0
     * to 31 can be tracked.
     */
    private int freed;
    /**
     * Once set, tick, bite, struck, cut and enter stop changing the gel, and render draws only the
     * small slimes.
     */
    private boolean torn;
    private final SlimeBody body;
    private final GelSlime gel;
    private final ResourceLocation texture;
    private final GoreMaterial gore;
    private final boolean magma;

    /** The small slime model's quads, flattened into arrays once and reused for every draw. */
    private record Mesh(int quads, float[] pos, float[] uv, float[] normal) {
		Mesh(List<VoxelCarver.Quad> faces) {
			// Each quad takes 12 position floats (4 corners by 3), 8 uv floats and 3 normal
			// floats, so 10 quads give arrays of 120, 80 and 30.
			this(faces.size(), new float[faces.size() * 12], new float[faces.size() * 8],
			    new float[faces.size() * 3]);
			for (int q = 0; q < quads; q++) {
				VoxelCarver.Quad quad = faces.get(q);
				for (int c = 0; c < 4; c++) {
					Vector3f p = quad.corners()[c];
					pos[q * 12 + c * 3] = p.x;
					pos[q * 12 + c * 3 + 1] = p.y;
					pos[q * 12 + c * 3 + 2] = p.z;
					uv[q * 8 + c * 2] = quad.u()[c];
					uv[q * 8 + c * 2 + 1] = quad.v()[c];
				}
				normal[q * 3] = quad.normal().x;
				normal[q * 3 + 1] = quad.normal().y;
				normal[q * 3 + 2] = quad.normal().z;
			}
		}
	}

    /**
     * Both meshes are drawn once per trapped slime with that slime's own offset, yaw and stretch;
     * solid faces use a cutout buffer, clear faces go through the gel skin.
     */
    private final Mesh smallSolid, smallClear;
    /**
     * World position of the sac; trapped slime positions and pusher boxes are offsets from it.
     */
    private final Vector3d anchor = new Vector3d();
    private final SlimeSacMotion.Trapped[] trapped;
    /**
     * Last shove counter seen for each slot; Integer.MIN_VALUE marks a slot not yet read, so its
     * first reading never counts as a shove.
     */
    private final int[] shoves;
    /**
     * Starts far in the past so the first shove plays its sound at once.
     */
    private double lastSquish = -10;
    /** Off-thread computation of the voxel labels the sac splits into when it tears. */
    private CompletableFuture<int[]> tearPlan;

    /**
     * Margin passed to GelBox.enter so rays meet the gel slightly outside its lattice.
     */
    static final double PAD = 0.06;

    private SlimeSac(LivingEntity entity, long seed, int size, SlimeBody body, GelSlime gel,
        ResourceLocation texture, GoreMaterial gore, Mesh solid, Mesh clear,
		 Vector3d anchor, double now) {
        this.entity = entity;
        this.seed = seed;
        this.size = size;
        this.body = body;
        this.gel = gel;
        this.texture = texture;
        this.gore = gore;
        smallSolid = solid;
        smallClear = clear;
        // The components are copied, so later changes to the caller's vector do not move the sac.
        this.anchor.set(anchor);
        magma = entity instanceof MagmaCube;
        width = entity.getBbWidth();
        height = entity.getBbHeight();
        // Brood size and hold time both derive from the seed, so one seed always gives the same
        // count and hold.
        count = SlimeSplit.broodCount(seed);
        hold = SlimeSplit.holdTicks(seed) / 20.0;
        start = now;
        trapped = new SlimeSacMotion.Trapped[count];
        shoves = new int[count];
        for (int i = 0; i < count; i++) {
			trapped[i] = new SlimeSacMotion.Trapped();
			// Sentinel meaning this slot's shove counter has not been read yet.
			shoves[i] = Integer.MIN_VALUE;
		}
        // Paired with GelSlimes.release in tear and dispose.
        GelSlimes.hold(gel);
        // Starts the plan at once so it has the whole hold to finish before tear joins it.
        planTear();
    }

    /** Plans the tear from the current body and the home positions of the slimes still trapped. */
    private void planTear() {
        List<float[]> pushes = new ArrayList<>();
        // Only slimes still trapped push the tear; each push is that slime's home point, at 8% of
        // the height, turned into a direction on the block grid.
        for (int i = 0; i < count; i++) {
			if (isFreed(i)) {
				continue;
			}
			double[] home = SlimeSplit.home(i, size);
			var way = body.wayInBlock(new Vector3f((float) home[0], (float) (height * 0.08), (float) home[1]));
			pushes.add(new float[]{way.x, way.y, way.z});
		}
        // A clone, because bite, struck and cut keep clearing body.solid on this thread while the
        // async task reads the snapshot.
        boolean[] solid = body.solid.clone();
        int nx = body.nx, ny = body.ny, nz = body.nz;
        int pieces = SlimeSacs.pieces(size);
        // Each call replaces tearPlan; an earlier future is not cancelled and its result is simply
        // dropped.
        tearPlan = CompletableFuture.supplyAsync(
            () -> SlimeTear.tear(solid, nx, ny, nz, pushes, seed, pieces));
    }

    /**
     * The sac for a slime, or null if the entity is not a blob-shaped slime or no body or gel could be built.
     */
    @Nullable
    static SlimeSac of(LivingEntity entity, long seed, @Nullable Vector3d shift, double now) {
        // MagmaCube is a Slime subclass, so magma cubes pass this check too.
        if (!(entity instanceof Slime slime)) {
            return null;
        }
        // Non-blob poses are rejected because the sac and its small copies are built from the
        // cube-shaped model.
        PoseSnapshot pose = restingPose(slime, now);
        if (pose == null || !pose.info.blob) {
            return null;
        }
        int resolution = SlimeSacs.resolution(slime);
        SlimeBody body = VoxelDamage.slimeBody(entity, pose, resolution, SlimeSacs.tile(resolution), seed, now);
        if (body == null) {
            return null;
        }
        ResourceLocation texture = MobTextures.of(entity);
        GoreMaterial gore = GoreMaterials.forEntity(entity,
            RagdollProfiles.forType(entity.getType()));
        List<VoxelCarver.Quad> solid = new ArrayList<>(), clear = new ArrayList<>();
        smallSlime(pose, solid, clear);
        double width = entity.getBbWidth(), height = entity.getBbHeight();
        Vector3d anchor = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        if (shift != null) {
            anchor.add(shift);
        }
        // Mass grows with box volume, for example width and height 2.0 give 8 times 450, so 3600;
        // the floor of 5 only matters below about 0.22 blocks wide.
        double mass = Math.max(5.0, width * width * height * 450.0);
        // Delta movement is per tick; times 20 gives blocks per second for the gel's starting
        // velocity.
        Vec3 moving = entity.getDeltaMovement().scale(20.0);
        // Reuse the living slime's gel only when unshifted and its voxel grid matches this body's.
        GelSlime living = LivingGels.take(entity);
        GelSlime gel = null;
        if (living != null && shift == null
            && living.shape.body.nx == body.nx
            && living.shape.body.ny == body.ny
            && living.shape.body.nz == body.nz) {
            gel = GelSlime.hollowFrom(body, texture, gore, entity instanceof MagmaCube, seed,
                width, mass, living, now);
        }
        if (gel == null) {
            // Fresh gel points start at the anchor plus their offset with the slime's velocity;
            // vertical speed is clamped to zero or below, so upward motion is not carried into the
            // sac.
            gel = GelSlime.of(body, texture, gore, entity instanceof MagmaCube, seed, width,
                mass, true,
                (x, y, z, out) -> {
                    out[0] = anchor.x + x;
                    out[1] = anchor.y + y;
                    out[2] = anchor.z + z;
                    out[3] = moving.x;
                    out[4] = Math.min(0.0, moving.y);
                    out[5] = moving.z;
                }, now);
        }
        // Both paths can fail, and then no sac is made.
        if (gel == null) {
            return null;
        }
        return new SlimeSac(entity, seed, slime.getSize(), body, gel,
            texture, gore, new Mesh(solid), new Mesh(clear), anchor, now);
    }

    /**
     * The slime's pose captured with squish and death time zeroed; the original values are restored afterwards.
     */
    @Nullable
    static PoseSnapshot restingPose(Slime slime, double now) {
        // Zeroing squish and death time gives the undeformed shape; the finally block restores
        // them even if capture throws.
        float squish = slime.squish, oSquish = slime.oSquish;
        int deathTime = slime.deathTime;
        slime.squish = 0;
        slime.oSquish = 0;
        slime.deathTime = 0;
        try {
            return PoseCapture.capture(slime, 1.0f, new Vector3d(slime.getX(), slime.getY(), slime.getZ()),
                now);
        } finally {
            slime.squish = squish;
            slime.oSquish = oSquish;
            slime.deathTime = deathTime;
        }
    }

    /** The model's faces at half size, sorted into solid and translucent parts. */
    private static void smallSlime(PoseSnapshot pose, List<VoxelCarver.Quad> solid,
        List<VoxelCarver.Quad> clear) {
        var info = pose.info;
        for (Object part : info.all) {
            Matrix4f m = pose.parts.get(part);
            if (m == null) {
				continue;
			}
            for (CubeGeo cube : info.cubeGeometry(part)) {
                // Combines the part's pose with the cube's own transform, so faces land in model
                // space.
                Matrix4f w = new Matrix4f(m).mul(cube.cubeToPart());
                for (CubeGeo.Face f : cube.faces()) {
                    Vector3f[] corners = new Vector3f[4];
                    for (int c = 0; c < 4; c++) {
						// Halving here gives the small slime model; drawSmall then scales it
						// further by each slime's radius.
						corners[c] = w.transformPosition(f.corners()[c], new Vector3f()).mul(0.5f);
					}
                    // Normals go through the same matrix as directions and are renormalized,
                    // because the matrix may scale them.
                    Vector3f n = w.transformDirection(f.normal(), new Vector3f()).normalize();
                    (info.translucent.contains(part) ? clear : solid)
                        .add(new VoxelCarver.Quad(corners, f.u(), f.v(), n, true, 0xFFFFFF));
                }
            }
        }
    }

    // ===== Live state ==================================================================================

    /** Syncs the remaining hold time and the freed mask; a changed mask replans the tear. */
    void sync(int left, int freedNow, double now) {
        // Back-computes the start from ticks left, for example holdTicks 60 and left 20 give start
        // = now - 2.0, so two seconds have passed and one remains.
        start = now - (SlimeSplit.holdTicks(seed) - left) / 20.0;
        // Only a changed mask replans; sync never carves gel, unlike cut.
        if (freed != freedNow) {
            freed = freedNow;
            planTear();
        }
    }

    boolean isFreed(int i) {
        // True when bit i of the freed mask is set.
        return (freed & (1 << i)) != 0;
    }

    /**
     * Moves the trapped slimes and pushes the gel around them. @return false once the entity is removed or
     * the hold plus a grace period has passed.
     */
    boolean tick(double now) {
        if (entity.isRemoved()) {
            return false;
        }
        double t = now - start;
        // The sac lives on for 3 seconds past the hold before tick reports it done.
        if (t > hold + 3.0) {
            return false;
        }
        // A torn sac stays alive, so render can still draw the small slimes, until the grace time
        // ends.
        if (torn) {
            return true;
        }
        moveSmall(now);
        // Each trapped slime adds a box pusher so the gel wraps around it.
        GelSlimes.pushers(gel, entity);
        for (int i = 0; i < count; i++) {
            if (isFreed(i)) {
				continue;
			}
            SlimeSacMotion.Trapped s = trapped[i];
            // The box half-width grows by 25% per unit of push, for example radius 0.2 with push 1
            // gives 0.25; the box rises from the slime's base to 2r times its stretch.
            double r = s.radius * (1.0 + 0.25 * s.push);
            gel.pushers.add(new double[] {
                anchor.x + s.x - r, anchor.y + s.y, anchor.z + s.z - r,
                anchor.x + s.x + r, anchor.y + s.y + r * 2.0 * s.stretch, anchor.z + s.z + r });
            // A changed counter means the slime shoved since the last tick; the first reading only
            // records the value.
            if (s.shove != shoves[i]) {
                boolean first = shoves[i] == Integer.MIN_VALUE;
                shoves[i] = s.shove;
                if (!first) {
					shoved(s, now);
				}
            }
        }
        // Woken every tick so the gel reacts to the moved pushers.
        gel.gel.wake();
        return true;
    }

    /** An outward impulse into the gel where a trapped slime shoved, with a rate-limited squish sound. */
    private void shoved(SlimeSacMotion.Trapped s, double now) {
        // Horizontal distance from the sac's axis; the 1e-4 avoids dividing by zero for a slime at
        // the centre.
        double d = Math.sqrt(s.x * s.x + s.z * s.z) + 1e-4;
        // The impulse is 0.6 of the gel's total mass, aimed outward horizontally with 0.3 of it
        // upward, spread over 0.6 of the width.
        double j = gel.gel.totalMass() * 0.6;
        gel.gel.push(anchor.x + s.x, anchor.y + s.y + s.radius, anchor.z + s.z,
            s.x / d * j, j * 0.3, s.z / d * j, width * 0.6);
        // At most one squish sound every 0.35 seconds, however many slimes shove.
        if (now - lastSquish > 0.35) {
            lastSquish = now;
            Sounds.play(new Vector3d(anchor.x, anchor.y + height * 0.5, anchor.z),
                magma ? SoundEvents.MAGMA_CUBE_SQUISH_SMALL : SoundEvents.SLIME_SQUISH_SMALL,
                0.22f, 0.75f + entity.getRandom().nextFloat() * 0.3f);
        }
    }

    private void moveSmall(double now) {
        double t = now - start;
        for (int i = 0; i < count; i++) {
            if (!isFreed(i)) {
				// Sets each trapped slime's position, radius, yaw, stretch and shove state from
				// the seed, its slot and the elapsed time.
				SlimeSacMotion.at(trapped[i], seed, i, size, width, height, t, hold);
			}
        }
    }

    // ===== World =======================================================================================

    void render(PoseStack poseStack, MultiBufferSource buffers, float partial, double now,
        boolean near) {
        // Recomputed at render time so the small slimes match this frame's time rather than the
        // last tick.
        moveSmall(now);
        var cam = RenderState.cam;
        // Translates to the anchor relative to the camera, so vertices can use the anchor-relative
        // offsets.
        Matrix4f pose = new Matrix4f(poseStack.last().pose()).translate(
            (float) (anchor.x - cam.x), (float) (anchor.y - cam.y), (float) (anchor.z - cam.z));
        Matrix3f normal = poseStack.last().normal();
        var level = Minecraft.getInstance().level;
        // Magma is always full bright, as it is when no level is loaded; otherwise light is
        // sampled a little above mid-height.
        int light = magma || level == null ? LightTexture.FULL_BRIGHT
            : BodyLight.at(level, anchor.x, anchor.y + 0.3 + height * 0.5, anchor.z);
        // Solid faces of the trapped slimes first; their translucent faces are drawn with the gel's skin.
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        drawSmall(solid, smallSolid, pose, normal, light, 255);
        // With the gel gone, clear faces need their own translucent buffer; when it has no clear
        // quads, none is requested.
        if (torn) {
            if (smallClear.quads > 0) {
				drawSmall(buffers.getBuffer(RenderType.entityTranslucent(texture)),
					smallClear, pose, normal, light, 255);
			}
            return;
        }
        // The gel calls back with its skin buffer, so the clear small-slime faces are drawn in the
        // same translucent pass as the skin.
        gel.render(poseStack, buffers, RagdollManager.get().alpha, 1.0, magma ? MAGMA_ALPHA : 255,
            skin -> drawSmall(skin, smallClear, pose, normal, light, 255));
    }

    private void drawSmall(VertexConsumer vc, Mesh m, Matrix4f pose, Matrix3f normal,
        int light, int alpha) {
        for (int i = 0; i < count; i++) {
            if (isFreed(i)) {
				continue;
			}
            SlimeSacMotion.Trapped s = trapped[i];
            // The mesh is already half size, so a radius equal to a quarter of the width draws it
            // at exactly that size.
            float scale = (float) (s.radius / (width * 0.25));
            float sin = (float) Math.sin(s.yaw);
            float cos = (float) Math.cos(s.yaw);
            float stretch = (float) s.stretch;
            // Height is multiplied by stretch and width divided by its square root, for example
            // stretch 4 gives four times taller and half as wide.
            float across = scale / (float) Math.sqrt(stretch);
            for (int q = 0; q < m.quads; q++) {
                float lx = m.normal[q * 3], ly = m.normal[q * 3 + 1], lz = m.normal[q * 3 + 2];
                // Normals are rotated about Y by the same yaw as positions; their y part is left
                // unchanged and not adjusted for stretch.
                float nx = cos * lx + sin * lz;
                float nz = cos * lz - sin * lx;
                for (int c = 0; c < 4; c++) {
                    int p = q * 12 + c * 3;
                    float bx = m.pos[p] * across;
                    float bz = m.pos[p + 2] * across;
                    // Rotates the scaled corner about Y by the yaw, then offsets it by the slime's
                    // position inside the sac.
                    float vx = (float) s.x + cos * bx + sin * bz;
                    float vy = (float) s.y + m.pos[p + 1] * scale * stretch;
                    float vz = (float) s.z + cos * bz - sin * bx;
                    Vx.of(vc).vertex(pose, vx, vy, vz).color(255, 255, 255, alpha)
                        .uv(m.uv[q * 8 + c * 2], m.uv[q * 8 + c * 2 + 1])
                        .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                        .normal(normal, nx, ly, nz).endVertex();
                }
            }
        }
    }

    /**
     * Tears the sac into loose gel pieces, or into a gore burst when gibs are off or the gib or loose-gel
     * limits are reached.
     */
    void tear(double now, boolean staggered) {
        if (torn) {
            return;
        }
        torn = true;
        // Released before any branch, so the burst path also lets go of the gel.
        GelSlimes.release(gel);
        Vector3d mid = new Vector3d(gel.gel.centre);
        Sounds.play(mid, magma ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_BLOCK_BREAK,
            0.8f, 0.6f + entity.getRandom().nextFloat() * 0.2f);
        var manager = RagdollManager.get();
        // Falls back to a gore burst when gibs are off, more than 700 gibs exist or more than 40
        // loose gels are present.
        if (!VisceralConfig.CLIENT.gibs.get() || manager.gibCount() > 700
            || GelSlimes.loose() > 40) {
            GoreEffects.burst(new Vec3(mid.x, mid.y - height * 0.2, mid.z), gore,
                (int) (10 + width * 16), 0.1 + width * 0.05);
            return;
        }
        // Relabel the sac's voxels with the planned pieces, then split them off and fling them outward.
        var labels = tearPlan.join();
        GelSlime.Shape shape = gel.shape;
        int first = shape.nextId;
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // Only voxels this gel still owns are relabelled, so voxels lost after the plan was
            // taken stay lost.
            if (shape.owner[i] != gel.id) {
				continue;
			}
            int l = labels[i];
            // Negative labels delete the voxel, 0 keeps it in this gel and l > 0 maps to id first
            // + l - 1, for example nextId 5 and label 2 give id 6.
            shape.owner[i] = l < 0 ? -1 : l == 0 ? gel.id : first + l - 1;
            if (l > 0 && !ids.contains(first + l - 1)) {
				ids.add(first + l - 1);
			}
        }
        // Moves nextId past the highest label, for example first 5 and top label 3 give 8.
        shape.nextId = first + Math.max(0, Arrays.stream(labels).max().orElse(0));
        List<GelSlime> pieces = new ArrayList<>(gel.partWith(ids, now));
        // Whatever kept label 0 becomes a piece as well.
        if (shape.count(gel.id) > 0) {
			pieces.add(gel);
		}
        for (GelSlime p : pieces) {
            // Each piece gets a horizontal push of 0.8 away from the old centre plus 0.2 upward; a
            // piece at the centre gets none.
            Vector3d out = new Vector3d(p.gel.centre).sub(mid);
            out.y = 0;
            double d = out.length();
            if (d > 1e-4) {
                out.mul(0.8 / d);
                p.gel.addVelocity(out.x, 0.2, out.z);
            }
        }
        GelSlimes.add(pieces, now);
        Jelly.gooAt(entity, new Vector3d(mid.x, mid.y, mid.z), 4.0, width * 0.6);
    }

    SlimeBody body() {
		return body;
	}

    // ===== Interaction =================================================================================

    /**
     * Bites gel out of the sac; parts that come loose from the main body split off as their own pieces.
     * @return the volume taken.
     */
    double bite(JawMath.Jaw jaw, double now) {
        if (torn) {
			return 0;
		}
        // Number of voxels removed; zero means the jaw missed and nothing else changes.
        int taken = gel.biteOut(jaw);
        if (taken == 0) {
			return 0;
		}
        GelSlime.Shape shape = gel.shape;
        for (int i = 0; i < shape.owner.length; i++) {
            // Voxels the bite freed are cleared from the body, so the body and the gel agree.
            if (shape.owner[i] < 0) {
				body.solid[i] = false;
			}
        }
        if (shape.count(gel.id) > 0) {
            // Returns the new ids of parts no longer connected to the main gel, numbered from
            // nextId.
            var off = GelVoxels.split(shape.owner, body.nx, body.ny, body.nz, gel.id, shape.nextId);
            if (!off.isEmpty()) {
                // Keeps nextId above every id just handed out.
                shape.nextId = Math.max(shape.nextId, Collections.max(off) + 1);
                GelSlimes.add(gel.partWith(off, now), now);
                for (int i = 0; i < shape.owner.length; i++) {
					if (shape.owner[i] != gel.id) {
						body.solid[i] = false;
					}
				}
            } else {
                // When nothing split off, the gel is rebuilt in place for its smaller shape.
                gel.rebuild();
            }
            // The body changed, so the tear plan is rebuilt from the new snapshot.
            planTear();
        }
        Vector3d mid = new Vector3d(gel.gel.centre);
        Sounds.play(mid, magma ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH,
            0.7f, 0.7f);
        // Volume is voxels taken times the volume of one voxel.
        return taken * gel.voxelVolume();
    }

    /** Distance along the ray to where it enters the gel, or -1 once torn. */
    double enter(Vector3d origin, Vector3d dir, double limit) {
        return torn ? -1 : GelBox.enter(gel.gel, origin, dir, limit, PAD);
    }

    /**
     * Applies a hit to the gel: an impulse, gore spray and sounds, then a wound that may split pieces off or
     * tear the sac. @return whether the hit was handled.
     */
    boolean struck(HitInfo hit, double deltaV, double now) {
        if (torn || hit.point() == null || hit.direction() == null
            || !Double.isFinite(deltaV)) {
            return false;
        }
        Vector3d point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
        Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
        // A zero direction cannot be normalized, so the hit is refused.
        if (dir.lengthSquared() < 1e-8) {
            return false;
        }
        dir.normalize();
        GelLattice lattice = gel.gel;
        double mass = lattice.totalMass(), size = gel.size();
        boolean shot = ProjectileJolt.applies(hit.kind());
        // deltaV is clamped to 0.3 to 12 and scaled by mass, with 0.2 for projectiles and 0.55 for
        // others, for example melee at deltaV 20 on mass 10 gives 12 times 10 times 0.55, so 66.
        double j = Math.min(12.0, Math.max(0.3, deltaV)) * mass * (shot ? 0.2 : 0.55);
        lattice.push(point.x, point.y, point.z, dir.x * j, dir.y * j, dir.z * j,
            Math.max(0.2, size * 0.45));
        var manager = RagdollManager.get();
        // With gore off, the hit only moves the gel.
        if (!manager.goreAllowed()) {
            return true;
        }
        if (!hit.burning()) {
            GoreEffects.hitSpray(new Vec3(point.x, point.y, point.z),
                new Vec3(dir.x, dir.y, dir.z), gore, hit, deltaV,
                RagdollManager.isGunHit(hit), 0.5);
        }
        WoundSounds.play(point, hit, deltaV, gore);
        // Point, direction and blade normal are converted into voxel space so the wound can be
        // carved in the grid.
        Vector3d p = gel.toVoxels(point, new Vector3d());
        Vector3d d = gel.wayInVoxels(dir, new Vector3d()).normalize();
        Vector3d n = GelCuts.bladeNormal(dir.x, dir.y, dir.z, 0);
        Vector3d nv = gel.wayInVoxels(n, new Vector3d()).normalize();
        GelSlime.Shape shape = gel.shape;
        // Nothing was carved, so the body and tear plan stay as they were.
        if (Jelly.woundOut(gel, hit, p, d, nv, deltaV) == 0) {
            return true;
        }
        // A wound that removed every voxel of the main gel tears the sac.
        if (shape.count(gel.id) == 0) {
            tear(now, false);
            return true;
        }
        List<Integer> off = GelVoxels.split(shape.owner, body.nx, body.ny, body.nz,
            gel.id, shape.nextId);
        if (!off.isEmpty()) {
            shape.nextId = Math.max(shape.nextId, Collections.max(off) + 1);
            // When gibs are limited, split parts are deleted instead of spawned.
            if (VisceralConfig.CLIENT.gibs.get() && GelSlimes.loose() <= 40) {
                GelSlimes.add(gel.partWith(off, now), now);
            } else {
                for (int i = 0; i < shape.owner.length; i++) {
					if (off.contains(shape.owner[i])) {
						shape.owner[i] = -1;
					}
				}
                gel.rebuild();
            }
        } else {
            gel.rebuild();
        }
        // Every voxel the main gel no longer owns leaves the body, whether it was deleted or split
        // off.
        for (int i = 0; i < shape.owner.length; i++) {
			if (shape.owner[i] != gel.id) {
				body.solid[i] = false;
			}
		}
        planTear();
        return true;
    }

    void dispose() {
		// Releases the gel without a tear, burst or pieces.
		GelSlimes.release(gel);
	}

    /**
     * When new slimes are freed, carves a noisy lump out of the gel at the outermost owned voxel along the
     * given direction and flings it off as its own piece, or discards it when gibs are limited.
     */
    void cut(int freedNow, float dx, float dy, float dz, double now) {
        // Only bits that were not already set count as newly freed; the mask is stored even when
        // torn, so later syncs compare against it.
        int newly = freedNow & ~freed;
        freed = freedNow;
        if (torn || newly == 0) {
			return;
		}
        var way = body.wayInBlock(new Vector3f(dx, dy, dz));
        float cx = body.nx * 0.5f, cy = body.ny * 0.5f, cz = body.nz * 0.5f;
        int hit = -1;
        // Walks from the grid centre along the direction in half-voxel steps, up to 1.8 grid
        // widths, and keeps the last owned voxel, which is the outermost one on the ray.
        for (float s = 0; s < body.nx * 1.8f; s += 0.5f) {
            int i = body.at((int) (cx + way.x * s), (int) (cy + way.y * s), (int) (cz + way.z * s));
            if (i >= 0 && gel.shape.owner[i] == gel.id) {
				hit = i;
			}
        }
        if (hit < 0) {
			return;
		}
        // Decodes the index assuming z varies fastest, then y, then x.
        int hz = hit % body.nz, hy = hit / body.nz % body.ny, hx = hit / body.nz / body.ny;
        GelSlime.Shape shape = gel.shape;
        // The lump claims a fresh id; nextId stays advanced even if the lump ends up empty.
        int piece = shape.nextId++;
        // The radius is 0.3 of the grid width, and the noise coordinates run to 3 across the grid,
        // for example nx 20 gives radius 6 and f 0.15.
        float radius = body.nx * 0.3f, f = 3.0f / body.nx;
        for (int x = 0; x < body.nx; x++) {
            for (int y = 0; y < body.ny; y++) {
                for (int z = 0; z < body.nz; z++) {
                    int i = body.at(x, y, z);
                    if (shape.owner[i] != gel.id) {
						continue;
					}
                    float d = (float) Math.sqrt((x - hx) * (x - hx) + (y - hy) * (y - hy)
                        + (z - hz) * (z - hz));
                    // The cutoff is the radius times 0.65 plus 0.7 times the noise, which gives
                    // the lump a ragged edge.
                    if (d < radius * (0.65f + 0.7f * SlimeTear.smooth(x * f, y * f, z * f,
                        seed + 51))) {
                        shape.owner[i] = piece;
                        body.solid[i] = false;
                    }
                }
            }
        }
        // No owned voxel fell inside the lump, so there is no piece to fling or remove.
        if (shape.count(piece) == 0) {
			return;
		}
        Vector3d out = new Vector3d(dx, dy, dz);
        // With gibs off or too many loose gels, the lump is removed from the gel instead of
        // spawned.
        if (!VisceralConfig.CLIENT.gibs.get() || GelSlimes.loose() > 40) {
            for (int i = 0; i < shape.owner.length; i++) {
				if (shape.owner[i] == piece) {
					shape.owner[i] = -1;
				}
			}
            gel.rebuild();
        } else {
            List<GelSlime> pieces = gel.partWith(List.of(piece), now);
            for (GelSlime p : pieces) {
                // The piece flies along the given direction, 1.2 times its x and z, plus 0.6
                // upward.
                p.gel.addVelocity(out.x * 1.2, 0.6, out.z * 1.2);
            }
            GelSlimes.add(pieces, now);
        }
        planTear();
        Vector3d mid = new Vector3d(gel.gel.centre);
        Jelly.gooAt(entity, mid, 3.0, width * 0.5);
        Sounds.play(mid, magma ? SoundEvents.MAGMA_CUBE_SQUISH : SoundEvents.SLIME_SQUISH,
            0.6f, 0.8f);
    }
}
