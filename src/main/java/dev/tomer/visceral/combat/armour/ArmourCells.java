/*
 * Models per-cell damage for each armour piece and for barding, and decides how a hit on it
 * resolves. A struck point is normalised to -1..1 inside its body region's box (onBody), mapped to
 * a cell (cellAt, cellFor, cellOf) and to a box face with in-face u/v coordinates (faceOf, uvOf).
 * The hit is then resolved against the piece's Tier into an Outcome holding the flesh share, the
 * felt force, the wound kind, the wear and the hole radius. State holds one piece's integrity
 * array, indexed by Cell.index() within its slot, plus capped oldest-first lists of holes, dents
 * and stains. Nothing here writes an Outcome into a State; its loss and hole are returned as
 * values. damageFor and reconcile keep the item damage value and the map in step in both
 * directions, and save/load round-trip a State through NBT.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Per-armour-piece damage map and the geometry that ties a struck body point to
 * the right cell and a hit to the right decision.
 *
 * <p>This class is the pure model: load/save, integrity math, where a
 * normalised body point lands, and how a hit resolves.</p>
 */
public final class ArmourCells {
    private ArmourCells() {}

    /** NBT key a piece's state is stored under. */
    public static final String TAG = "VisceralArmor";
    /**
     * load discards any tag whose "v" differs from this and returns a fresh, full-integrity state
     * instead.
     */
    private static final int VERSION = 1;

    /** Caps on the holes, marks and stains one piece keeps. */
    public static final int MAX_HOLES = 32;
    public static final int MAX_MARKS = 24;
    public static final int MAX_STAINS = 16;

    /** Hole sizes for breaches by kind. */
    public static final float BULLET_HOLE = 0.05F;
    public static final float STAB_HOLE = 0.07F;
    public static final float ARROW_HOLE = 0.04F;

    /** Share of its resistance a fully worn piece still keeps. */
    public static final double WORN_RESIST = 0.2;
    public static final float PASSED_THROUGH = 0.07F;

    // ---- the cells ---------------------------------------------------------

    /** A coarse armour zone. 0-100 each. The order is the storage order. */
    public enum Cell {
        /**
         * The slot groups the cells into pieces. index() counts a cell's position among same-slot
         * cells in declaration order, and save stores cells by ordinal, so reordering or inserting
         * constants shifts both array positions and the meaning of saved data.
         */
        HEAD(EquipmentSlot.HEAD),
        CHEST(EquipmentSlot.CHEST), UPPER_BACK(EquipmentSlot.CHEST),
        LEFT_SHOULDER(EquipmentSlot.CHEST), RIGHT_SHOULDER(EquipmentSlot.CHEST),
        LEFT_UPPER_ARM(EquipmentSlot.CHEST), RIGHT_UPPER_ARM(EquipmentSlot.CHEST),
        HIPS(EquipmentSlot.LEGS),
        LEFT_THIGH(EquipmentSlot.LEGS), RIGHT_THIGH(EquipmentSlot.LEGS),
        LEFT_KNEE(EquipmentSlot.LEGS), RIGHT_KNEE(EquipmentSlot.LEGS),
        LEFT_SHIN(EquipmentSlot.FEET), RIGHT_SHIN(EquipmentSlot.FEET),
        LEFT_FOOT(EquipmentSlot.FEET), RIGHT_FOOT(EquipmentSlot.FEET),

        // Barding - cells with no equipment slot
        BARDING_HEAD(null), BARDING_MUZZLE(null), BARDING_BODY(null),
        BARDING_NECK(null),
        BARDING_LEFT_FRONT(null), BARDING_RIGHT_FRONT(null),
        BARDING_LEFT_HIND(null), BARDING_RIGHT_HIND(null);

        /**
         * Null for every barding cell; since null == null holds in index() and cellsOf, the
         * barding cells form one group of their own.
         */
        public final @Nullable EquipmentSlot slot;

        Cell(EquipmentSlot slot) {
            this.slot = slot;
        }

        /** This cell's index in its piece's array, the storage order. */
        public int index() {
            // Walks the cells in declaration order, counting only those that share this slot
            // before reaching this one. Example: for LEFT_THIGH, HIPS is the only earlier LEGS
            // cell, giving 1.
            int i = 0;
            for (Cell c : values()) {
                if (c == this) return i;
                if (c.slot == this.slot) i++;
            }
            return i;
        }

        /** The bare-body region this cell sits over. */
        public BodyRegion region() {
            // The switch has no default, so adding a Cell constant without a case here fails to
            // compile.
            return switch (this) {
                case HEAD, BARDING_HEAD, BARDING_MUZZLE -> BodyRegion.HEAD;
                case CHEST, UPPER_BACK, HIPS, BARDING_BODY, BARDING_NECK -> BodyRegion.TORSO;
                case LEFT_SHOULDER, LEFT_UPPER_ARM, BARDING_LEFT_FRONT -> BodyRegion.LEFT_ARM;
                case RIGHT_SHOULDER, RIGHT_UPPER_ARM, BARDING_RIGHT_FRONT -> BodyRegion.RIGHT_ARM;
                case LEFT_THIGH, LEFT_KNEE, LEFT_SHIN, LEFT_FOOT, BARDING_LEFT_HIND -> BodyRegion.LEFT_LEG;
                case RIGHT_THIGH, RIGHT_KNEE, RIGHT_SHIN, RIGHT_FOOT,
                     BARDING_RIGHT_HIND -> BodyRegion.RIGHT_LEG;
            };
        }

        /** Reads right, for display: "left upper arm". */
        public String label() {
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            return name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    /** The cells belonging to one piece. A piece's array follows this order. */
    public static List<Cell> cellsOf(@Nullable EquipmentSlot slot) {
        // Filters in declaration order, so the list's order matches index() and its size sets the
        // length of a State's integrity array; null yields the eight barding cells.
        List<Cell> out = new ArrayList<>();
        for (Cell c : Cell.values()) if (c.slot == slot) out.add(c);
        return out;
    }

    // ---- a body point to a cell -------------------------------------------

    /** Torso top ny below which a cell is "shoulder" rather than upper arm. */
    private static final double SHOULDER_Y = -0.30;

    /** Normalised ny where the sleeve and the leggings end and the boots begin. */
    static final double SLEEVE_END = 0.0;
    static final double LEGGINGS_END = 0.5;
    static final double BOOTS_TOP = 0.0;

    /** A region's model box in blocks: min x, y, z, then max x, y, z. */
    public static double[] bodyBox(BodyRegion region) {
        // Sizes are in model pixels of 1/16 block. Head y runs -8..0 pixels and torso y runs
        // 0..12; the arm boxes are offset sideways; both legs fall to the default box.
        double p = 0.0625; // one model pixel
        return switch (region) {
            case HEAD -> new double[]{-4 * p, -8 * p, -4 * p, 4 * p, 0, 4 * p};
            case TORSO -> new double[]{-4 * p, 0, -2 * p, 4 * p, 12 * p, 2 * p};
            case RIGHT_ARM -> new double[]{-3 * p, -2 * p, -2 * p, p, 10 * p, 2 * p};
            case LEFT_ARM -> new double[]{-p, -2 * p, -2 * p, 3 * p, 10 * p, 2 * p};
            default -> new double[]{-2 * p, 0, -2 * p, 2 * p, 12 * p, 2 * p};
        };
    }

    /** A point in a region's box, normalised to -1..1 on each axis. */
    public static double[] onBody(BodyRegion region, double x, double y, double z) {
        double[] b = bodyBox(region);
        // Each axis is normalised on its own, so a point outside the box reads as the nearest face
        // value on that axis.
        return new double[]{unit(x, b[0], b[3]), unit(y, b[1], b[4]), unit(z, b[2], b[5])};
    }

    private static double unit(double v, double min, double max) {
        // Offsets from the box centre, divides by the half-extent and clamps. Example: on the
        // head, y spans -0.5..0, with centre -0.25 and half-extent 0.25, so y = -0.375 gives -0.5,
        // and y = 0.1 gives 1.4, clamped to 1.
        return Math.max(-1.0, Math.min(1.0, (v - (min + max) / 2.0) / ((max - min) / 2.0)));
    }

    /**
     * The cell at a normalised point on a bare-body region, or null where that
     * body has no plate - the face.
     *
     * @param nx x from the box's centre
     * @param ny y from the box's centre, down the limb
     * @param nz z from the box's centre, forward (negative) to back (positive)
     */
    public static Cell cellAt(BodyRegion region, double nx, double ny, double nz) {
        return switch (region) {
            case HEAD -> // an open face: no cell there
                    nz < -0.5 && ny > -0.30 && Math.abs(nx) < 0.75 ? null : Cell.HEAD;
            case TORSO -> nz <= 0 ? Cell.CHEST : Cell.UPPER_BACK;
            // Arm points above ny -0.30 (toward the top of the box) count as shoulder; the rest of
            // the arm counts as upper arm.
            case RIGHT_ARM -> ny < SHOULDER_Y ? Cell.RIGHT_SHOULDER : Cell.RIGHT_UPPER_ARM;
            case LEFT_ARM -> ny < SHOULDER_Y ? Cell.LEFT_SHOULDER : Cell.LEFT_UPPER_ARM;
            // Four bands down the leg. Example: ny = 0.5 fails < -0.10 and < 0.30, passes < 0.70,
            // and gives LEFT_SHIN.
            case LEFT_LEG -> ny < -0.10 ? Cell.LEFT_THIGH : ny < 0.30 ? Cell.LEFT_KNEE
                    : ny < 0.70 ? Cell.LEFT_SHIN : Cell.LEFT_FOOT;
            case RIGHT_LEG -> ny < -0.10 ? Cell.RIGHT_THIGH : ny < 0.30 ? Cell.RIGHT_KNEE
                    : ny < 0.70 ? Cell.RIGHT_SHIN : Cell.RIGHT_FOOT;
        };
    }

    /** The region's reading, narrowed to what one piece plates. */
    public static @Nullable Cell cellFor(BodyRegion region, double nx, double ny, double nz,
                                         EquipmentSlot slot) {
        // on the torso, leggings plate only the hips
        if (region == BodyRegion.TORSO && slot == EquipmentSlot.LEGS)
            return ny > 0.20 ? Cell.HIPS : null;
        // cellAt never yields HIPS, which is why the torso/leggings case is settled first. Any
        // other cell passes only when its slot matches. Example: LEFT_LEG at ny 0.5 reads
        // LEFT_SHIN, a FEET cell, so LEGS gets null and FEET gets LEFT_SHIN.
        Cell c = cellAt(region, nx, ny, nz);
        return c != null && c.slot == slot ? c : null;
    }

    /** The cell a given piece has at a point, or null where it has none. */
    @Nullable
    public static Cell cellOf(EquipmentSlot slot, BodyRegion region, double nx, double ny, double nz) {
        // Derived per slot rather than through cellAt, so its bands differ. LEGS maps every torso
        // point to HIPS and every leg point from ny -0.10 down to the knee. HEAD includes the open
        // face. FEET splits only at 0.70.
        return switch (slot) {
            case CHEST -> switch (region) {
                case TORSO -> nz <= 0 ? Cell.CHEST : Cell.UPPER_BACK;
                case RIGHT_ARM -> ny < SHOULDER_Y ? Cell.RIGHT_SHOULDER : Cell.RIGHT_UPPER_ARM;
                case LEFT_ARM -> ny < SHOULDER_Y ? Cell.LEFT_SHOULDER : Cell.LEFT_UPPER_ARM;
                default -> null;
            };
            case LEGS -> switch (region) {
                case TORSO -> Cell.HIPS;
                case LEFT_LEG -> ny < -0.10 ? Cell.LEFT_THIGH : Cell.LEFT_KNEE;
                case RIGHT_LEG -> ny < -0.10 ? Cell.RIGHT_THIGH : Cell.RIGHT_KNEE;
                default -> null;
            };
            case HEAD -> region == BodyRegion.HEAD ? Cell.HEAD : null;
            case FEET -> switch (region) {
                case LEFT_LEG -> ny < 0.70 ? Cell.LEFT_SHIN : Cell.LEFT_FOOT;
                case RIGHT_LEG -> ny < 0.70 ? Cell.RIGHT_SHIN : Cell.RIGHT_FOOT;
                default -> null;
            };
            default -> null;
        };
    }

    /** The pieces that cover a point; more than one where they overlap. */
    public static List<EquipmentSlot> coverAt(BodyRegion region, double nx, double ny, double nz) {
        // Bands where pieces overlap. The torso gains LEGS where cellFor finds hips (ny > 0.20).
        // Arm points with ny >= 0 have no cover. A leg point with ny between 0 and 0.5 is covered
        // by both LEGS and FEET. Example: leg ny 0.2 gives [LEGS, FEET], and arm ny 0.3 gives [].
        return switch (region) {
            case HEAD -> cellAt(region, nx, ny, nz) == null ? List.of() : List.of(EquipmentSlot.HEAD);
            case TORSO -> cellFor(region, nx, ny, nz, EquipmentSlot.LEGS) != null
                    ? List.of(EquipmentSlot.CHEST, EquipmentSlot.LEGS) : List.of(EquipmentSlot.CHEST);
            case RIGHT_ARM, LEFT_ARM -> ny < SLEEVE_END ? List.of(EquipmentSlot.CHEST) : List.of();
            case LEFT_LEG, RIGHT_LEG -> ny < BOOTS_TOP ? List.of(EquipmentSlot.LEGS)
                    : ny < LEGGINGS_END ? List.of(EquipmentSlot.LEGS, EquipmentSlot.FEET)
                    : List.of(EquipmentSlot.FEET);
        };
    }

    // ---- faces -------------------------------------------------------------

    /** The box face a normalised point lies nearest: 0/1 x, 2/3 y, 4/5 z (negative, positive). */
    public static int faceOf(double nx, double ny, double nz) {
        double ax = Math.abs(nx);
        double ay = Math.abs(ny);
        double az = Math.abs(nz);
        // Ties favour x, then y. Example: (0.2, -0.9, 0.5) has y as its largest axis with ny < 0,
        // giving face 2.
        if (ax >= ay && ax >= az) return nx < 0 ? 0 : 1;
        if (ay >= az) return ny < 0 ? 2 : 3;
        return nz < 0 ? 4 : 5;
    }

    /** The two in-face coordinates of a point on a face. */
    public static float[] uvOf(int face, double nx, double ny, double nz) {
        // Drops the axis the face points along. Example: face 2 or 3 (y faces) gives (nx, nz).
        return switch (face / 2) {
            case 0 -> new float[]{(float) ny, (float) nz};
            case 1 -> new float[]{(float) nx, (float) nz};
            default -> new float[]{(float) nx, (float) ny};
        };
    }

    /** The half-extents matching {@link #uvOf}'s coordinates. */
    public static double[] halfUv(int face, double hx, double hy, double hz) {
        // Multiplying a uv difference by these turns it into blocks, which is how Hole, Mark and
        // Stain measure real distance.
        return switch (face / 2) {
            case 0 -> new double[]{hy, hz};
            case 1 -> new double[]{hx, hz};
            default -> new double[]{hx, hy};
        };
    }

    // ---- holes, marks and stains -------------------------------------------

    /** A breach in one face of a cell, with a ragged outline. */
    public record Hole(Cell cell, int face, float u, float v, float r) {
        public boolean contains(int face, float u, float v, double halfU, double halfV) {
            if (face != this.face) return false;
            // Scaling by the half-extents puts distances in blocks, so a hole stays round on a
            // face whose two sides differ in length.
            double du = (u - this.u) * halfU;
            double dv = (v - this.v) * halfV;
            double d2 = du * du + dv * dv;
            // The centre always counts as inside, whatever the outline factor.
            if (d2 < 1e-12) return true;
            double reach = r * edge(Math.atan2(dv, du));
            return d2 <= reach * reach;
        }

        /** Radius factor (0.7-1.3) at an angle, smoothly interpolated between nine seeded points. */
        double edge(double angle) {
            // The seed is built only from the hole's own fields, so a hole rebuilt from its saved
            // fields gets the same ragged outline.
            int seed = Math.round(u * 997f) * 31 + Math.round(v * 991f) * 17 + face * 7 + Math.round(r * 1000f);
            // Maps the atan2 range -π..π onto 0..9. At π, a is 9 and a % 9 is 0, the same point as
            // -π, so the outline closes.
            double t = (angle + Math.PI) / (2 * Math.PI) * 9.0;
            int a = (int) Math.floor(t);
            double f = t - a;
            double h0 = unit(seed, a % 9);
            double h1 = unit(seed, (a + 1) % 9);
            // Smoothstep f²(3-2f) eases between the two hashed values, each 0-1, so the factor
            // stays within 0.7..1.3.
            return 0.7 + 0.6 * (h0 + (h1 - h0) * (f * f * (3.0 - 2.0 * f)));
        }

        /** Integer hash mapped to 0-1. */
        private static double unit(int seed, int k) {
            // Mixes seed and k with multiply and xor-shift steps; only the low 16 bits are used,
            // divided by 65535 to give 0..1 inclusive.
            int x = seed * -1640531535 + k * -2048144777;
            x ^= x >>> 15;
            x *= 739982445;
            x ^= x >>> 12;
            return (x & 0xffff) / 65535.0;
        }
    }

    /** A dent, deepest at its centre. */
    public record Mark(Cell cell, int face, float u, float v, float r, float depth) {
        public float at(int face, float u, float v, double halfU, double halfV) {
            if (face != this.face) return 0f;
            double du = (u - this.u) * halfU;
            double dv = (v - this.v) * halfV;
            // Distance as a fraction of the radius; the 0.0001 floor keeps the division defined
            // for a zero radius. The falloff is parabolic: at half the radius a dent is 0.75 of
            // its depth.
            double d = Math.sqrt(du * du + dv * dv) / Math.max(0.0001, r);
            return d >= 1.0 ? 0f : (float) (depth * (1.0 - d * d));
        }
    }

    /** A stain; with {@code downIsV} it reaches further below its centre. */
    public record Stain(Cell cell, int face, float u, float v, float r, float amount) {
        public float at(int face, float u, float v, double halfU, double halfV, boolean downIsV) {
            if (face != this.face) return 0f;
            double du = (u - this.u) * halfU;
            double dv = (v - this.v) * halfV;
            // Below the centre (dv > 0) distance counts a third, so the stain reaches three times
            // as far downward as upward. Example: dv 0.3 counts as 0.1.
            if (downIsV && dv > 0) dv /= 3.0;
            double d = Math.sqrt(du * du + dv * dv) / Math.max(0.0001, r);
            // Linear falloff, unlike Mark's parabola: at half the radius a stain is half its
            // amount.
            return d >= 1.0 ? 0f : (float) (amount * (1.0 - d));
        }
    }

    /** A dent sized and deepened by the blow's power. */
    public static Mark markOf(Cell cell, int face, float u, float v, double damage, double deltaV) {
        // Example: damage 6 at deltaV 12 gives forceFactor 2 and power 12, so the radius is 0.06 +
        // 0.096 = 0.156 and the depth is 12/8 = 1.5, clamped to 1.0.
        double power = damage * forceFactor(deltaV);
        return new Mark(cell, face, u, v, (float) Math.max(0.06, Math.min(0.25, 0.06 + 0.008 * power)),
                (float) Math.max(0.35, Math.min(1.0, power / 8.0)));
    }

    // ---- shared materials --------------------------------------------------

    /** What a piece is made of. */
    public enum Tier {
        /**
         * Each tier gives its wear per point of blow, its intact resistance and the force still
         * felt when a blow is stopped; NETHERITE has zero wear and is the only unbreakable tier.
         */
        LEATHER(9.0, 2.0, 0.7),
        IRON(4.0, 10.0, 0.4),
        DIAMOND(1.5, 18.0, 0.0),
        NETHERITE(0.0, 32.0, 0.0);

        public final double wear;         // wear per point of blow
        public final double resist;       // force the plate holds when intact
        public final double stoppedForce; // force that still reaches the body when stopped

        Tier(double wear, double resist, double stoppedForce) {
            this.wear = wear;
            this.resist = resist;
            this.stoppedForce = stoppedForce;
        }

        /**
         * resistance, resolve, resolveWearing and resolveBlast test this to skip wear, weakening
         * or holes.
         */
        public boolean unbreakable() {
            return this == NETHERITE;
        }
    }

    /** The material tier of a piece, by its protection. */
    public static Tier tierFor(double chest, double toughness, boolean fireproof) {
        // Toughness decides first, then chest protection. Example: chest 8 with toughness 3 and
        // not fireproof gives DIAMOND; chest 6 with toughness 0 gives IRON.
        if (toughness >= 3)
            return fireproof || chest >= 10 ? Tier.NETHERITE : Tier.DIAMOND;
        if (toughness >= 2 || chest >= 8) return Tier.DIAMOND;
        return chest >= 5 ? Tier.IRON : Tier.LEATHER;
    }

    /** What a slot's plate covers, as its share of the chest piece. */
    public static double chestShare(EquipmentSlot slot) {
        // Any slot other than CHEST and LEGS, including hand slots, gets 0.375.
        return switch (slot) {
            case CHEST -> 1.0;
            case LEGS -> 0.75;
            default -> 0.375; // head, feet: light plate
        };
    }

    // ---- attack kinds ------------------------------------------------------

    /** The kind of attack coming in. */
    public enum Kind {
        /**
         * The multiplier feeds power(): a bullet carries 1.6 times its damage against plate, a
         * blunt blow 0.45.
         */
        BULLET(1.6), ARROW(1.0), PIERCE(1.0), CUT(0.7), BLUNT(0.45);

        /** How well this kind drives its force through plate. */
        public final double pierce;

        Kind(double pierce) {
            this.pierce = pierce;
        }

        public boolean piercing() {
            return this == BULLET || this == ARROW || this == PIERCE;
        }
    }

    // ---- how hard, how deep ------------------------------------------------

    /** How hard a blow lands, from its impact speed, clamped to 0.5-2.5. */
    public static double forceFactor(double deltaV) {
        // Example: deltaV 12 gives 2.0; deltaV 1 gives 0.17, floored to 0.5; deltaV 30 gives 5,
        // capped at 2.5.
        return Math.max(0.5, Math.min(2.5, deltaV / 6.0));
    }

    /** How much of a wound gets through. */
    public enum Gore {
        /** Nothing - the plate took it. */
        NONE,
        /** A bruise under the plate. */
        BRUISE,
        /** A full wound. */
        FULL
    }

    /** One resolved contact: the share reaching the flesh, the force felt, the
     *  wound, the integrity lost, the hole size and whether it glanced off. */
    public record Outcome(double flesh, double force, Gore gore,
                          int loss, float hole, boolean deflect) {
        // The common case, allocated once: flesh takes it, nothing is lost.
        public static final Outcome FLESH = new Outcome(1, 1, Gore.FULL, 0, 0, false);
    }

    // ---- the decision ------------------------------------------------------

    /** The force a blow carries against plate: damage scaled by kind and piercing. */
    public static double power(double damage, Kind kind, double pierce) {
        // Negative damage or pierce counts as zero, so force is never negative. Example: damage 10
        // from a BULLET at pierce 1 gives 16.
        return Math.max(0, damage) * kind.pierce * Math.max(0, pierce);
    }

    /** The force a plate holds at an integrity; unbreakable plate never weakens. */
    public static double resistance(Tier tier, double integrity) {
        // Worn plate keeps a fifth of its resistance. Example: IRON at integrity 0.5 holds 10 ×
        // (0.2 + 0.4) = 6; NETHERITE always holds 32.
        double i = tier.unbreakable() ? 1.0 : Math.max(0.0, Math.min(1.0, integrity));
        return tier.resist * (0.2 + 0.8 * i);
    }

    public static Outcome resolve(Tier tier, double integrity, double damage, double deltaV, Kind kind) {
        // Shorthand for full piercing (pierce 1.0).
        return resolve(tier, integrity, damage, deltaV, kind, 1.0);
    }

    /** Resolves a hit, with the wear scaled by the blow's damage and speed. */
    public static Outcome resolve(Tier tier, double integrity, double damage, double deltaV, Kind kind,
                                  double pierce) {
        // Example: IRON wear 4, damage 5, deltaV 6 (forceFactor 1) books 20 points; a breakable
        // tier always books at least 1.
        int loss = tier.unbreakable() ? 0
                : (int) Math.max(1L, Math.round(tier.wear * damage * forceFactor(deltaV)));
        return resolveWearing(tier, integrity, damage, kind, pierce, loss);
    }

    /**
     * Resolves a hit against a plate at the given integrity, booking
     * {@code loss} points of wear: the blow either punches through, breaks a
     * worn-out plate, or is stopped.
     */
    public static Outcome resolveWearing(Tier tier, double integrity, double damage, Kind kind,
                                         double pierce, int loss) {
        // The three branches are tried in order: punch through, then give way from wear, then
        // stopped. A blow strong enough to punch through never reaches the wear test.
        double integ = Math.max(0, Math.min(1, integrity));
        double force = power(damage, kind, pierce);
        double resist = resistance(tier, integ);
        // unbreakable tiers book no wear; otherwise one blow books 1-100 points
        loss = tier.unbreakable() ? 0 : Math.max(1, Math.min(100, loss));
        boolean blunt = kind == Kind.BLUNT;
        // Punch-through. force > 0 keeps the ratio below defined. Example: intact IRON (resist 10)
        // against a BULLET of damage 10 (force 16) passes 1 - 10/16 = 0.375 to the flesh, felt as
        // max(0.375, 0.4) = 0.4, with hole bite(16, BULLET, 1) = 0.083.
        if (force > resist && force > 0) {
            // At least 5% reaches the flesh once the plate is beaten.
            double flesh = Math.max(0.05, 1.0 - resist / force);
            // blunt blows and unbreakable plate leave no hole
            float hole = tier.unbreakable() || blunt ? 0f
                    : Math.max(bite(force, kind, integ), STAB_HOLE);
            return new Outcome(flesh, Math.max(flesh, tier.stoppedForce),
                    blunt ? Gore.BRUISE : Gore.FULL, loss, hole, false);
        }
        // the wear exceeds what integrity is left: the plate gives way
        int left = (int) Math.round(integ * 100d);
        if (!tier.unbreakable() && loss >= left) {
            // The share of wear beyond what is left passes through. Example: IRON at 0.2 against a
            // CUT of damage 5 (force 3.5 against resist 3.6) with loss 40 gives 1 - 20/40 = 0.5 to
            // the flesh and a hole of max(0.159, 0.07). A plate already at 0 passes nothing but
            // still records a hole.
            double flesh = left <= 0 ? 0 : 1.0 - (double) left / loss;
            float hole = bite(force, kind, integ);
            // Under 5% through is treated as stopped, though the hole from bite is kept. Unlike
            // the punch-through branch, blunt blows also leave a hole here.
            if (flesh < 0.05)
                return new Outcome(0, tier.stoppedForce, Gore.NONE, loss, hole, false);
            return new Outcome(flesh, Math.max(flesh, tier.stoppedForce),
                    blunt ? Gore.BRUISE : Gore.FULL, loss, Math.max(hole, STAB_HOLE), false);
        }
        // diamond and netherite turn an arrow aside, for a third of the wear
        boolean glance = kind == Kind.ARROW
                && (tier == Tier.DIAMOND || tier == Tier.NETHERITE);
        // Example: DIAMOND stopping an arrow with loss 8 books 8/3 = 2, at least 1.
        int worn = glance && !tier.unbreakable() ? Math.max(1, loss / 3) : loss;
        // Stopped: no flesh share and no hole, only the tier's residual force.
        return new Outcome(0, tier.stoppedForce, Gore.NONE, worn, 0f, glance);
    }

    /** A blast against a plate: it wears and may tear the plate, but no flesh
     *  damage passes through here. */
    public static Outcome resolveBlast(Tier tier, double integrity, double damage, double deltaV) {
        // Netherite takes nothing from a blast.
        if (tier == Tier.NETHERITE) return new Outcome(0, 0, Gore.NONE, 0, 0f, false);
        double integ = Math.max(0, Math.min(1, integrity));
        double power = damage * forceFactor(deltaV);
        int loss = (int) Math.max(1L, Math.round(tier.wear * power));
        // A plate already at zero books no more wear; the hole uses integrity 0, the widest tear
        // for that power.
        if (integ <= 0) return new Outcome(0, 0.3, Gore.NONE, 0, bite(power, Kind.BLUNT, 0), false);
        // Only LEATHER reaches the default, since NETHERITE returned above. The DIAMOND rule reads
        // (integ < 0.3 and power >= 3) or power >= 45. Example: IRON at power 20 tears through and
        // books round(4 × 20) = 80.
        boolean through = switch (tier) {
            case IRON -> power >= 16 || integ < 0.25;
            case DIAMOND -> integ < 0.3 && power >= 3 || power >= 45;
            default -> power >= 10 || integ < 0.3;
        };
        return new Outcome(0, 0, Gore.NONE, loss, through ? bite(power, Kind.BLUNT, integ) : 0f, false);
    }

    /** The hole a breach bites, by power and kind; worn plate tears wider. */
    public static float bite(double power, Kind kind, double integrity) {
        // CUT shares BLUNT's widest formula.
        double depth = kind == Kind.BULLET ? 0.035 + 0.003 * power
                : kind == Kind.ARROW ? 0.030 + 0.002 * power
                : kind == Kind.PIERCE ? 0.040 + 0.005 * power : 0.050 + 0.011 * power;
        // Zero integrity doubles the size, full integrity leaves it as is; the result is clamped
        // to 0.03..0.30. Example: a BULLET at power 16 on intact plate gives 0.083.
        return (float) Math.max(0.03, Math.min(0.30,
                depth * (2.0 - Math.max(0, Math.min(1.0, integrity)))));
    }

    // ---- armour content ----------------------------------------------------

    /** One piece's damage map with its holes, marks and stains. */
    public static final class State {
        /** The slot this map plates (null = barding). */
        public final @Nullable EquipmentSlot slot;
        /**
         * Values stay 0-100, so they fit a signed byte; positions follow cellsOf(slot).
         */
        public final byte[] integrity; // one per cell, 0-100 each
        /**
         * Lists are oldest first: new entries append and eviction removes index 0.
         */
        public final List<Hole> holes = new ArrayList<>();
        public final List<Mark> marks = new ArrayList<>();
        public final List<Stain> stains = new ArrayList<>();

        /**
         * Barding state: eight cells, with slot null.
         */
        public static State barding() { return new State(null); }

        public State(@Nullable EquipmentSlot slot) {
            this.slot = slot;
            // Every cell starts at full integrity, which is also what load falls back to.
            this.integrity = new byte[cellsOf(slot).size()];
            Arrays.fill(integrity, (byte) 100);
        }

        /**
         * The cell must belong to this piece's slot, since index() counts only within the cell's
         * own slot group; set clamps to 0-100.
         */
        public int get(Cell c) { return integrity[c.index()]; }
        public void set(Cell c, int v) { integrity[c.index()] = (byte) Math.max(0, Math.min(100, v)); }

        /** Average integrity, 0-1. */
        public double average() {
            // A piece with no cells reads as whole.
            if (integrity.length == 0) return 1.0;
            int sum = 0;
            for (byte b : integrity) sum += b;
            // Example: six cells at 100, 100, 80, 90, 100, 70 sum to 540, giving 540/600 = 0.9.
            return sum / (100.0 * integrity.length);
        }

        public boolean pristine() {
            // Any hole, dent or stain keeps a piece from being pristine even at full integrity.
            return holes.isEmpty() && marks.isEmpty() && stains.isEmpty() && average() >= 1;
        }

        /** Deposit a stain; one on the same patch spreads and darkens it instead.
         *  At the cap the oldest is dropped. */
        public void addStain(Stain s) {
            // Only the first stain within 0.10 on both u and v merges; it keeps its own centre,
            // grows its radius by 15% (at most 0.22) and adds 0.20 to its amount (at most 1).
            for (int i = 0; i < stains.size(); i++) {
                Stain o = stains.get(i);
                if (o.cell() == s.cell() && o.face() == s.face()
                        && Math.abs(o.u() - s.u()) < 0.10f && Math.abs(o.v() - s.v()) < 0.10f) {
                    stains.set(i, new Stain(o.cell(), o.face(), o.u(), o.v(),
                            Math.min(0.22f, o.r() * 1.15f), Math.min(1f, o.amount() + 0.20f)));
                    return;
                }
            }
            // Eviction happens only on a new entry; a merged stain keeps its place in the list.
            if (stains.size() >= MAX_STAINS) stains.remove(0);
            stains.add(s);
        }

        /** Deposit a mark; one close to an existing dent merges into it, averaging
         *  the spot and deepening it up to full depth. At the cap the oldest is
         *  dropped. */
        public void addMark(Mark m) {
            for (int i = 0; i < marks.size(); i++) {
                Mark o = marks.get(i);
                if (o.cell() == m.cell() && o.face() == m.face()
                        && Math.abs(o.u() - m.u()) < 0.12f && Math.abs(o.v() - m.v()) < 0.12f) {
                    // The merged dent moves to the midpoint of the two centres, takes the larger
                    // radius plus 10% (at most 0.25), and gains 0.6 of the new depth (at most 1).
                    marks.set(i, new Mark(o.cell(), o.face(), (o.u() + m.u()) / 2, (o.v() + m.v()) / 2,
                            Math.min(0.25f, Math.max(o.r(), m.r()) * 1.1f),
                            Math.min(1f, o.depth() + m.depth() * 0.6f)));
                    return;
                }
            }
            if (marks.size() >= MAX_MARKS) marks.remove(0);
            marks.add(m);
        }

        /** The hole a contact lands in, if its spot is already punched. */
        public @Nullable Hole holeAt(Cell cell, int face, float u, float v, double hu, double hv) {
            // Returns the first matching hole in list order, so the oldest overlapping hole wins.
            for (Hole h : holes)
                if (h.cell() == cell && h.contains(face, u, v, hu, hv)) return h;
            return null;
        }

        /** An existing hole swelling under another blow. */
        public void widen(Hole h) {
            // indexOf uses record value equality; a hole not in the list is left alone.
            int at = holes.indexOf(h);
            if (at >= 0) holes.set(at, new Hole(h.cell(), h.face(), h.u(), h.v(),
                    Math.min(0.30f, h.r() * 1.10f))); // holes grow but cap
        }

        /** Punch a new hole, evicting the oldest if the cap is full. */
        public void addHole(Hole h) {
            // Capped at MAX_HOLES, dropping the oldest hole.
            if (holes.size() >= MAX_HOLES) holes.remove(0);
            holes.add(h);
        }

        /** Wears the healthiest cell one point at a time until the piece's item
         *  damage reaches the target. */
        public void wearTo(int targetDamage, int maxDamage) {
            // The guard caps the loop at the piece's total points, so it ends even if the target
            // is never met; damageFor never exceeds maxDamage - 1, so a higher target runs until
            // every cell is zero.
            int guard = integrity.length * 100;
            while (damageFor(this, maxDamage) < targetDamage && guard-- > 0) {
                int best = -1;
                for (int i = 0; i < integrity.length; i++)
                    if (integrity[i] > 0 && (best < 0 || integrity[i] > integrity[best])) best = i;
                if (best < 0) return; // all at zero, nothing left to wear
                integrity[best]--;
            }
        }

        /** Spreads wear across all cells; the remainder goes to the healthiest. */
        public void wearEvenly(double touches) {
            if (integrity.length == 0 || touches <= 0) return;
            int whole = (int) Math.round(touches);
            // Any positive amount costs at least one point. Example: 0.3 rounds to 0, then becomes
            // 1.
            if (whole <= 0) whole = 1; // never free, never negative
            // Example: 14 touches over 6 cells takes 2 from every cell, and the 2 left over come
            // one each from the two healthiest cells.
            int base = whole / integrity.length;
            int rem = whole - base * integrity.length;
            for (int i = 0; i < integrity.length; i++)
                integrity[i] = (byte) Math.max(0, integrity[i] - base);
            for (int k = 0; k < rem; k++) {
                int best = -1;
                for (int i = 0; i < integrity.length; i++)
                    if (integrity[i] > 0 && (best < 0 || integrity[i] > integrity[best])) best = i;
                if (best < 0) return;
                integrity[best]--;
            }
        }

        /**
         * Restores points worst cell first, at most five at a time. Holes, marks
         * and stains on cells back at full are dropped, and all of them once the
         * whole piece is.
         */
        public void mend(int points) {
            // Example: 12 points on cells at 90 and 95 give 5 to the first (95), 5 more to the
            // first (100, as the tie goes to the lower index), and the last 2 to the second (97).
            while (points > 0) {
                int worst = -1;
                for (int i = 0; i < integrity.length; i++)
                    if (integrity[i] < 100 && (worst < 0 || integrity[i] < integrity[worst])) worst = i;
                if (worst < 0) break;
                int give = Math.min(points, 100 - integrity[worst]);
                // The cap of five spreads a large repair over the worst cells instead of filling
                // one cell completely.
                give = Math.min(give, 5);
                integrity[worst] += (byte) give;
                points -= give;
            }
            // cells.indexOf gives the same position as Cell.index() for this piece's cells.
            List<Cell> cells = cellsOf(slot);
            holes.removeIf(h -> integrity[cells.indexOf(h.cell())] >= 100);
            marks.removeIf(m -> integrity[cells.indexOf(m.cell())] >= 100);
            stains.removeIf(st -> integrity[cells.indexOf(st.cell())] >= 100);
            if (average() >= 1.0) {
                holes.clear();
                marks.clear();
                stains.clear();
            }
        }

        /** What isn't back yet, in raw points. */
        public int missing() {
            // Sum of each cell's shortfall from 100; the range is 0 to 100 times the cell count.
            int m = 0;
            for (byte b : integrity) m += 100 - b;
            return m;
        }

        // ---- serialization -------------------------------------------------

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("v", VERSION);
            // The clone keeps later changes to this map out of the tag.
            t.putByteArray("cells", integrity.clone());
            ListTag list = new ListTag();
            for (Hole h : holes) {
                CompoundTag ht = new CompoundTag();
                // Cells are stored by enum ordinal, and the v coordinate is stored under "w"; load
                // reads both the same way.
                ht.putByte("c", (byte) h.cell().ordinal());
                ht.putByte("f", (byte) h.face());
                ht.putFloat("u", h.u());
                ht.putFloat("w", h.v());
                ht.putFloat("r", h.r());
                list.add(ht);
            }
            t.put("holes", list);
            ListTag marks = new ListTag();
            for (Mark m : this.marks) {
                CompoundTag mt = new CompoundTag();
                mt.putByte("c", (byte) m.cell().ordinal());
                mt.putByte("f", (byte) m.face());
                mt.putFloat("u", m.u());
                mt.putFloat("w", m.v());
                mt.putFloat("r", m.r());
                mt.putFloat("d", m.depth());
                marks.add(mt);
            }
            t.put("marks", marks);
            ListTag stains = new ListTag();
            for (Stain s : this.stains) {
                CompoundTag st = new CompoundTag();
                st.putByte("c", (byte) s.cell().ordinal());
                st.putByte("f", (byte) s.face());
                st.putFloat("u", s.u());
                st.putFloat("w", s.v());
                st.putFloat("r", s.r());
                st.putFloat("a", s.amount());
                stains.add(st);
            }
            t.put("stains", stains);
            return t;
        }

        /**
         * The slot must be the one the state was saved with; entries on other slots' cells are
         * dropped.
         */
        public static State load(EquipmentSlot slot, CompoundTag t) {
            State s = new State(slot);
            // A missing tag or any other version yields a fresh full state.
            if (t == null || t.getInt("v") != VERSION) return s;
            byte[] cells = t.getByteArray("cells");
            // A cell array of the wrong length is ignored and the cells stay at full; values are
            // clamped to 0-100.
            if (cells.length == s.integrity.length)
                for (int i = 0; i < cells.length; i++)
                    s.integrity[i] = (byte) Math.max(0, Math.min(100, cells[i]));
            ListTag list = t.getList("holes", Tag.TAG_COMPOUND);
            // Lists are read in order and cut at their caps, keeping the oldest entries.
            for (int i = 0; i < list.size() && s.holes.size() < MAX_HOLES; i++) {
                CompoundTag ht = list.getCompound(i);
                int c = ht.getByte("c");
                // Out-of-range ordinals and cells of other slots are skipped; faces are clamped to
                // 0-5, radii to 0.01-0.30 and depth or amount to 0-1.
                if (c >= 0 && c < Cell.values().length && Cell.values()[c].slot == slot)
                    s.holes.add(new Hole(Cell.values()[c], Math.max(0, Math.min(5, ht.getByte("f"))),
                            ht.getFloat("u"), ht.getFloat("w"),
                            Math.max(0.01f, Math.min(0.30f, ht.getFloat("r")))));
            }
            ListTag marks = t.getList("marks", Tag.TAG_COMPOUND);
            for (int i = 0; i < marks.size() && s.marks.size() < MAX_MARKS; i++) {
                CompoundTag mt = marks.getCompound(i);
                int c = mt.getByte("c");
                if (c >= 0 && c < Cell.values().length && Cell.values()[c].slot == slot)
                    s.marks.add(new Mark(Cell.values()[c], Math.max(0, Math.min(5, mt.getByte("f"))),
                            mt.getFloat("u"), mt.getFloat("w"),
                            Math.max(0.01f, Math.min(0.30f, mt.getFloat("r"))),
                            Math.max(0f, Math.min(1f, mt.getFloat("d")))));
            }
            ListTag stains = t.getList("stains", Tag.TAG_COMPOUND);
            for (int i = 0; i < stains.size() && s.stains.size() < MAX_STAINS; i++) {
                CompoundTag st = stains.getCompound(i);
                int c = st.getByte("c");
                if (c >= 0 && c < Cell.values().length && Cell.values()[c].slot == slot)
                    s.stains.add(new Stain(Cell.values()[c], Math.max(0, Math.min(5, st.getByte("f"))),
                            st.getFloat("u"), st.getFloat("w"),
                            Math.max(0.01f, Math.min(0.30f, st.getFloat("r"))),
                            Math.max(0f, Math.min(1f, st.getFloat("a")))));
            }
            return s;
        }
    }

    // ---- item damage ---------------------------------------------------------

    /** The item damage a piece should carry: scales with its average integrity,
     *  0 only when pristine, never breaking the item. */
    public static int damageFor(State s, int maxDamage) {
        // Items with a max damage of 1 or less always read 0.
        if (maxDamage <= 1) return 0;
        // Example: maxDamage 240 at average 0.9 gives 24. A full-integrity piece with only a stain
        // gives 1, and the cap at maxDamage - 1 keeps the item from breaking.
        int d = (int) Math.round(maxDamage * (1.0 - s.average()));
        return Math.min(maxDamage - 1, s.pristine() ? 0 : Math.max(1, d));
    }

    /** Brings the map in line with item damage changed from outside. */
    public static void reconcile(State s, int actualDamage, int maxDamage) {
        int expected = damageFor(s, maxDamage);
        if (actualDamage == expected || maxDamage <= 1) return;
        // Integrity points per point of item damage. Example: a chest piece (6 cells) with
        // maxDamage 240 gets 2.5, so an actual damage of 30 against an expected 24 wears 15 points
        // evenly.
        double perPoint = 100.0 * s.integrity.length / maxDamage;
        if (actualDamage <= 0) {
            // Item damage of 0 or less restores every cell and clears all holes, dents and stains.
            s.mend(s.missing());
            s.holes.clear();
            s.marks.clear();
            s.stains.clear();
        } else if (actualDamage < expected) {
            s.mend((int) Math.round((expected - actualDamage) * perPoint));
        } else {
            s.wearEvenly((actualDamage - expected) * perPoint);
        }
    }

    /** Integrity points one repair unit restores. */
    public static int pointsPerUnit(State s) {
        // One unit restores a quarter of the piece's total points.
        return 25 * s.integrity.length;
    }

    /** Repair units needed to bring a piece back to full. */
    public static int unitsNeeded(State s) {
        int missing = s.missing();
        // A piece with no missing points but at least one hole still needs one unit; dents and
        // stains alone need none. Example: a chest piece missing 200 points, at 150 points per
        // unit, needs 2 units.
        if (missing == 0 && s.holes.isEmpty()) return 0;
        return Math.max(1, (int) Math.ceil((double) missing / pointsPerUnit(s)));
    }
}
