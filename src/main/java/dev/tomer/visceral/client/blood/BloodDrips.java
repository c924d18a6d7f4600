/*
 * Every second client tick, when drips and weapon blood are both shown, finds living entities near
 * the camera whose main-hand item carries a blood mark. For each fresh, visible stain on an
 * unstackable item it rolls a chance that falls with age and fading, then drops one blood particle
 * at a rough hand position, in the override colour or the stain's mixed colour. Materials are
 * cached per RGB colour.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.client.WeaponBloodLook;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.WeaponBloodMath;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A mob carrying a weapon recently used in a fight drips blood at the tip — quieter than the
 * big gib emitters, just enough to read from a distance that the weapon was used a moment ago.
 */
final class BloodDrips {
    /** Sampled slowly — every other tick. */
    private static int tick;
    /** A hit this recent still shows as fresh blood at the tip. */
    static final long FRESH_TICKS = 120;
    /** Only mobs within this range of the camera drip. */
    static final double RANGE = 24;
    /** One drip material per colour, reused. */
    private static final Map<Integer, GoreMaterial> MATERIALS = new HashMap<>();

    private BloodDrips() {}

    static void tick() {
        // Returns on odd counts, so the rest runs on every second call.
        if (++tick % 2 != 0) return;
        if (!VisceralConfig.CLIENT.bloodDrips.get()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        if (!WeaponBloodLook.shown()) return;
        long now = level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // A box inflated by RANGE on every axis, so the search covers a cube 48 blocks across, not
        // a sphere.
        AABB area = new AABB(cam, cam).inflate(RANGE);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                x -> x.isAlive() && WeaponBlood.marked(x.getMainHandItem()))) {
            ItemStack stack = e.getMainHandItem();
            WeaponBloodMath.Stain s = WeaponBlood.read(stack);
            long age = now - s.time();
            float shows = WeaponBloodMath.visible(s, now);
            // Skips stains stamped later than now, older than 120 ticks, below 0.15 visibility, or
            // on items that stack.
            if (age < 0 || age > FRESH_TICKS || shows < 0.15F || stack.getMaxStackSize() != 1) continue;
            // Drips thin out as the stain fades and ages.
            float chance = 0.22F * shows * (1F - age / (float) FRESH_TICKS);
            // At full visibility a brand-new stain drips with chance 0.22 per check; at age 60
            // that halves to 0.11, and at visibility 0.5 it is 0.055.
            if (level.random.nextFloat() >= chance) continue;
            // The override colour when one is set; otherwise the stain's own colour.
            Integer forced = GoreMaterials.parseColor(VisceralConfig.CLIENT.bloodColorOverride.get());
            int colour = forced != null ? forced : WeaponBloodMath.mixed(s, now);
            GoreEffects.drop(bladeTip(e), material(colour));
        }
    }

    /** Roughly where the tip of the weapon in the main hand sits. */
    static Vec3 bladeTip(LivingEntity e) {
        // Forward and right unit vectors on the ground from body yaw: at yaw 0 forward is +z and
        // right is -x, and side flips to the left hand for left-handed mobs.
        double yaw = Math.toRadians(e.yBodyRot);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = -Math.cos(yaw);
        double rz = -Math.sin(yaw);
        boolean right = e.getMainArm() == HumanoidArm.RIGHT;
        double side = right ? 1 : -1;
        // Width is at least 0.3; for a 0.6-wide mob the point is 0.65 ahead and 0.27 across, at
        // 45% of the box height.
        double w = Math.max(0.3, e.getBbWidth());
        double out = w * 0.5 + 0.35;      // just ahead of the body / in front of the hand
        double across = w * 0.45 * side;  // the hand carrying the weapon, not the middle of the chest
        return new Vec3(
                e.getX() + fx * out + rx * across,
                e.getY() + e.getBbHeight() * 0.45, // hand height, not shoulder
                e.getZ() + fz * out + rz * across);
    }

    static GoreMaterial material(int colour) {
        // Colours are masked to RGB, so alpha does not split entries, and the whole cache is
        // cleared once it passes 64.
        if (MATERIALS.size() > 64) MATERIALS.clear(); // keep the cache small
        return MATERIALS.computeIfAbsent(colour & 0xFFFFFF,
                c -> new GoreMaterial("drip", GoreMaterial.Kind.BLOOD, c, true, false, 0.5F));
    }
}
