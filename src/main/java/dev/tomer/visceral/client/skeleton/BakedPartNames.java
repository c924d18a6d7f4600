/*
 * Maps baked model parts to the child names they were registered under, so parts whose own name is
 * only a generic fallback can still get a meaningful one. remember fills the map from a
 * name-to-part child map, of looks a part up with an EMF fallback, and nameOf puts these together
 * with a PoseModel's own name. The map is weak-keyed and synchronized, so entries go away along
 * with their parts.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.compat.EmfCompat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;

public final class BakedPartNames {
   private static final Map<ModelPart, String> NAMES = Collections.synchronizedMap(new WeakHashMap<>());

   private BakedPartNames() {
   }

   public static void remember(@Nullable Map<String, ModelPart> children) {
      if(children != null && !children.isEmpty()) {
         for(Map.Entry<String, ModelPart> e : children.entrySet()) {
            if(e.getKey() != null && e.getValue() != null) {
               // putIfAbsent keeps the first name seen for a part, so a later map holding the same
               // part under another key never renames it.
               NAMES.putIfAbsent(e.getValue(), e.getKey());
            }
         }
      }
   }

   @Nullable
   public static String of(Object part) {
      if(!(part instanceof ModelPart)) {
         return null;
      } else {
         ModelPart p = (ModelPart)part;
         String baked = NAMES.get(p);
         // EmfCompat is asked only when the EMF flag is set and nothing was remembered for this
         // part.
         return (baked == null && EmfCompat.EMF) ? EmfCompat.partName(p) : baked;
      }
   }

   public static String nameOf(PoseModel info, Object part) {
      String own = info.nameOf(part);
      // Generic fallback names are replaced by the baked child name when one is known
      if(own.equals("part") || own.startsWith("part_")) {
         String baked = of(part);
         if(baked != null) {
            return baked;
         }
      }

      return own;
   }
}
