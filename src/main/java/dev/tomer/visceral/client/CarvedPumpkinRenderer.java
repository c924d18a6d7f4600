/*
 * Renders a carved pumpkin block entity from its voxel mesh. draw makes sure the mesh cached on
 * the block entity matches the mask version, then turns the pose about the block's vertical center
 * axis by the facing's quarter turns. emit picks a block-atlas sprite for each quad's kind and
 * direction, raises glowing faces to full light in a lit pumpkin, and writes four vertices per
 * quad to the cutout block sheet. emit is static and takes an optional front sprite, so it works
 * for any pose and mesh it is given.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.block.CarvedPumpkinBlock;
import dev.tomer.visceral.block.CarvedPumpkinBlockEntity;
import dev.tomer.visceral.block.PumpkinCarving;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.client.Sprites;
import dev.tomer.visceral.platform.client.Vx;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws the carved pumpkin's greedy mesh from CarvedPumpkinMesh with block-atlas sprites on the cutout block sheet, turned to the block's facing. */
public final class CarvedPumpkinRenderer implements BlockEntityRenderer<CarvedPumpkinBlockEntity> {
	private static final ResourceLocation SIDE = Ids.of("minecraft", "block/pumpkin_side");
	private static final ResourceLocation TOP = Ids.of("minecraft", "block/pumpkin_top");
	private static final ResourceLocation FLESH = Visceral.id("block/pumpkin_flesh");
	private static final ResourceLocation INSIDE = Visceral.id("block/pumpkin_inside");
	private static final ResourceLocation INSIDE_LIT = Visceral.id("block/pumpkin_inside_lit");

	public CarvedPumpkinRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(CarvedPumpkinBlockEntity be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
		PoseStacks.run("carved pumpkin render", poseStack, () -> draw(be, poseStack, buffers, light, overlay));
	}

	private static void draw(CarvedPumpkinBlockEntity be, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
		// The mesh is cached on the block entity and rebuilt when the mask's version changes.
		if (be.clientMeshVersion != be.version() || !(be.clientMesh instanceof List)) {
			be.clientMesh = CarvedPumpkinMesh.build(be.mask());
			be.clientMeshVersion = be.version();
		}
		List<CarvedPumpkinMesh.Quad> mesh = (List<CarvedPumpkinMesh.Quad>) be.clientMesh;
		// A state without the LIT or FACING property draws as unlit and unturned.
		boolean lit = be.getBlockState().hasProperty(CarvedPumpkinBlock.LIT) && be.getBlockState().getValue(CarvedPumpkinBlock.LIT);
		int turns = be.getBlockState().hasProperty(CarvedPumpkinBlock.FACING) ? PumpkinCarving.turns(be.getBlockState().getValue(CarvedPumpkinBlock.FACING)) : 0;
		poseStack.pushPose();
		// Turn the mask about the block's vertical center axis to the placed facing.
		poseStack.translate(0.5, 0, 0.5);
		// Each quarter turn rotates by −90° about +Y. Example: turns = 2 gives −180°.
		poseStack.mulPose(Axis.YP.rotationDegrees(-90 * turns));
		poseStack.translate(-0.5, 0, -0.5);

		emit(mesh, poseStack, buffers, light, overlay, lit, null);
		poseStack.popPose();
	}

	/** Emits the mesh in voxel units (scaled to 1/16). `front`, when given, replaces the side sprite on the -Z skin faces. */
	static void emit(List<CarvedPumpkinMesh.Quad> mesh, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, boolean lit, @Nullable ResourceLocation front) {
		TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
		TextureAtlasSprite side = atlas.getSprite(SIDE);
		TextureAtlasSprite top = atlas.getSprite(TOP);
		TextureAtlasSprite flesh = atlas.getSprite(FLESH);
		TextureAtlasSprite inside = atlas.getSprite(lit ? INSIDE_LIT : INSIDE);
		// Without a front sprite, the -Z rind uses the ordinary side sprite.
		TextureAtlasSprite face = front == null ? side : atlas.getSprite(front);

		poseStack.pushPose();
		// The mesh is in voxel units 0..16, and scaling by 1/16 maps it onto the 0..1 block.
		poseStack.scale(0.0625f, 0.0625f, 0.0625f);
		Matrix4f m = poseStack.last().pose();
		Matrix3f nm = poseStack.last().normal();
		VertexConsumer vc = buffers.getBuffer(Sheets.cutoutBlockSheet());

		for (CarvedPumpkinMesh.Quad q : mesh) {
			var s = switch (q.kind()) {
				// Directions 0 and 1 (±Y) take the top sprite, direction 2 (-Z) takes the front
				// sprite, and the other sides take the side sprite.
				case CarvedPumpkinMesh.SKIN -> q.dir() <= 1 ? top : q.dir() == 2 ? face : side;
				case CarvedPumpkinMesh.FLESH -> flesh;
				case CarvedPumpkinMesh.INSIDE -> inside;
				default -> inside;
			};

			// In a lit pumpkin the cavity and flagged faces are drawn at full brightness; lit flesh gets a warm tint.
			boolean glow = lit && (q.kind() == CarvedPumpkinMesh.INSIDE || q.thin());
			// 0xF000F0 is the packed lightmap value for full block and sky light, so glowing faces
			// ignore the world light.
			int l = glow ? 0xF000F0 : light;
			// Only glowing flesh gets the warm (1, 0.86, 0.62) tint; the glowing cavity stays
			// untinted white.
			float g = glow && q.kind() == CarvedPumpkinMesh.FLESH ? 0.86f : 1f;
			float b = glow && q.kind() == CarvedPumpkinMesh.FLESH ? 0.62f : 1f;
			int[] d = CarvedPumpkinMesh.DIRS[q.dir()];
			float[] p = q.pos();
			float[] uv = q.uv();
			for (int i = 0; i < 4; i++) {
				// The normal comes from the direction table in mesh space and is transformed by
				// the pose's normal matrix, so it follows the facing rotation.
				Vx.of(vc)
						.vertex(m, p[i * 3], p[i * 3 + 1], p[i * 3 + 2])
						.color(1f, g, b, 1f)
						.uv(Sprites.u(s, uv[i * 2]), Sprites.v(s, uv[i * 2 + 1]))
						.overlayCoords(overlay).uv2(l).normal(nm, d[0], d[1], d[2]).endVertex();
			}
		}

		poseStack.popPose();
	}
}
