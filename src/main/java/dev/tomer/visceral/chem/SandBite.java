/*
 * Bitten records eaten voxel cells as six BitSets, one per body region ordinal, using SandBody's
 * cell encoding. Bites are added through add. The sets can be packed into one fixed-length long
 * array for transfer and rebuilt from it, and equality and hashing both go through that packed
 * form. From the bits it also derives a limb's cut level and, through SandGnaw, whether the bites
 * are fatal.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.LimbCut;

import java.util.Arrays;
import java.util.BitSet;

import javax.annotation.Nullable;

/** Sand bites: which voxel cells of each body part have been eaten. */
public final class SandBite {

    private SandBite() {
    }

    /** Every bitten cell, per body part. */
    public static final class Bitten {

        /** Bitten voxels per part, bit-indexed by SandBody's encoding. */
        private final BitSet[] bits = new BitSet[6];

        public Bitten() {
            for (int r = 0; r < 6; r++) {
                // The size from SandBody.voxels only sets the starting capacity. Bits beyond it
                // are held back by add, not by the set.
                bits[r] = new BitSet(SandBody.voxels(r));
            }
        }

        /** The set of one part. */
        public BitSet of(BodyRegion r) {
            // The live set is returned, not a copy, so changing it changes this Bitten.
            return bits[r.ordinal()];
        }

        /** Record one bite; cells outside the part are ignored. */
        public void add(BodyRegion r, int[] cells) {
            for (int c : cells) {
                // Negative cells and cells at or past the part's voxel count are skipped, so one
                // bad cell does not stop the rest of the bite.
                if (c >= 0 && c < SandBody.voxels(r)) {
                    bits[r.ordinal()].set(c);
                }
            }
        }

        public int count(BodyRegion r) {
            return bits[r.ordinal()].cardinality();
        }

        public int total() {
            int n = 0;
            for (BitSet b : bits) {
                n += b.cardinality();
            }
            return n;
        }

        /**
         * The cut level for a limb from its eaten layers; 16 for non-limbs, untouched
         * limbs and limbs eaten clean through.
         */
        public int limbLevel(BodyRegion r) {
            if (!r.isLimb() || count(r) == 0) {
                return 16;
            }
            // Example of the 16 cases: when the joined layer count reaches the part's y size, the
            // limb counts as eaten through.
            int joined = SandBody.joinedLayers(r.ordinal(), bits[r.ordinal()]);
            int ny = SandBody.DIMS[r.ordinal()][1];
            if (joined >= ny) {
                return 16;
            }
            // The quantised level is capped at 15, which keeps 16 for the untouched, non-limb and
            // eaten-through cases.
            return Math.min(15, LimbCut.quantise((double) joined / ny));
        }

        public boolean fatal() {
            return SandGnaw.fatal(this);
        }

        /** The wire shape: each part's bits packed in region ordinal order. */
        public long[] bits() {
            // Each part gets exactly LONGS[r] longs at its own offset. A shorter toLongArray,
            // where BitSet drops trailing zero words, leaves zeros behind it, and a longer one is
            // cut off.
            long[] out = new long[SandBody.ALL_LONGS];
            int at = 0;
            for (int r = 0; r < 6; r++) {
                long[] b = bits[r].toLongArray();
                System.arraycopy(b, 0, out, at, Math.min(b.length, SandBody.LONGS[r]));
                at += SandBody.LONGS[r];
            }
            return out;
        }

        /** Rebuild from the wire shape; null or short arrays give an empty set. */
        public static Bitten load(@Nullable long[] saved) {
            Bitten b = new Bitten();
            // An array shorter than ALL_LONGS is treated as no data and yields an empty Bitten,
            // not a partial one.
            if (saved == null || saved.length < SandBody.ALL_LONGS) {
                return b;
            }
            for (BodyRegion r : BodyRegion.values()) {
                b.bits[r.ordinal()] = SandBody.partBits(saved, r);
            }
            return b;
        }

        @Override
        public boolean equals(Object o) {
            // Comparing packed arrays means equal bits compare equal whatever each BitSet's
            // capacity, and hashCode agrees with that.
            return o instanceof Bitten other && Arrays.equals(bits(), other.bits());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bits());
        }
    }
}
