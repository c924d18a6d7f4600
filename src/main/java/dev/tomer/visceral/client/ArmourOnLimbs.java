/*
 * Turns the armour plates worn over a cut-off arm or leg into separate physics debris pieces. The
 * armour layer calls `seen` as it draws, recording which layer and model drew each slot of each
 * entity. `pieces` later looks up those records for the limb's slots and voxelises each cube of
 * the matching plate from the armour texture's opaque texels. It places every piece in world space
 * from the limb's frame. `moveWith` then gives all pieces the limb's rigid-body motion.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.SoundMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.platform.Gear;
import dev.tomer.visceral.platform.Platform;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/** Turns the armour worn on a severed limb into flying pieces. The armour layer records which layer and model drew each slot; those are used to voxelise the armour plates of the limb. */
public final class ArmourOnLimbs {
	private ArmourOnLimbs() {}

	/** The armour layer and model that last drew a slot. */
	private record Seen(HumanoidArmorLayer<?, ?, ?> layer, HumanoidModel<?> model) {}

	/**
	 * Holds the last drawing layer and model per entity and slot. Entities that were never drawn
	 * by an armour layer have no entry, so they yield no pieces.
	 */
	private static final Map<LivingEntity, EnumMap<EquipmentSlot, Seen>> SEEN = EntityMaps.weakIdentity();

	/** Records the layer and model that drew a slot for an entity. */
	public static void seen(HumanoidArmorLayer<?, ?, ?> layer, LivingEntity entity, EquipmentSlot slot, HumanoidModel<?> model) {
		EnumMap<EquipmentSlot, Seen> map = SEEN.computeIfAbsent(entity, e -> new EnumMap<>(EquipmentSlot.class));
		Seen s = map.get(slot);
		// The layer and model are compared by identity, and a new record is made only when either
		// instance changes. Drawing the same entity again each frame therefore allocates nothing.
		if (s == null || s.layer != layer || s.model != model) map.put(slot, new Seen(layer, model));
	}

	/** @param part a model part; @param partWorld the part's frame in world space. */
	public static List<Gibs.Gib> pieces(LivingEntity entity, @Nullable ItemStack[] gear, PoseModel info,
										Object part, Matrix4f partWorld, Vector3d origin, Ragdoll debris) {
		List<Gibs.Gib> out = new ArrayList<>();
		// While this reports true, no armour pieces are produced and the list stays empty.
		if (Armor.drawsDetailed()) return out;
		try {
			build(entity, gear, info, part, partWorld, origin, debris, out);
		} catch (RuntimeException e) { // armour pieces are optional; a failure only loses them
			LogOnce.warn("throwing armour with a limb", e);
		}
		return out;
	}

	private static void build(LivingEntity entity, @Nullable ItemStack[] gear, PoseModel info,
							  Object part, Matrix4f partWorld, Vector3d origin, Ragdoll debris, List<Gibs.Gib> out) {
		EnumMap<EquipmentSlot, Seen> seen = SEEN.get(entity);
		if (seen == null) return; // no armour layer has drawn this entity
		String name = info.nameOf(part);
		for (EquipmentSlot slot : slotsOn(name)) {
			Seen s = seen.get(slot);
			// Prefer the gear snapshot when one is given, otherwise what the entity wears now.
			ItemStack stack = gear != null && slot.ordinal() < gear.length ? gear[slot.ordinal()] : entity.getItemBySlot(slot);
			// Only plain, undyed armour drawn by the recorded model is turned into pieces.
			if (s == null || !(stack.getItem() instanceof ArmorItem) || Gear.armourSlot(stack) != slot || ArmourTextures.dyed(stack)
				|| Platform.client().getArmorModel(entity, stack, slot, s.model) != s.model) continue;
			ModelPart plate = partOf(s.model, name); // the plate the layer draws over this limb
			if (plate == null) continue;

			ResourceLocation texture = ArmourTextures.base(s.layer, entity, stack, slot);
			NativeImage image = ArmourVoxels.image(texture);
			for (CubeGeo cube : ModelInfo.of(s.model).cubeGeometry(plate)) {
				// Giving each cube its own carver turns a plate made of several cubes into several
				// independent pieces.
				VoxelCarver carver = new VoxelCarver(List.of(cube)); // one piece per cube
				// Keep the shell voxels whose texels are opaque; without an image keep them all.
				carver.shell(v -> image == null || ArmourVoxels.opaque(image, v));
				int voxels = carver.solidCount();
				// Cubes whose texels are all transparent leave no voxels, and those that carve to
				// an empty mesh are skipped, so no invisible pieces are thrown.
				if (voxels == 0) continue;
				List<VoxelCarver.Quad> mesh = carver.mesh(false, false, 0x55595C);
				if (mesh.isEmpty()) continue;
				// The cube's frame in world space.
				Matrix4f cubeWorld = new Matrix4f(partWorld).mul(cube.cubeToPart());
				Gibs.Gib gib = Gibs.piece(debris, cubeWorld, cube.min(), cube.max(), mesh, voxels, origin, texture);
				gib.sound = SoundMaterial.METAL; // armour clanks, not squelches
				out.add(gib);
			}
		}
	}

	/** Gives each piece the motion of a rigid body moving with {@code vel} and spinning with {@code angVel} about {@code centre}. */
	public static void moveWith(List<Gibs.Gib> pieces, Vector3d centre, Vector3d vel, Vector3d angVel) {
		for (Gibs.Gib g : pieces) {
			Vector3d r = new Vector3d(g.body.pos).sub(centre);
			// The velocity is ω × r plus the shared velocity. For example, with spin (0, 1, 0), a
			// piece offset (1, 0, 0) from the centre and zero `vel`, it moves at (0, 0, -1).
			g.body.vel.set(angVel).cross(r).add(vel); // linear velocity plus spin about the centre
			g.body.angVel.set(angVel);
		}
	}

	/** The armour slots drawn on a part. */
	private static List<EquipmentSlot> slotsOn(String name) {
		// Arms carry the chestplate and legs carry both leggings and boots. Any other part name
		// gives no slots, so heads and torsos produce no pieces here.
		return switch (name) {
			case "left_arm", "right_arm" -> List.of(EquipmentSlot.CHEST);
			case "left_leg", "right_leg" -> List.of(EquipmentSlot.LEGS, EquipmentSlot.FEET);
			default -> List.of();
		};
	}

	/**
	 * Only the four limb names used by `slotsOn` are matched, and anything else returns null,
	 * which `build` skips.
	 */
	private static @Nullable ModelPart partOf(HumanoidModel<?> model, String name) {
		return switch (name) {
			case "left_arm" -> model.leftArm;
			case "right_arm" -> model.rightArm;
			case "left_leg" -> model.leftLeg;
			case "right_leg" -> model.rightLeg;
			default -> null;
		};
	}
}
