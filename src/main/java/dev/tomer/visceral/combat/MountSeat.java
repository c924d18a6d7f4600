/*
 * Keeps a rider seated on a mount whose body is tilted or lowered. follow converts the passenger's
 * offset into the mount's body frame and applies roll, pitch and a vertical and forward shift. It
 * then converts the displacement back to world axes and moves the passenger. The tilt comes from
 * the drawn hook on the client and from serverDrop on the server, while boxRaise lifts the seat
 * when the hit box is shorter than the standing body. Living, crippled or downed mounts and mounts
 * without this passenger are skipped.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.size.BodySize;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Where a RIDDEN body rests: moves a passenger along with a mount whose body is
 * tilted or lowered by its gait.
 *
 * <p>On the client the tilt comes from the drawn rig ({@link #drawn}); on the
 * server only the gait's drop is applied.</p>
 */
public final class MountSeat {

    /**
     * Supplies the drawn rig's tilt {@code {pitch, roll, ty, tz}} for a mount, or
     * {@code null}. Set from the client.
     */
    public static volatile @Nullable Function<LivingEntity, double[]> drawn;

    /** Where a quadruped's hip sits, as a share of its height from the ground. */
    static final double HIP_SHARE = 0.47;

    /** The clearance left under the hip when the body is fully down. */
    static final double GROUND = 0.03;

    /** How much of the gap between standing height and box height the seat is raised by. */
    static final double SEAT_SHARE = 0.75;

    private MountSeat() {
    }

    /**
     * Rolls a point in the x/y plane, then pitches it in the y/z plane and
     * translates it by {@code ty}, {@code tz}.
     *
     * @return the displacement {@code [dx,dy,dz]} to add to the point
     */
    public static double[] shift(double pitch, double roll, double ty, double tz,
                                 double x, double y, double z) {
        // Roll turns the point about the z axis, then pitch turns it about the x axis. The result
        // is new minus old, so zero angles and zero shifts give {0,0,0}.
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double rx = x * cr - y * sr;
        double ry = x * sr + y * cr;
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double py = ry * cp - z * sp;
        double pz = ry * sp + z * cp;
        return new double[] {
                rx - x,
                py + ty - y,
                pz + tz - z
        };
    }

    /**
     * How far the server lowers a body for its gait: half the hip height for a
     * dragging gait, all of it for belly and crawl, none otherwise.
     */
    public static double serverDrop(Gait gait, int legsShort, double height) {
        // Example: height 1.5 gives a hip of 0.705. A dragging gait drops (0.705 − 0.03) · 0.5 =
        // 0.3375, and belly or crawl drops the full 0.675.
        double hip = height * HIP_SHARE;
        return switch (gait) {
            case DRAG_FRONT, DRAG_HIND -> -(hip - GROUND) * 0.5;
            case BELLY, CRAWL -> -(hip - GROUND);
            default -> 0;
        };
    }

    /**
     * Moves {@code passenger} by the tilt of its living mount. A dead, crippled
     * or downed mount, or one the passenger is not riding, is left alone.
     */
    public static void follow(Entity vehicle, Entity passenger) {
        if (!(vehicle instanceof LivingEntity mount) || !mount.isAlive()
                || !mount.hasPassenger(passenger)) {
            return;
        }
        if (Crippled.isCrippled(mount) || Knockdowns.isDowned(mount)) return;

        // The mount's standing height, scaled.
        float height = Dims.height(mount.getType().getDimensions())
                * mount.getScale() * (float) BodySize.scale(mount);

        double[] tip;
        if (mount.level().isClientSide()) {
            // the drawn rig already carries the tilt; read it rather than re-derive
            var d = drawn;
            // Reading the volatile field once means a concurrent reset between the null check and
            // apply cannot cause a null call.
            tip = d == null ? null : d.apply(mount);
        } else {
            // The server only knows the gait, so it applies the drop alone.
            Gait gait = BodyPlans.gait(mount);
            // A normal gait, or a body plan without gaits, leaves the rider where it is. Otherwise
            // only the ty slot of the tilt array carries the drop.
            if (gait == Gait.NORMAL || !BodyPlans.forEntity(mount).hasGait()) return;
            tip = new double[] { 0, 0,
                    serverDrop(gait, Integer.bitCount(Combat.gaitMask(mount) & 0xF), height), 0 };
        }
        // A tilt whose four components sum, in absolute value, to 1e-4 or less is treated as none,
        // and no move is made.
        if (tip == null || Math.abs(tip[0]) + Math.abs(tip[1])
                + Math.abs(tip[2]) + Math.abs(tip[3]) <= 1e-4) return;

        float yaw = mount.yBodyRot;
        // The horizontal offset is turned into the mount's frame. The vertical offset is taken
        // from the mount's feet plus the box raise, so rotation pivots about the mount's position.
        double[] local = toLocal(passenger.getX() - mount.getX(),
                passenger.getZ() - mount.getZ(), yaw);
        double y = passenger.getY() - mount.getY() + boxRaise(height, mount.getBbHeight());
        double[] d = shift(tip[0], tip[1], tip[2], tip[3], local[0], y, local[1]);
        double[] world = toWorld(d[0], d[2], yaw);
        double dy = d[1] + boxRaise(height, mount.getBbHeight());
        // A NaN or infinite value from the drawn tilt would otherwise be written into the
        // passenger's position.
        if (!Double.isFinite(world[0] + world[1] + dy)) {
            return;
        }
        passenger.setPos(passenger.getX() + world[0],
                passenger.getY() + dy,
                passenger.getZ() + world[1]);
    }

    /** How far the seat is raised when the box is shorter than the standing body. */
    public static double boxRaise(double standingHeight, double boxHeight) {
        // Example: standing 1.6 with a box of 0.8 gives 0.75 · 0.8 = 0.6. A box as tall as or
        // taller than the body gives 0.
        return Math.max(0, SEAT_SHARE * (standingHeight - boxHeight));
    }

    /** Body-local offset to world offset, given the body's yaw in degrees. */
    public static double[] toWorld(double lx, double lz, float bodyYaw) {
        // toWorld and toLocal use transposed rotations by 180 − yaw, so each undoes the other. At
        // yaw 180 both are the identity, and at yaw 90 toWorld maps (lx, lz) to (lz, −lx).
        double a = Math.toRadians(180.0 - bodyYaw);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        return new double[] {
                lx * cos + lz * sin,
                -lx * sin + lz * cos
        };
    }

    /** World offset to body-local offset, given the body's yaw in degrees. */
    public static double[] toLocal(double wx, double wz, float bodyYaw) {
        double a = Math.toRadians(180.0 - bodyYaw);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        return new double[] {
                wx * cos - wz * sin,
                wx * sin + wz * cos
        };
    }
}
