/*
 * Describes one recorded blade swing as an immutable record holding a kind, flags, an integer id,
 * an anchor and paired back/tip sample paths, and derives motion from those paths: swept tip
 * length, centre travel, sweep normal, final axis and the first sampled blade point a caller's
 * predicate accepts. Static helpers pick the kind and the heavy flag from category and animation
 * strings plus swing geometry, and map a kind to a WeaponType. The with-methods and shifted return
 * new records instead of mutating this one. write and read must be given the same origin, because
 * every position travels as float offsets from it, and clean and power are quantised to single
 * bytes.
 */
package dev.tomer.visceral.hit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * One swing as the attacker performed it: kind plus the back → tip path swept through the sample window.
 * {@code bases}/{@code tips} are parallel world-space samples of the blade's back and tip; a collapsed path (single
 * point or mismatched sizes) is a stationary cut.
 * <p>
 * Wire format (via {@link FriendlyByteBuf}): {@code byte kind, byte flags(bit0=heavy,bit1=animated,bit2=through),
 * varInt attacker, byte clean, byte power, 3×float anchor, byte n, n×(3×float base, 3×float tip)} — positions
 * relative to the {@code origin} passed to {@link #write}/{@link #read}. {@code clean} (0.55 default) is the edge
 * quality; {@code power} (1.0 default) is the strike-power multiplier; {@code animated} (true default) is whether
 * the pose actually moved; {@code through} (false default) marks a through-strike.
 */
public record BladeCut(Kind kind, boolean heavy, int attacker, Vec3 anchor,
                       List<Vec3> bases, List<Vec3> tips, float clean, float power, boolean animated, boolean through) {

    public enum Kind {
        SLASH, STAB, HACK, BRUISE;

        /**
         * Any id outside the ordinal range falls back to SLASH, so a corrupt or negative byte from
         * read still yields a kind; for example, id 7 or -1 gives SLASH.
         */
        static Kind byId(int id) {
            Kind[] v = values();
            return id >= 0 && id < v.length ? v[id] : SLASH;
        }
    }

    /** Default edge quality. */
    public static final float AVERAGE_EDGE = 0.55f;
    /** Wire sample cap. */
    public static final int MAX_SAMPLES = 8;

    public BladeCut(Kind kind, boolean heavy, int attacker, Vec3 anchor,
                    List<Vec3> bases, List<Vec3> tips) {
        // Each shorter constructor delegates to the next longer one, so the defaults build up as
        // 0.55 edge, 1.0 power, animated true and through false.
        this(kind, heavy, attacker, anchor, bases, tips, AVERAGE_EDGE, 1.0f);
    }

    public BladeCut(Kind kind, boolean heavy, int attacker, Vec3 anchor,
                    List<Vec3> bases, List<Vec3> tips, float clean) {
        this(kind, heavy, attacker, anchor, bases, tips, clean, 1.0f);
    }

    public BladeCut(Kind kind, boolean heavy, int attacker, Vec3 anchor,
                    List<Vec3> bases, List<Vec3> tips, float clean, float power) {
        this(kind, heavy, attacker, anchor, bases, tips, clean, power, true);
    }

    public BladeCut(Kind kind, boolean heavy, int attacker, Vec3 anchor,
                    List<Vec3> bases, List<Vec3> tips, float clean, float power, boolean animated) {
        this(kind, heavy, attacker, anchor, bases, tips, clean, power, animated, false);
    }

    public BladeCut withClean(float edge) {
        // Clamps the edge to [0, 1], so 1.3 becomes 1.0 and -0.2 becomes 0.0. The canonical
        // constructor does not clamp, so only this path guarantees that range.
        return new BladeCut(kind, heavy, attacker, anchor, bases, tips,
                Math.max(0.0f, Math.min(1.0f, edge)), power, animated, through);
    }

    public BladeCut withPower(float p) {
        // Clamps power to [0.1, 8.0], so 12 becomes 8.0. Powers above 8 can still arrive through
        // the constructors or through read.
        return new BladeCut(kind, heavy, attacker, anchor, bases, tips, clean,
                Math.max(0.1f, Math.min(8.0f, p)), animated, through);
    }

    public BladeCut withAnchor(Vec3 at) {
        return new BladeCut(kind, heavy, attacker, at, bases, tips, clean, power, animated, through);
    }

    /** Replace the sampled path. */
    public BladeCut withPath(List<Vec3> b, List<Vec3> t) {
        // Copies both lists so later changes to the caller's lists cannot alter this record.
        // List.copyOf rejects null elements, and sizes are not compared, so mismatched lists make
        // followed false.
        return new BladeCut(kind, heavy, attacker, anchor, List.copyOf(b), List.copyOf(t), clean, power, animated, through);
    }

    /** Override the animated flag. */
    public BladeCut withAnimated(boolean on) {
        return new BladeCut(kind, heavy, attacker, anchor, bases, tips, clean, power, on, through);
    }

    public BladeCut withThrough(boolean on) {
        return new BladeCut(kind, heavy, attacker, anchor, bases, tips, clean, power, animated, on);
    }

    /** Total world length of the sampled tip path. */
    public double sweptLength() {
        double length = 0;
        // Sums the straight-line distances between consecutive tips and ignores bases. With zero
        // or one tip the loop never runs and the length is 0.
        for (int i = 0; i + 1 < tips.size(); i++) length += tips.get(i).distanceTo(tips.get(i + 1));
        return length;
    }

    public boolean followed() {
        // Every path-based query checks this first: it needs at least two samples and equal list
        // lengths, and anything else is treated as a stationary cut.
        return bases.size() >= 2 && bases.size() == tips.size();
    }

    /** Copy with every position moved by {@code offset}. */
    public BladeCut shifted(Vec3 offset) {
        List<Vec3> b = new ArrayList<>(bases.size());
        List<Vec3> t = new ArrayList<>(tips.size());
        for (Vec3 v : bases) b.add(v.add(offset));
        for (Vec3 v : tips) t.add(v.add(offset));
        // The anchor and every sample move by the same offset, so all relative geometry, including
        // travel, normal and axis, stays unchanged.
        return new BladeCut(kind, heavy, attacker, anchor.add(offset), List.copyOf(b), List.copyOf(t), clean, power,
                animated, through);
    }

    public BladeCut withHeavy(boolean on) {
        return new BladeCut(kind, on, attacker, anchor, bases, tips, clean, power, animated, through);
    }

    /** Blade center motion across the sweep (null when unfollowed): midpoint of the first back/tip sample →
     *  midpoint of the last. */
    public @Nullable Vec3 travel() {
        if (!followed()) return null;
        int last = bases.size() - 1;
        // Example: a first base of (0,0,0) and tip of (0,2,0) give from = (0,1,0); a last base of
        // (1,0,0) and tip of (1,2,0) give to = (1,1,0), so travel is (1,0,0).
        Vec3 from = bases.get(0).add(tips.get(0)).scale(0.5);
        Vec3 to = bases.get(last).add(tips.get(last)).scale(0.5);
        return to.subtract(from);
    }

    /** Sweep-plane normal (travel × middle back→tip); null when degenerate. */
    public @Nullable Vec3 sweptNormal() {
        Vec3 travel = travel();
        if (travel == null) return null;
        // Uses the middle sample's back→tip vector; with two samples mid is 1, which is the last
        // sample.
        int mid = bases.size() / 2;
        Vec3 n = travel.cross(tips.get(mid).subtract(bases.get(mid)));
        // Example: travel (1,0,0) crossed with blade (0,2,0) gives (0,0,2), normalised to (0,0,1).
        // Travel parallel to the blade, or a near-zero vector, drops the squared length below 1e-6
        // and returns null.
        return n.lengthSqr() < 1.0e-6 ? null : n.normalize();
    }

    /** Final back→tip direction, or null. */
    public @Nullable Vec3 axis() {
        if (!followed()) return null;
        Vec3 a = tips.get(tips.size() - 1).subtract(bases.get(bases.size() - 1));
        // Only the last sample pair counts, so a zero-length blade there gives null even when
        // earlier samples were long.
        return a.lengthSqr() < 1.0e-6 ? null : a.normalize();
    }

    /** A point where the swept blade first satisfies a test, with the local swing tangent at that spot. */
    public record Contact(Vec3 point, Vec3 tangent) {}

    /** First sampled blade point accepted by {@code inside}, scanning each sample segment in {@code steps} time
     *  slices and {@code steps + 1} points along the blade; null when the path isn't followed or nothing hits. */
    public @Nullable Contact contact(Predicate<Vec3> inside, int steps) {
        if (!followed()) return null;
        int n = bases.size();
        for (int i = 0; i + 1 < n; i++) {
            // Slices use s/steps with s below steps, so t = 1 is never scanned here; it is covered
            // as t = 0 of the next segment, except at the final sample. A steps value of 0 or less
            // scans nothing and returns null.
            for (int s = 0; s < steps; s++) {
                double t = (double) s / (double) steps;
                Vec3 base = lerp(bases.get(i), bases.get(i + 1), t);
                Vec3 tip = lerp(tips.get(i), tips.get(i + 1), t);
                // Points run from base (u = 0) to tip (u = steps) and include both ends; with
                // steps 4 the fractions are 0, 0.25, 0.5, 0.75 and 1.
                for (int u = 0; u <= steps; u++) {
                    double along = (double) u / (double) steps;
                    Vec3 p = lerp(base, tip, along);
                    if (inside.test(p)) {
                        // The tangent is the full-segment displacement of the blade point at the
                        // same fraction between the two sample poses. It is not normalised and
                        // does not depend on t.
                        Vec3 tangent = lerp(bases.get(i + 1), tips.get(i + 1), along)
                                .subtract(lerp(bases.get(i), tips.get(i), along));
                        return new Contact(p, tangent);
                    }
                }
            }
        }
        return null;
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        // t = 0 gives a and t = 1 gives b. There is no clamping, so a t outside [0, 1]
        // extrapolates.
        return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    /** Kind from the category, animation name and sweep/axis alignment: unarmed, blunt and kick-like strikes
     *  bruise; thrust names stab; swing names slash or hack; otherwise geometry decides, then the fallbacks. */
    public static Kind classify(@Nullable Vec3 travel, @Nullable Vec3 axis,
                                @Nullable String category, @Nullable String animation, WeaponType weapon) {
        // Null strings become empty, so every contains test below fails for them and the category
        // checks fall through to the weapon type.
        String cat = category == null ? "" : category.toLowerCase(Locale.ROOT);
        String anim = animation == null ? "" : animation.toLowerCase(Locale.ROOT);
        // With no category, a CHOP weapon type counts as an axe, which later turns swings into
        // HACK.
        boolean axe = cat.equals("axe") || (cat.isEmpty() && weapon == WeaponType.CHOP);
        boolean pointed = cat.equals("spear") || cat.equals("trident") || cat.equals("dagger");
        // These bruise tests run first, so a fist category or a kick animation beats thrust and
        // swing names. A BLUNT weapon type bruises only when the category is not axe, pointed or a
        // blade.
        if (cat.equals("fist") || cat.equals("shovel") || cat.equals("not_weapon")
                || ((weapon == WeaponType.BLUNT && !axe && !pointed && !isBlade(cat)))
                || anim.contains("kick") || anim.contains("knee") || anim.contains("headbutt"))
            return Kind.BRUISE;
        // Thrust names are tested before swing names, so an animation name containing both stab
        // and slash yields STAB.
        if (thrustName(anim) || (pointed && anim.contains("dash")))
            return Kind.STAB;
        if (swingName(anim))
            return axe ? Kind.HACK : Kind.SLASH;
        // No naming signal: motion along the blade axis is a stab; the required alignment depends on the category.
        if (travel != null && axis != null && travel.lengthSqr() > 1.0e-8) {
            // align is the absolute cosine between travel and the blade axis, so pulling back
            // along the axis counts the same as pushing.
            double align = Math.abs(travel.normalize().dot(axis));
            // Example: travel at 60 degrees to the axis gives align 0.5. That is a stab for spear,
            // trident or dagger (threshold 0.50), but a slash or hack for swung blades (threshold
            // 0.90) and for other categories (threshold 0.65).
            double thrust = pointed ? STAB_ALIGN_POINTED : (swinging(cat) ? STAB_ALIGN_SWINGING : STAB_ALIGN);
            return align >= thrust ? Kind.STAB : (axe ? Kind.HACK : Kind.SLASH);
        }
        // Reached only without usable geometry: pointed dash animations, and spear animations
        // containing auto, still stab.
        if (pointed && (anim.contains("dash") || (anim.contains("auto") && cat.equals("spear"))))
            return Kind.STAB;
        // Final fallback: an axe hacks, a PIERCE weapon type whose category is not a blade stabs,
        // and everything else slashes.
        return axe ? Kind.HACK : weapon == WeaponType.PIERCE && !isBlade(cat) ? Kind.STAB : Kind.SLASH;
    }

    /** Categories that carry a blade or point. */
    private static boolean isBlade(String cat) {
        // Blade categories stop a BLUNT weapon type from forcing BRUISE and a PIERCE weapon type
        // from forcing STAB in the fallback.
        return switch (cat) {
            case "sword", "longsword", "greatsword", "tachi", "uchigatana", "dagger",
                 "spear", "trident", "axe", "hoe" -> true;
            default -> false;
        };
    }

    private static boolean swinging(String cat) {
        // Swung categories need the strictest threshold, STAB_ALIGN_SWINGING, so only motion
        // almost parallel to their blade counts as a stab.
        return switch (cat) {
            case "sword", "longsword", "greatsword", "tachi", "uchigatana", "axe", "hoe" -> true;
            default -> false;
        };
    }

    /** Alignment needed for a stab in other categories. */
    static final double STAB_ALIGN = 0.65;
    /** Alignment needed for a stab with pointed weapons (spear/trident/dagger). */
    static final double STAB_ALIGN_POINTED = 0.50;
    /** Alignment needed for a stab with broad swung blades. */
    static final double STAB_ALIGN_SWINGING = 0.90;

    /** Whether the animation name marks a swing. */
    static boolean swingName(String anim) {
        // Matching is by substring, so _cut matches any name containing it, and words such as
        // upper or spin match anywhere in the name.
        for (String word : new String[]{"slash", "swing", "sweep", "cleave", "chop", "upper", "spin", "whirl",
                "smash", "slam", "guillotine", "horizontal", "vertical", "overhead", "cross_cut", "_cut"}) {
            if (anim.contains(word)) return true;
        }
        return false;
    }

    /** Whether the animation name marks a thrust. */
    private static boolean thrustName(String anim) {
        return anim.contains("stab") || anim.contains("thrust") || anim.contains("pierce")
                || anim.contains("spire") || anim.contains("lunge");
    }

    /** Heavy swing: greatswords, damage of 12 or more, or a heavy-named animation. */
    public static boolean heavy(@Nullable String category, @Nullable String animation, float damage) {
        String cat = category == null ? "" : category.toLowerCase(Locale.ROOT);
        String anim = animation == null ? "" : animation.toLowerCase(Locale.ROOT);
        // Category and damage are checked before names, and a damage of exactly 12 already counts
        // as heavy.
        if (cat.equals("greatsword") || damage >= 12f) return true;
        for (String key : new String[]{"slam", "guillotine", "airslash", "smash", "whirlwind", "dancing_edge",
                "sweeping_edge", "tsunami", "demolition", "heartpiercer", "battojutsu", "eviscerate",
                "rushing_tempo3", "blade_rush_execute"}) {
            if (anim.contains(key)) return true;
        }
        return false;
    }

    /** Damage type for this cut; a slash with a chopping item stays CHOP. */
    public WeaponType weaponType(WeaponType item) {
        // Only SLASH looks at the item type: it keeps CHOP for a chopping item and otherwise
        // becomes BLADE.
        return switch (kind) {
            case SLASH -> item == WeaponType.CHOP ? WeaponType.CHOP : WeaponType.BLADE;
            case STAB -> WeaponType.PIERCE;
            case HACK -> WeaponType.CHOP;
            case BRUISE -> WeaponType.BLUNT;
        };
    }

    public void write(FriendlyByteBuf buf, Vec3 origin) {
        buf.writeByte(kind.ordinal());
        // These flag bits must match read: 1 is heavy, 2 is animated and 4 is through.
        buf.writeByte((heavy ? 1 : 0) | (animated ? 2 : 0) | (through ? 4 : 0));
        buf.writeVarInt(attacker);
        // Example: the default 0.55 becomes round(140.25) = 140, which read decodes as 140/255 ≈
        // 0.549.
        buf.writeByte(Math.round(Math.max(0.0f, Math.min(1.0f, clean)) * 255.0f));
        buf.writeByte(powerByte(power));
        writeRel(buf, anchor, origin);
        // Sends at most MAX_SAMPLES pairs and no more than the shorter list holds, so extra
        // samples are dropped and read always builds equal-length lists.
        int n = Math.min(MAX_SAMPLES, Math.min(bases.size(), tips.size()));
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            writeRel(buf, bases.get(i), origin);
            writeRel(buf, tips.get(i), origin);
        }
    }

    public static BladeCut read(FriendlyByteBuf buf, Vec3 origin) {
        Kind kind = Kind.byId(buf.readByte());
        // readByte is signed, but only the low three bits are tested, so sign extension has no
        // effect on the flags.
        int flags = buf.readByte();
        boolean heavy = (flags & 1) != 0;
        boolean animated = (flags & 2) != 0;
        boolean through = (flags & 4) != 0;
        int attacker = buf.readVarInt();
        // The 0xFF mask is needed because readByte is signed; without it, bytes above 127 would
        // decode as negative edge values.
        float clean = (buf.readByte() & 0xFF) / 255.0f;
        float power = powerOf(buf.readByte() & 0xFF);
        Vec3 anchor = readRel(buf, origin);
        // The count is clamped to [0, MAX_SAMPLES]. write never sends more than MAX_SAMPLES, so
        // for its output this is exactly the count sent.
        int n = Math.max(0, Math.min(MAX_SAMPLES, buf.readByte()));
        List<Vec3> bases = new ArrayList<>(n);
        List<Vec3> tips = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            bases.add(readRel(buf, origin));
            tips.add(readRel(buf, origin));
        }
        return new BladeCut(kind, heavy, attacker, anchor, List.copyOf(bases), List.copyOf(tips),
                clean, power, animated, through);
    }

    /** Strike power on the wire: byte = power × 25 (0.04 steps) up to 8.0 at byte 200, then 2.0 steps up to
     *  118 at byte 255. */
    static int powerByte(float power) {
        // A non-finite power encodes as 1.0, and anything below 0.1 encodes as 0.1. Example: 2.5
        // gives round(62.5) = 63, which decodes to 2.52.
        float p = Math.max(0.1f, Float.isFinite(power) ? power : 1.0f);
        // Above 8, the byte is 200 plus half the excess, capped at 255. Example: 12 gives 200 + 2
        // = 202, and a power of 118 or more gives 255.
        return p <= 8.0f ? Math.round(p * 25.0f) : 200 + Math.min(55, Math.round((p - 8.0f) / 2.0f));
    }

    static float powerOf(int b) {
        // Inverse of powerByte: byte 202 decodes to 8 + 2 × 2 = 12, and byte 255 decodes to 118.
        return b <= 200 ? b / 25.0f : 8.0f + (b - 200) * 2.0f;
    }

    private static void writeRel(FriendlyByteBuf buf, Vec3 v, Vec3 origin) {
        // Offsets are narrowed to float, so precision falls as a point moves farther from the
        // origin.
        buf.writeFloat((float) (v.x - origin.x));
        buf.writeFloat((float) (v.y - origin.y));
        buf.writeFloat((float) (v.z - origin.z));
    }

    private static Vec3 readRel(FriendlyByteBuf buf, Vec3 origin) {
        // Java evaluates arguments left to right, so the three reads consume x, y and z in the
        // order writeRel wrote them.
        return new Vec3(origin.x + buf.readFloat(), origin.y + buf.readFloat(), origin.z + buf.readFloat());
    }
}
