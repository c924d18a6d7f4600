/*
 * Turns the Epic Fight swing an attacker is striking with into a BladeCut, and otherwise passes
 * stack and player reads straight through to EpicFightBlade. striking reads the swing and its
 * track first. It classifies the stroke's kind and lets WeaponOverrides replace it. It then builds
 * the contact cut. A lazy supplier re-paths that cut along the full swing only when a caller asks
 * for it. The other methods hold no state and only copy or forward EpicFightBlade's answers.
 */
package dev.tomer.visceral.hit;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Adapts an active Epic Fight swing into a {@link BladeCut}, and forwards the other Epic Fight
 * reads to {@link EpicFightBlade}.
 */
public final class EpicFightSweeps {

    private EpicFightSweeps() { }

    /**
     * One striking swing: the attack handles, the contact cut, and a supplier that re-derives the
     * cut along the whole swing's path.
     *
     * @param cut   the contact stroke
     * @param whole the whole-swing re-derivation; falls back to {@code cut} when the full track
     *              has fewer than two samples
     */
    public record Sweep(Object attack, int phase, float elapsed, BladeCut cut, Supplier<BladeCut> whole) { }

    /**
     * The active Epic Fight swing of {@code attacker} for a {@code damage} blow, or null when none
     * is striking. The stroke comes from {@link EpicFightBlade}; this turns it into a cut
     * descriptor (kind, weight, edge quality and power).
     */
    @Nullable
    public static Sweep striking(LivingEntity attacker, float damage) {
        // A null swing means no striking attack, so the whole read ends here before the track,
        // category or weapon are looked at.
        EpicFightBlade.Swing swing = EpicFightBlade.striking(attacker);
        if (swing == null) return null;
        EpicFightBlade.Track track = swing.track();
        // The category is read once and reused for the kind, the override, the heaviness and the
        // edge quality, so all four judge the same weapon.
        String category = EpicFightBlade.category(attacker);
        BladeCut.Kind kind = BladeCut.classify(track.stroke(), track.strokeAxis(), category,
                swing.animation(), WeaponType.of(attacker));
        // Weapon overrides may replace the classified kind.
        kind = WeaponOverrides.kind(attacker, category, kind);
        // The contact cut takes its path from the contact track's bases and tips, with Vec3.ZERO
        // in the position slot. The heaviness comes from the category, the animation and the
        // blow's damage.
        BladeCut cut = new BladeCut(kind, BladeCut.heavy(category, swing.animation(), damage),
                attacker.getId(), Vec3.ZERO, track.bases(), track.tips(),
                EdgeQuality.of(attacker, category), EdgeQuality.powerOf(attacker));
        // The whole-swing cut: the contact cut re-pathed along the full track.
        Supplier<BladeCut> whole = () -> {
            // Evaluated only when whole.get() is called, so the full track is read at that later
            // moment, not when the sweep is built.
            EpicFightBlade.Track w = swing.whole().get();
            // A path needs at least two base samples; a missing track or a single sample keeps the
            // contact cut unchanged rather than building a cut with no length.
            return (w == null || w.bases().size() < 2)
                    ? cut : cut.withPath(w.bases(), w.tips());
        };
        // attack, phase and elapsed are copied from the swing as they are, so the Sweep's handles
        // match the swing this cut was built from.
        return new Sweep(swing.attack(), swing.phase(), swing.elapsed(), cut, whole);
    }

    /** Presets the swing's attack for {@code target} from the cut; delegates to {@link EpicFightHit#preset}. */
    public static void preset(DamageSource source, LivingEntity target, BladeCut cut) {
        EpicFightHit.preset(source, target, cut);
    }

    /** The weapon category of a stack, or {@code null} when it can't be read. */
    @Nullable
    public static String category(ItemStack stack) {
        return EpicFightBlade.category(stack);
    }

    /**
     * A weapon's strike read.
     *
     * @param blunt  whether the weapon strikes blunt; null when unknown
     * @param hit    the weapon's hit
     * @param impact the weapon's impact
     */
    public record Strike(@Nullable Boolean blunt, String hit, double impact) { }

    /** The strike read of a stack, or null when there is none. */
    @Nullable
    public static Strike strike(ItemStack stack) {
        EpicFightBlade.Strike s = EpicFightBlade.strike(stack);
        // Copies EpicFightBlade's strike field by field into this class's own Strike record, so
        // callers never hold EpicFightBlade's type; null stays null.
        return s == null ? null : new Strike(s.blunt(), s.hit(), s.impact());
    }

    /** What a sound and a particle say about a strike, as read by {@link EpicFightBlade}; null when they say nothing. */
    @Nullable
    public static Boolean strikeSays(@Nullable String sound, @Nullable String particle) {
        return EpicFightBlade.strikeSays(sound, particle);
    }

    /** Whether the player is in Epic Fight mode. */
    public static boolean epicFightMode(Player player) {
        return EpicFightBlade.epicFightMode(player);
    }

}
