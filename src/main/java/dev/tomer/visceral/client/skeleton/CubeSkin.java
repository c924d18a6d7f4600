/*
 * Judges how much of each model cube's texture is actually drawn, to find cubes that are invisible
 * or mostly transparent. coverage counts the shown texels inside the UV box of every face. read
 * runs coverage over every cube of every part, sets aside cubes flagged by the worn predicate, and
 * returns per-part bitsets of empty and sparse cube indices. The maps are identity-keyed, so parts
 * are matched by reference.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.joml.Vector3f;

public final class CubeSkin {
   public static final int CUTOUT_ALPHA = 26;
   public static final float SPARSE = 0.5F;

   private CubeSkin() {
   }

   public static float coverage(CubeGeo cube, Texels t) {
      int total = 0;
      int shown = 0;

      for(CubeGeo.Face f : cube.faces()) {
         int x0 = Integer.MAX_VALUE;
         int x1 = Integer.MIN_VALUE;
         int y0 = Integer.MAX_VALUE;
         int y1 = Integer.MIN_VALUE;

         for(int c = 0; c < f.u().length; ++c) {
            // The 0.001 nudges stop a UV lying exactly on a texel edge from adding an extra
            // column; with width 64, u from 0.25 to 0.5 gives x0=16 and x1=32, which is 16
            // columns.
            x0 = Math.min(x0, (int)Math.floor(f.u()[c] * t.width() + 0.001F));
            x1 = Math.max(x1, (int)Math.ceil(f.u()[c] * t.width() - 0.001F));
            y0 = Math.min(y0, (int)Math.floor(f.v()[c] * t.height() + 0.001F));
            y1 = Math.max(y1, (int)Math.ceil(f.v()[c] * t.height() - 0.001F));
         }

         // The ranges are clamped to the texture, so the parts of a face outside it add nothing to
         // the count.
         for(int x = Math.max(0, x0); x < Math.min(t.width(), x1); ++x) {
            for(int y = Math.max(0, y0); y < Math.min(t.height(), y1); ++y) {
               ++total;
               shown += t.shows(x, y) ? 1 : 0;
            }
         }
      }

      // With no texels sampled, the cube counts as fully covered and so can never be marked empty.
      return total == 0 ? 1.0F : (float)shown / total;
   }

   public static CubeSkin.Reading read(List<Object> parts, Function<Object, List<CubeGeo>> cubes, Texels t, boolean sparseToo, BiPredicate<Object, Integer> worn) {
      // Uses a predicate that is always false, so any non-worn cube can be chosen as the largest.
      return read(parts, cubes, t, sparseToo, worn, (p, n) -> false);
   }

   public static CubeSkin.Reading read(List<Object> parts, Function<Object, List<CubeGeo>> cubes, Texels t, boolean sparseToo, BiPredicate<Object, Integer> worn, BiPredicate<Object, Integer> over) {
      Map<Object, BitSet> empty = new IdentityHashMap<>();
      Map<Object, BitSet> sparse = new IdentityHashMap<>();
      Map<Object, BitSet> clothes = new IdentityHashMap<>();
      float biggest = -1.0F;
      float biggestCover = 1.0F;
      Object biggestPart = null;
      int biggestCube = -1;

      for(Object part : parts) {
         List<CubeGeo> list = cubes.apply(part);

         for(int n = 0; n < list.size(); ++n) {
            // Worn cubes skip coverage entirely and can never be chosen as the largest cube.
            if(worn.test(part, n)) {
               clothes.computeIfAbsent(part, p -> new BitSet()).set(n);
            } else {
               CubeGeo cube = list.get(n);
               float cover = coverage(cube, t);
               float volume = volume(cube);
               // Strictly greater, so the first cube of equal volume wins; cubes flagged by over
               // are still classified but are never chosen.
               if(volume > biggest && !over.test(part, n)) {
                  biggest = volume;
                  biggestCover = cover;
                  biggestPart = part;
                  biggestCube = n;
               }

               // A cube with zero coverage goes into both sets; with sparseToo set, coverage below
               // 0.5 (equal to SPARSE) adds it only to sparse.
               if(cover <= 0.0F) {
                  empty.computeIfAbsent(part, p -> new BitSet()).set(n);
                  sparse.computeIfAbsent(part, p -> new BitSet()).set(n);
               } else if(sparseToo && cover < 0.5F) {
                  sparse.computeIfAbsent(part, p -> new BitSet()).set(n);
               }
            }
         }
      }

      // If the largest cube is visible it is never treated as sparse; otherwise only worn cubes are reported
      if(!(biggest < 0.0F) && !(biggestCover <= 0.0F)) {
         // The largest cube is removed from sparse, and the part's entry is dropped if this leaves
         // it empty, so the map holds no empty bitsets.
         BitSet main = sparse.get(biggestPart);
         if(main != null) {
            main.clear(biggestCube);
            if(main.isEmpty()) {
               sparse.remove(biggestPart);
            }
         }

         // Worn cubes are merged into sparse, never into empty.
         clothes.forEach((part, cubesOf) -> sparse.computeIfAbsent(part, p -> new BitSet()).or(cubesOf));
         return new CubeSkin.Reading(empty, sparse);
      } else {
         // biggest stays below zero when there are no cubes or every cube is worn or excluded by
         // over.
         return new CubeSkin.Reading(Map.of(), clothes);
      }
   }

   private static float volume(CubeGeo cube) {
      Vector3f size = (new Vector3f(cube.max())).sub(cube.min());
      // Each side is floored at 0.0625, so flat cubes still have a volume; a 4×4×0 plane gives
      // 4×4×0.0625 = 1.
      float thin = 0.0625F;
      return Math.max(size.x, thin) * Math.max(size.y, thin) * Math.max(size.z, thin);
   }

   public static record Reading(Map<Object, BitSet> empty, Map<Object, BitSet> sparse) {
   }

   /**
    * coverage only calls shows with x in [0, width) and y in [0, height).
    */
   public interface Texels {
      int width();

      int height();

      boolean shows(int x, int y);
   }
}
