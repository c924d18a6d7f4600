/*
 * Draws pumpkins worn on a head from their carving mask and turns lost voxels into flying debris.
 * Per-entity state in WORN is created and refreshed only during a level render pass. In that pass
 * draw records the head's absolute world transform and throws chips for any voxels that vanished
 * since the previous frame. It then emits a carved mesh that is cached until the mask bytes
 * change. struck uses that recorded transform to map a ray hit onto the cube, craters the damage
 * mask stored on the stack, and calls fallOff when the pumpkin is too damaged. fallOff removes the
 * entity's state and breaks every remaining solid voxel into a few pieces, and clear resets both
 * shared caches.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.block.CarvingMask;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.combat.PumpkinHeads;
import dev.tomer.visceral.combat.WornPumpkin;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.PumpkinBurstPacket;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Sprites;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Pumpkins worn on a living head. Draws the carved shape, keeps per-entity state between frames,
 * and turns carved-away or broken parts into loose pieces.
 */
public final class WornPumpkins {
    /**
     * Shared by struck for crater seeds and by throwPieces for every random chip speed and spin.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /** How far behind the impact the ray starts, along the shot's direction. */
    private static final double RAY_BACK = 2.0;

    /**
     * Front sprites for cube face 2, chosen by frontOf.
     */
    private static final ResourceLocation CARVED = Ids.of("minecraft", "block/carved_pumpkin");
    private static final ResourceLocation JACK = Ids.of("minecraft", "block/jack_o_lantern");
    /** The jack o'lantern's face texture, read back to light only the carved holes. */
    private static final ResourceLocation JACK_FILE = Ids.of("minecraft", "textures/block/jack_o_lantern.png");

    /**
     * Per-entity state kept across frames; only draw creates and updates it, and fallOff removes
     * it.
     */
    private static final class Worn {
        /** The pumpkin item - a different item resets the state. */
        final Item item;
        /** The shape last seen; a change means it took a hit. */
        byte[] seen;
        /** The shape the cached mesh was built from. */
        @Nullable
        byte[] meshShape;
        /**
         * Rebuilt when meshShape differs from the current mask bytes; it is tracked apart from
         * seen because seen only moves in level passes.
         */
        @Nullable
        List<CarvedPumpkinMesh.Quad> mesh;
        /** The head's world transform from the last frame it was drawn in. */
        @Nullable
        Matrix4f world;

        Worn(Item item, byte[] seen) {
            this.item = item;
            this.seen = seen;
        }
    }

    /**
     * Entries are added in level passes and dropped when the head item stops being a pumpkin, when
     * the pumpkin falls off, or on clear.
     */
    private static final Map<LivingEntity, Worn> WORN = EntityKeys.weakMap();
    /**
     * Lazily filled 16x16 flags, row-major, for which jack o'lantern texels glow; null until first
     * needed and again after clear.
     */
    @Nullable
    private static boolean[] jackGlow;

    private WornPumpkins() {
    }

    /**
     * Draws the worn pumpkin. Returns whether it drew one.
     */
    public static boolean draw(LivingEntity entity, ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Dropping the state means a pumpkin put back on later starts fresh instead of throwing
        // chips for the old difference.
        if (!PumpkinHeads.isPumpkin(stack)) {
            WORN.remove(entity);
            return false;
        }
        // An uncarved vanilla pumpkin falls back to the normal render; a hand-carved one always
        // draws here.
        boolean custom = stack.is(VisceralItems.HAND_CARVED_PUMPKIN.get());
        CarvingMask shape = PumpkinHeads.shapeOf(stack);
        byte[] bytes = shape.toBytes();
        Worn w = WORN.get(entity);
        // Only a level render gives the head's world transform; other passes leave it alone.
        if (RenderState.inLevelPass) {
            // The inverse view times the current pose gives the head's transform relative to the
            // camera position; the camera offset is added further down.
            Matrix4f world = new Matrix4f(RenderState.viewInv).mul(poseStack.last().pose());
            // A new or different item has no fair earlier shape to compare against, so it just
            // records the current one without chips.
            if (w == null || w.item != stack.getItem()) {
                w = new Worn(stack.getItem(), bytes);
                WORN.put(entity, w);
            } else if (!Arrays.equals(w.seen, bytes)) {
                // It changed since it was last seen - throw off the carved-away voxels.
                chips(CarvingMask.fromBytes(w.seen), shape, world,
                        PumpkinHeads.lit(stack), frontOf(stack));
                // Updated only after the chips are thrown, so each change produces chips exactly
                // once.
                w.seen = bytes;
            }
            // Kept in absolute world space, so a later hit can be traced back into the box.
            Vector3d cam = RenderState.cam;
            w.world = new Matrix4f().translation((float) cam.x, (float) cam.y, (float) cam.z).mul(world);
        }
        // State and the world transform have already been recorded, so an uncarved pumpkin drawn
        // by the normal renderer can still be hit and carved.
        if (shape.isEmpty() && !custom) {
            return false;
        }
        // Outside a level pass an entity with no state gets a throwaway Worn that is not stored,
        // so its mesh is rebuilt on each such frame.
        if (w == null) {
            w = new Worn(stack.getItem(), bytes);
        }
        boolean jack = stack.is(Items.JACK_O_LANTERN);
        if (w.mesh == null || !Arrays.equals(w.meshShape, bytes)) {
            // Only a jack o'lantern passes the glow table; other pumpkins build with null.
            w.mesh = CarvedPumpkinMesh.build(shape, jack ? jackGlow() : null);
            w.meshShape = bytes;
        }
        CarvedPumpkinRenderer.emit(w.mesh, poseStack, buffers, light, OverlayTexture.NO_OVERLAY,
                PumpkinHeads.lit(stack), frontOf(stack));
        return true;
    }

    @Nullable
    private static ResourceLocation frontOf(ItemStack stack) {
        // Any other pumpkin item gets null, which makes cube use pumpkin_side on the front face
        // too.
        return stack.is(Items.JACK_O_LANTERN) ? JACK : stack.is(Items.CARVED_PUMPKIN) ? CARVED : null;
    }

    /**
     * A round reached a living wearer's head - apply the hit to the shape worn in the last drawn
     * frame, and let the pumpkin fall off once it is too damaged.
     */
    static void struck(LivingEntity wearer, HitInfo hit) {
        ItemStack stack = wearer.getItemBySlot(EquipmentSlot.HEAD);
        Worn w = WORN.get(wearer);
        // Only a ray hit on a pumpkin that has been drawn has a spot to carve.
        if (!hit.kind().isRay() || !PumpkinHeads.isPumpkin(stack) || w == null || w.world == null) {
            return;
        }
        // The ray starts a little behind the impact, along the shot's direction.
        Vec3 from = hit.point().subtract(hit.direction().scale(RAY_BACK));
        // The segment runs from two direction lengths behind the impact to one past it, so a hit
        // point on or near the surface still crosses the cube.
        Vec3 to = hit.point().add(hit.direction());
        // Into the block space of the last drawn frame.
        Matrix4f toBlock = new Matrix4f(w.world).invert();
        Vector3f a = toBlock.transformPosition(new Vector3f((float) from.x, (float) from.y, (float) from.z));
        Vector3f b = toBlock.transformPosition(new Vector3f((float) to.x, (float) to.y, (float) to.z));
        // onCube takes a start point and a direction (b - a), both in texel units.
        WornPumpkin.Spot spot = WornPumpkin.onCube(
                new double[]{a.x * 16.0f, a.y * 16.0f, a.z * 16.0f},
                new double[]{(b.x - a.x) * 16.0f, (b.y - a.y) * 16.0f, (b.z - a.z) * 16.0f});
        if (spot == null) {
            return;
        }
        CarvingMask damage = PumpkinHeads.damageOf(stack);
        WornPumpkin.Crater c = WornPumpkin.crater(hit.kind(), hit.weapon(), hit.projectileSpeed(), hit.damage());
        // A crater that removes nothing (result 0 or less) leaves the stack unchanged and cannot
        // make the pumpkin fall.
        if (damage.crater(spot.face(), spot.u(), spot.v(), c.radius(), c.depth(), RANDOM.nextLong()) <= 0) {
            return;
        }
        // Writing the mask back to the stack keeps the damage with the item.
        ItemData.update(stack, tag -> tag.putByteArray("VisceralPumpkinDamage", damage.toBytes()));
        // Too much damage and the pumpkin falls off.
        if (WornPumpkin.fallsOff(damage)) {
            Vec3 d = hit.direction();
            // fallOff runs before the slot is cleared because it reads the shape and front texture
            // from the head slot; the state is known to exist here, so the recorded transform is
            // used and the packet's yaw of 0 is not.
            fallOff(new PumpkinBurstPacket(wearer.getId(), hit.point().x, hit.point().y, hit.point().z,
                    0.0f, PumpkinHeads.lit(stack), (float) d.x, (float) d.y, (float) d.z));
            wearer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
    }

    /**
     * A worn pumpkin falls to pieces here, from the pose its head was last drawn in.
     */
    static void fallOff(PumpkinBurstPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is no entity to look up and no debris manager to feed.
        if (mc.level == null) {
            return;
        }
        LivingEntity wearer = mc.level.getEntity(p.entityId()) instanceof LivingEntity l ? l : null;
        ItemStack stack = wearer == null ? ItemStack.EMPTY : wearer.getItemBySlot(EquipmentSlot.HEAD);
        Worn w = wearer == null ? null : WORN.remove(wearer);
        // When the head no longer holds a pumpkin, a fresh mask is used and the front texture
        // comes from the packet's lit flag instead.
        CarvingMask shape = PumpkinHeads.isPumpkin(stack) ? PumpkinHeads.shapeOf(stack) : new CarvingMask();
        // The head's transform from its last drawn frame, made camera-relative.
        Matrix4f world;
        if (w != null && w.world != null) {
            Vector3d cam = RenderState.cam;
            // Subtracting the camera position turns the stored absolute transform back into
            // camera-relative space, which throwPieces expects.
            world = new Matrix4f().translation((float) -cam.x, (float) -cam.y, (float) -cam.z).mul(w.world);
        } else {
            // Never drawn here: place the cube at the packet's position and yaw.
            Vector3d cam = RenderState.cam;
            // A 0.625-block cube, turned from the yaw in degrees to radians plus a half turn, then
            // shifted by -0.5 so the packet position is its centre; e.g. yaw 90 gives a rotation
            // of -π/2 + π = π/2.
            float size = 0.625f;
            world = new Matrix4f()
                    .translation((float) (p.x() - cam.x), (float) (p.y() - cam.y), (float) (p.z() - cam.z))
                    .rotateY(-p.yaw() * 0.017453292f + 3.1415927f)
                    .scale(size).translate(-0.5f, -0.5f, -0.5f);
        }
        // Cut away what was already carved out, then break up the rest.
        VoxelCarver carver = cube(PumpkinHeads.isPumpkin(stack) ? frontOf(stack)
                : p.lit() ? JACK : CARVED);
        CarvingMask gone = shape;
        // This first pass discards already carved voxels without returning them as debris; the
        // second pass takes everything left.
        carver.removeWhere(v -> !gone.solid(v.i(), v.j(), v.k()));
        List<VoxelCarver.Removed> rest = carver.removeWhere(v -> true);
        // At most 4 pieces at 0.6 speed, pushed horizontally along the packet's direction with its
        // vertical part zeroed.
        throwPieces(rest, world, p.lit(), 4, 0.6, new Vector3d(p.dx(), 0.0, p.dz()));
    }

    /**
     * Cuts the voxels a hit tore off, and turns them into loose parts.
     */
    private static void chips(CarvingMask before, CarvingMask now, Matrix4f world, boolean lit,
                              @Nullable ResourceLocation front) {
        VoxelCarver carver = cube(front);
        // Removing what was already gone first leaves the second pass with only voxels solid
        // before and empty now; e.g. a voxel hollow in both masks is never thrown.
        carver.removeWhere(v -> !before.solid(v.i(), v.j(), v.k()));
        List<VoxelCarver.Removed> cut = carver.removeWhere(v -> !now.solid(v.i(), v.j(), v.k()));
        // Up to 8 pieces at full speed with no extra push.
        throwPieces(cut, world, lit, 8, 1.0, new Vector3d());
    }

    /**
     * Turns cut-off voxels into loose pieces, or - when gibs are off or the cap is reached -
     * leaves them as nothing.
     */
    private static void throwPieces(List<VoxelCarver.Removed> voxels, Matrix4f world, boolean lit,
                                    int most, double speed, Vector3d push) {
        RagdollManager manager = RagdollManager.get();
        // Nothing is spawned when there are no voxels, when gibs are disabled, or once more than
        // 700 gibs exist; exactly 700 still allows more.
        if (voxels.isEmpty() || !VisceralConfig.CLIENT.gibs.get()
                || manager.gibCount() > 700) {
            return;
        }
        // The world mesh is drawn relative to the camera, so the debris mesh is too.
        Vector3d origin = new Vector3d(RenderState.cam);
        // The centre of the unit cube in the same camera-relative space, used to aim each chip
        // outward.
        Vector3f centre = world.transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
        RagdollManager.Loose loose = new RagdollManager.Loose(RenderState.now());
        for (VoxelCarver.Piece c : VoxelCarver.pieces(voxels, most)) {
            Gibs.Gib chip = Gibs.piece(loose.debris, world, c.min(), c.max(),
                    VoxelCarver.pieceMesh(c, false, false, 0xE3A64B), c.voxels().size(),
                    origin, TextureAtlas.LOCATION_BLOCKS);
            chip.glow = lit;
            // Chip positions are absolute, so the camera origin is removed before taking the
            // direction from the cube centre; a near-zero offset is left unnormalized to avoid
            // NaN.
            Vector3d out = new Vector3d(chip.body.pos).sub(origin).sub(centre.x, centre.y, centre.z);
            if (out.lengthSquared() > 1.0e-6) {
                out.normalize();
            }
            // Outward speed is 0.8 to 2.3 times speed, plus the push, sideways Gaussian jitter of
            // 0.3 times speed and an upward kick of 0.6 to 1.6 times speed; at speed 1 a chip
            // rises at 0.6 to 1.6 before its outward part.
            chip.body.vel.set(out).mul((0.8 + RANDOM.nextDouble() * 1.5) * speed)
                    .add(push)
                    .add(RANDOM.nextGaussian() * 0.3 * speed,
                            (0.6 + RANDOM.nextDouble()) * speed,
                            RANDOM.nextGaussian() * 0.3 * speed);
            // Random spin on each axis, scaled by 6 times speed.
            chip.body.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(6.0 * speed);
            loose.gibs.add(chip);
        }
        // A group is woken and registered only if at least one chip was made.
        if (!loose.gibs.isEmpty()) {
            loose.debris.wake();
            manager.addLoose(loose);
        }
    }

    /**
     * A unit pumpkin cube: pumpkin_top on the two caps, the front texture on face 2, and
     * pumpkin_side on the rest.
     */
    private static VoxelCarver cube(@Nullable ResourceLocation front) {
        // Faces 0 and 1 take the top sprite and face 2 the front; a null front falls back to the
        // side sprite.
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite side = atlas.getSprite(Ids.of("minecraft", "block/pumpkin_side"));
        TextureAtlasSprite top = atlas.getSprite(Ids.of("minecraft", "block/pumpkin_top"));
        TextureAtlasSprite face = front == null ? side : atlas.getSprite(front);
        List<CubeGeo.Face> faces = new ArrayList<>(6);
        for (int f = 0; f < 6; f++) {
            faces.add(face(f, f <= 1 ? top : f == 2 ? face : side));
        }
        // One box from (0,0,0) to (1,1,1) with an identity transform, so voxel coordinates match
        // the carving mask's grid.
        return new VoxelCarver(List.of(new CubeGeo(new Vector3f(0.0f), new Vector3f(1.0f), faces, new Matrix4f())));
    }

    /**
     * One whole face of the unit cube, textured with the given sprite.
     */
    private static CubeGeo.Face face(int f, TextureAtlasSprite s) {
        // The face lies on the plane where the normal's nonzero axis is 1 for a positive normal
        // and 0 otherwise; the other two axes, taken in cyclic order, trace the unit square. For
        // normal (0,1,0) the axis is 1, a1 is 2 and a2 is 0, giving corners (0,1,0), (0,1,1),
        // (1,1,1), (1,1,0).
        int[] n = CarvedPumpkinMesh.DIRS[f];
        int axis = n[0] != 0 ? 0 : n[1] != 0 ? 1 : 2;
        int a1 = (axis + 1) % 3;
        int a2 = (axis + 2) % 3;
        float w = n[axis] > 0 ? 1.0f : 0.0f;
        float[][] at = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        Vector3f[] corners = new Vector3f[4];
        float[] u = new float[4];
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) {
            Vector3f c = new Vector3f();
            c.setComponent(axis, w);
            c.setComponent(a1, at[i][0]);
            c.setComponent(a2, at[i][1]);
            corners[i] = c;
            // Corners are scaled to texel units 0..16 for faceUv, and the resulting texture
            // coordinates are mapped into the sprite's atlas region.
            double[] uv = CarvingMask.faceUv(f, c.x * 16, c.y * 16, c.z * 16);
            u[i] = Sprites.u(s, uv[0]);
            v[i] = Sprites.v(s, uv[1]);
        }
        return new CubeGeo.Face(corners, u, v, new Vector3f(n[0], n[1], n[2]));
    }

    /**
     * Which pixels of the jack o'lantern texture glow, read through the resource manager.
     */
    @Nullable
    private static boolean[] jackGlow() {
        // Computed once and cached; a failed read still caches the flags set so far, unset ones
        // staying false, with no retry until clear.
        if (jackGlow == null) {
            boolean[] glow = new boolean[16 * 16];
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(JACK_FILE);
                 NativeImage image = NativeImage.read(in)) {
                // Bounds are the smaller of 16 and the image size, so a smaller image leaves the
                // missing texels unlit.
                for (int y = 0; y < 16 && y < image.getHeight(); y++) {
                    for (int x = 0; x < 16 && x < image.getWidth(); x++) {
                        // In ABGR order red is the lowest byte and green the next.
                        int abgr = Gfx.abgr(image, x, y);
                        int r = abgr & 0xFF;
                        int g = (abgr >> 8) & 0xFF;
                        // Bright yellow-orange pixels are the lit holes.
                        glow[y * 16 + x] = r >= 250 && g >= 180;
                    }
                }
            } catch (IOException | RuntimeException e) {
                LogOnce.warn("reading the jack o'lantern's face", e);
            }
            jackGlow = glow;
        }
        return jackGlow;
    }

    /**
     * Drops the glow cache and all per-entity state together.
     */
    static void clear() {
        jackGlow = null;
        WORN.clear();
    }
}
