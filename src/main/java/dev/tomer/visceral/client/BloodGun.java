/*
 * A client-side blood gun driven by static settings that other code sets. fire ray-casts from the
 * eye, picks a target point, then either paints a pool decal or draws a seeded spray plan through
 * GoreEffects. When the material leaves stains, it sends the seed and the settings in a
 * BloodGunPacket so the server can replay the same plan. held re-fires on each call while hose is
 * on, and material resolves the preset against the custom colour, the theme and streamer-safe
 * mode.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.blood.SprayPlan;
import dev.tomer.visceral.client.blood.BloodDebug;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.CandyBurst;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.BloodGunPacket;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The blood gun: fires the selected kind of spray at what the player looks at. {@link #held}
 * re-fires while hose mode is on; {@link #fire} picks the target, draws the spray and, when it
 * leaves stains, sends it to the server to follow (see {@link BloodGunPacket}).
 */
public final class BloodGun {
    /**
     * The aims, in menu order, with their labels.
     */
    public enum Kind {
        /**
         * The ordinal goes into SprayPlan.gun and the packet as kindId, so client and server must
         * agree on this order.
         */
        BULLET("Bullet"), SLASH("Slash"), CHOP("Chop"), BLUNT("Blunt"),
        BURST("Burst"), SPURT("Arterial spurt"), POOL("Pool");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * Indexed in parallel with PRESETS.
     */
    public static final String[] PRESET_NAMES = {
            "Red", "Dark red (undead)", "Green (creeper)", "Insect",
            "Ender", "Slime", "Ink", "Glow ink", "Fish", "Pale (frog)", "Lava (strider)", "Sculk"};
    static final GoreMaterial[] PRESETS = {
            GoreMaterial.RED, GoreMaterial.DARK_RED, GoreMaterial.GREEN, GoreMaterial.INSECT,
            GoreMaterial.ENDER, GoreMaterial.SLIME, GoreMaterial.INK, GoreMaterial.GLOW_INK,
            GoreMaterial.FISH, GoreMaterial.PALE, GoreMaterial.LAVA, GoreMaterial.SCULK};

    public static Kind kind = Kind.BULLET;
    /**
     * Any int is accepted; material wraps it with floorMod.
     */
    public static int preset = 0;
    /**
     * Used only when GoreMaterials.parseColor returns a colour for it.
     */
    public static String customColor = "";
    public static double force = 9.0;
    public static double spread = 1.0;
    public static double amount = 1.0;
    /** Re-fire while held instead of per click. */
    public static boolean hose = false;

    /**
     * The reach of both the block ray and the entity search.
     */
    private static final double RANGE = 48.0;
    // Seeds only need to differ between fires.
    private static final Random SEEDS = new Random();

    private BloodGun() {
    }

    /**
     * Hose mode: re-fires while held.
     */
    static void held(Player player) {
        if (hose) fire(player);
    }

    static void fire(Player player) {
        // Switched-off gore draws nothing.
        if (GoreEffects.level() == VisceralConfig.GoreLevel.OFF) return;
        if (!Blood.shown()) {
            // Shown on the action bar, so a held hose does not flood the chat.
            player.displayClientMessage(Component.translatable("visceral.blood_gun.blood_off"), true);
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(RANGE));
        HitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The entity search stops at the block that was hit, so mobs behind a wall are not picked.
        double reach = hit.getType() == HitResult.Type.MISS ? RANGE : hit.getLocation().distanceTo(eye);
        // The search box around the ray is widened by one block; only pickable, non-spectator
        // entities count.
        EntityHitResult mob = ProjectileUtil.getEntityHitResult(
                player, eye, eye.add(look.scale(reach)), new AABB(eye, eye.add(look.scale(reach))).inflate(1.0),
                e -> e.isPickable() && !e.isSpectator(), reach * reach);
        // A block hit backs off by min(0.9, reach / 2) so the spray starts in front of the
        // surface. A reach of 1 backs off 0.5, and a reach of 10 backs off 0.9. A miss aims 10
        // blocks ahead.
        Vec3 at = mob != null ? mob.getLocation()
                : hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().subtract(look.scale(Math.min(0.9, reach * 0.5)))
                : eye.add(look.scale(10.0));

        GoreMaterial mat = material();
        double now = RenderState.now();

        // The gun's spread and amount apply only for this shot.
        GoreEffects.gunSpread = spread;
        GoreEffects.gunAmount = amount;
        // The finally block resets both values to 1.0 even if drawing throws, so later effects are
        // not scaled by the gun.
        try {
            // Pool on top of a block paints a pool decal directly.
            if (kind == Kind.POOL && hit.getType() == HitResult.Type.BLOCK && ((BlockHitResult) hit).getDirection() == Direction.UP && mat.decals() && mat.bleeds()) {
                // The radius grows with force and amount, capped at 1.6. For example, force 9 and
                // amount 1 give 0.25 + 0.36 = 0.61.
                DecalManager.addPool(hit.getLocation(), (float) Math.min(1.6, 0.25 + force * 0.04 * amount), mat.color(), now);
            } else {
                // Every other kind runs one seeded spray plan; the packet carries the seed so
                // the server can follow the same plan.
                long seed = SEEDS.nextLong();
                int kindId = kind.ordinal();
                Vec3 point = at;
                // The plan's amount is divided back by the gun's amount, floored at 1e-6 so an
                // amount of zero does not divide by zero.
                GoreEffects.planned(at, look, mat, force, c -> SprayPlan.gun(
                        seed, point.x, point.y, point.z, look.x, look.y, look.z, kindId,
                        force, spread, amount, c.amount() / Math.max(1e-6, amount), c.share(), c.low()));
                if (mat.bleeds() && mat.decals() && !CandyBurst.isCandy(mat)
                        && !VisceralConfig.look(VisceralConfig.CLIENT.streamerSafe)) {
                    // Only shots that leave stains are sent.
                    ClientNet.send(new BloodGunPacket(
                            at.x, at.y, at.z, (float) look.x, (float) look.y, (float) look.z,
                            (byte) kindId, seed, (float) force, (float) spread, (float) amount,
                            mat.color() & 0xFFFFFF));
                    BloodDebug.say("blood gun",
                            kind.label + " sent to the server to follow (seed " + seed
                                    + (ClientNet.serverHasMod() ? ")" : "; the server has no Visceral: nothing will stick)"));
                } else {
                    BloodDebug.say("blood gun",
                            kind.label + " drawn only (no stains: candy, dust or a blood that leaves none)");
                }
            }
        } finally {
            GoreEffects.gunSpread = 1.0;
            GoreEffects.gunAmount = 1.0;
        }
        // Each click plays a sound, but a hose only plays on every sixth tick. Pitch rises with
        // force up to 30: force 9 gives 0.88 and force 30 gives 1.3.
        if (!hose || player.tickCount % 6 == 0) {
            player.level().playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.5f, 0.7f + (float) Math.min(force, 30) * 0.02f, false);
        }
    }

    /** The gun's material: the chosen preset, with the custom colour overriding when it parses. */
    static GoreMaterial material() {
        // floorMod keeps the index in range. For example, preset -1 picks the last entry.
        GoreMaterial base = PRESETS[Math.floorMod(preset, PRESETS.length)];
        Integer custom = GoreMaterials.parseColor(customColor);
        if (custom != null) base = base.withColor(custom);
        GoreMaterial theme = GoreMaterials.theme();
        // A theme replaces only materials that bleed.
        if (theme != null && base.bleeds()) return theme;
        // Streamer-safe mode draws dust instead of gore.
        if (VisceralConfig.look(VisceralConfig.CLIENT.streamerSafe)) return GoreMaterial.DUST;
        return base;
    }
}
