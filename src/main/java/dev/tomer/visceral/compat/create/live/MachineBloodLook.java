/*
 * Draws blood stains onto the moving parts of Create machines each frame, once block entities have
 * rendered. render walks the stain store and skips stains that are far away, faded or without
 * cells. For the rest it works out a colour from the coat's dryness and an optional configured
 * override, then moves the pose to the block's centre relative to the camera and hands off to
 * draw. draw picks a layout by machine kind (saw blade, drill bit, crushing wheel, press head or
 * flat belt) and places each cell as a small quad through square or floor, which share one vertex
 * writer. All quads go into one buffer that is flushed once at the end of render.
 */
package dev.tomer.visceral.compat.create.live;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlock;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.blood.CoatMath;
import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.client.blood.MachineBloodClient;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The machines, painted where they work: a saw, a crushing wheel, a belt, a drill and the press head.
 *
 * <p>The moving parts of these machines are painted <b>by hand, per frame</b>, here, so the blood
 * meets the part at the right angle.</p>
 *
 * <p>It reads the {@link dev.tomer.visceral.client.blood.MachineBloodClient#stains() stain store}.</p>
 */
final class MachineBloodLook {

    /** Stains farther than this from the camera are not drawn. */
    static final double DISTANCE = 48.0;

    /**
     * Every quad uses this texture, and vertex pins the UV to its middle, so the colour comes only
     * from the tone and shade.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /** One pixel of a block-face layer, in block units. */
    private static final float PX = 1f / 16f;

    private MachineBloodLook() {}

    static void render(RenderLevelStageEvent event) {
        // Returns early unless this is the stage after block entities, at least one stain exists
        // and blood is shown, so a frame with nothing to draw costs almost nothing.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || MachineBloodClient.stains().isEmpty() || !WeaponBloodLook.shown()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.entityCutoutNoCull(WHITE);
        VertexConsumer out = buffers.getBuffer(type);
        long now = level.getGameTime();
        // game ticks plus the partial tick, so moving parts turn smoothly between ticks; the ticks
        // repeat every day (24000) so a float still holds the partial tick, and a whole day is a
        // whole number of turns for any whole rpm
        float time = (now % 24000L) + event.getPartialTick();
        // When non-null it replaces each stain's own first colour below; null keeps the per-stain
        // colours.
        Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());

        for (var e : MachineBloodClient.stains().entrySet()) {
            BlockPos pos = BlockPos.of(e.getKey());
            // Compares the squared distance to the block centre against 48 squared (2304), which
            // avoids a square root per stain.
            if (cam.distanceToSqr(Vec3.atCenterOf(pos)) > DISTANCE * DISTANCE) continue;
            // A coat that has faded to zero or below draws nothing this frame.
            float amount = CoatMath.visible(e.getValue(), 0, now);
            if (amount <= 0f) continue;

            // A fresh array per stain, filled in place by tone with the red, green and blue of the
            // coat at its current dryness.
            float[] tone = new float[3];
            CoatMath.tone(forced != null ? forced : e.getValue().colour[0],
                    CoatMath.dryness(e.getValue(), 0, now), tone);

            // draw reads index 0 and 1 of each cell as grid coordinates and index 2 as a 0 to 255
            // shade.
            List<int[]> pixels = MachineBloodClient.patch(e.getKey(), amount);
            if (pixels.isEmpty()) continue;

            BlockState state = level.getBlockState(pos);
            int light = LevelRenderer.getLightColor(level, pos.above());

            // Each stain gets its own pose level so draw's rotations stay local. The pop sits
            // after the try, so it also runs when a draw throws and the pose stack stays balanced.
            stack.pushPose();
            // Puts the origin at the block centre relative to the camera, so draw works in a frame
            // running from -0.5 to 0.5 across the block.
            stack.translate(pos.getX() + 0.5 - cam.x, pos.getY() + 0.5 - cam.y,
                    pos.getZ() + 0.5 - cam.z);
            try {
                draw(level, pos, state, stack, out, pixels, tone, light, time, event.getPartialTick());
            } catch (RuntimeException ex) {
                // one machine must never take the world's painting down with it
                LogOnce.warn("drawing a bloody machine", ex);
            }
            stack.popPose();
        }
        // Every stain wrote into this one buffer type, so a single flush after the loop sends them
        // all.
        buffers.endBatch(type);
    }

    /**
     * What the part is doing this frame, in radians -- the speed its own entity is going, times the
     * game clock.
     */
    static float angle(ClientLevel level, BlockPos pos, float time) {
        BlockEntity be = level.getBlockEntity(pos);
        // A block entity that is not kinetic reads as stopped and gives angle zero. At 32 rpm and
        // time 100: 100*32*0.3 = 960 degrees, mod 360 = 240, about 4.19 radians.
        float speed = be instanceof KineticBlockEntity k ? k.getSpeed() : 0f;
        // speed is in rpm: 0.3 degrees per tick for each rpm
        return (float) Math.toRadians((time * speed * 3.0f / 10f) % 360f);
    }

    /**
     * Picks a layout from the block, or for the press from its block entity, and draws each cell
     * in the block-centred frame that render set up. Blocks matching no branch, and sloped belts,
     * draw nothing.
     */
    private static void draw(ClientLevel level, BlockPos pos, BlockState state, PoseStack stack,
                             VertexConsumer out, List<int[]> pixels, float[] tone, int light,
                             float time, float partial) {
        if (state.getBlock() instanceof SawBlock) {
            // the blade stands on its facing, turned to its axle
            Direction facing = state.hasProperty(BlockStateProperties.FACING)
                    ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
            // Falls back to X when the block gives no rotation axis.
            Direction.Axis axis = state.getBlock() instanceof IRotate rot
                    ? rot.getRotationAxis(state) : Direction.Axis.X;
            orient(stack, facing, axis);

            // each cell is drawn on both faces of the blade
            for (int[] p : pixels) {
                // Columns centre on the blade: cell 0 sits at -7.5/16*0.9, about -0.42, and cell
                // 15 at about +0.42.
                float x = (p[0] - 7.5f) * PX * 0.9f;
                // Rows rise from 0.05 above the centre in steps of 0.55 pixel, so row 15 lands
                // near 0.57.
                float y = 0.05f + p[1] * PX * 0.55f;
                // The ±0.045 offsets put one copy on each side of the blade, with normals pointing
                // away from it.
                square(stack, out, x, y, 0.045f, 0f, 0f, 1f, tone, p[2], light);
                square(stack, out, x, y, -0.045f, 0f, 0f, -1f, tone, p[2], light);
            }
        } else if (state.getBlock() instanceof DrillBlock) {
            Direction facing = state.hasProperty(BlockStateProperties.FACING)
                    ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
            orient(stack, facing, null);
            // the bit spins on the drill's own axis
            stack.mulPose(new Quaternionf().rotationY(angle(level, pos, time)));
            // four sides of four cells each; p[1] runs outward along the bit, which narrows as it goes
            for (int[] p : pixels) {
                // Cells 0-3 go to side 0, 4-7 to side 1 and so on, and each side is a further
                // quarter turn about the bit.
                int side = p[0] / 4;
                float across = (p[0] % 4 - 1.5f) * PX;
                float out_ = 0.10f + p[1] * PX * 0.4f;
                // The radius shrinks by 0.4 per unit outward. At row 0 it is 0.32; at row 15 out_
                // is 0.475 and r is 0.32-0.375*0.4 = 0.17.
                float r = 0.32f - (out_ - 0.10f) * 0.4f;
                // A pose per cell stops the quarter turns from piling up from one cell to the
                // next.
                stack.pushPose();
                stack.mulPose(new Quaternionf().rotationY(side * (float) Math.PI / 2f));
                square(stack, out, across, out_, r + 0.004f, 0f, 0f, 1f, tone, p[2], light);
                stack.popPose();
            }
        } else if (state.getBlock() instanceof CrushingWheelBlock wheel) {
            Direction.Axis axis = wheel.getRotationAxis(state);
            // a wheel stands on its shaft
            orient(stack, Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE), null);
            stack.mulPose(new Quaternionf().rotationY(angle(level, pos, time)));
            for (int[] p : pixels) {
                // cells are (around, along): sixteen steps around, a row of them along the face
                float turn = p[0] * (float) Math.PI * 2f / 16f;
                float along = (p[1] - 7.5f) * PX * 0.85f;
                // The outer pose holds the turn and the inner one the move to the rim. Both are
                // popped, so the next cell starts from the spinning wheel's frame.
                stack.pushPose();
                stack.mulPose(new Quaternionf().rotationY(turn));
                stack.pushPose();
                // just outside the wheel's rim
                stack.translate(0f, along, 0.52f);
                square(stack, out, 0f, 0f, 0f, 0f, 0f, 1f, tone, p[2], light);
                stack.popPose();
                stack.popPose();
            }
        } else if (level.getBlockEntity(pos) instanceof MechanicalPressBlockEntity press) {
            // the stamp follows the press head down
            float drop = press.getPressingBehaviour().getRenderedHeadOffset(partial)
                    * press.getPressingBehaviour().mode.headOffset;
            for (int[] p : pixels) {
                // only the cells under the head, drawn on its underside
                if (p[0] < 2 || p[0] > 13 || p[1] < 2 || p[1] > 13) continue;
                float x = (p[0] - 7.5f) * PX;
                float z = (p[1] - 7.5f) * PX;
                // The quad faces down and sits 0.003 below the head's underside, so it shows in
                // front of it.
                floor(stack, out, x, -0.5f - drop - 0.003f, z, false, tone, p[2], light);
            }
        } else if (state.getBlock() instanceof BeltBlock
                && state.getValue(BeltBlock.SLOPE) == BeltSlope.HORIZONTAL) {
            Vector3d v = new Vector3d();
            // a moving belt scrolls its stain along with the surface
            boolean moving = CreateWorld.beltSurface(level, pos, state, v);
            // The offset is the surface vector times ticks over 20, kept within one block by %
            // 1.0. With v.x = 1 at time 50, shift is 2.5, so sx = 0.5.
            double shift = moving ? time / 20d : 0d;
            float sx = (float) (moving ? (v.x * shift) % 1.0 : 0.0);
            float sz = (float) (moving ? (v.z * shift) % 1.0 : 0.0);
            for (int[] p : pixels) {
                // wrapped so a cell scrolling off one end comes back at the other
                float x = wrap((p[0] + 0.5f) * PX + sx) - 0.5f;
                float z = wrap((p[1] + 0.5f) * PX + sz) - 0.5f;
                // a belt running along Z drops the cells past its side edges
                if (Math.abs(x) > 0.47f && Math.abs(v.z) > Math.abs(v.x)) continue;
                // Every kept cell faces up at a fixed height above the block centre.
                floor(stack, out, x, 0.3155f, z, true, tone, p[2], light);
            }
        }
    }

    /** Into a repeat, because the texture itself repeats: the eye must see the same thing. */
    private static float wrap(float f) {
        // Java's % keeps the sign, so -0.25 % 1 stays -0.25 and the add below brings it to 0.75.
        f %= 1f;
        return f < 0f ? f + 1f : f;
    }

    /** Stand the drawn plane's +Y on {@code out}; turn about it until {@code axis} reads true too. */
    private static void orient(PoseStack stack, Direction out, Direction.Axis axis) {
        Vector3f up = new Vector3f(out.getStepX(), out.getStepY(), out.getStepZ());
        // Turns the plane's +Y onto the given direction by the shortest rotation.
        Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), up);
        stack.mulPose(q);
        if (axis == null) return;
        Vector3f a = new Vector3f(axis == Direction.Axis.X ? 1f : 0f,
                axis == Direction.Axis.Y ? 1f : 0f, axis == Direction.Axis.Z ? 1f : 0f);
        // Brings the world axis into the rotated frame, so its x and z show how far to spin about
        // the new +Y.
        new Quaternionf(q).conjugate().transform(a);
        // When the axis lies nearly along the new +Y (|y| ≥ 0.9), spinning about it would not line
        // anything up, so the spin is skipped. Otherwise atan2(x, z) turns the frame's +Z onto the
        // axis's flat part.
        if (Math.abs(a.y) < 0.9f) stack.mulPose(new Quaternionf().rotationY((float) Math.atan2(a.x, a.z)));
    }

    private static void square(PoseStack s, VertexConsumer out, float x, float y, float z,
                               float nx, float ny, float nz, float[] tone, int shade, int light) {
        // The pose matrix places the corners and the normal matrix turns the normal with them.
        Matrix4f m = s.last().pose();
        Matrix3f n = s.last().normal();
        float h = PX * 0.5f;
        // The shade scales the tone: 255 keeps it whole and 128 roughly halves it.
        float k = shade / 255f;
        float r = tone[0] * k, g = tone[1] * k, b = tone[2] * k;
        // One pixel wide, lying in the XY plane at depth z, with its corners in a loop around the
        // centre.
        vertex(out, m, n, x - h, y - h, z, r, g, b, light, nx, ny, nz);
        vertex(out, m, n, x + h, y - h, z, r, g, b, light, nx, ny, nz);
        vertex(out, m, n, x + h, y + h, z, r, g, b, light, nx, ny, nz);
        vertex(out, m, n, x - h, y + h, z, r, g, b, light, nx, ny, nz);
    }

    /** A pixel lying flat, facing up or down. */
    private static void floor(PoseStack s, VertexConsumer out, float x, float y, float z,
                              boolean up, float[] tone, int shade, int light) {
        Matrix4f m = s.last().pose();
        Matrix3f n = s.last().normal();
        float h = PX * 0.5f;
        float k = shade / 255f;
        float r = tone[0] * k, g = tone[1] * k, b = tone[2] * k;
        float ny = up ? 1f : -1f;
        // The same one-pixel square as square, but lying in the XZ plane at height y.
        vertex(out, m, n, x - h, y, z - h, r, g, b, light, 0f, ny, 0f);
        vertex(out, m, n, x - h, y, z + h, r, g, b, light, 0f, ny, 0f);
        vertex(out, m, n, x + h, y, z + h, r, g, b, light, 0f, ny, 0f);
        vertex(out, m, n, x + h, y, z - h, r, g, b, light, 0f, ny, 0f);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Matrix3f n, float x, float y, float z,
                               float r, float g, float b, int light, float nx, float ny, float nz) {
        // Alpha is fixed at 1, the UV at the texture's middle, and the overlay at its default.
        Vx.of(out).vertex(m, x, y, z).color(r, g, b, 1f).uv(0.5f, 0.5f)
                .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(n, nx, ny, nz).endVertex();
    }
}
