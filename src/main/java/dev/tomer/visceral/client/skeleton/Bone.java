/*
 * One bone of a skeleton: it ties a model part and its name to a physics rigid body, a role, and
 * an optional parent bone reached through a joint. Role.fromName sorts raw part names into roles
 * by substring tests taken in a fixed priority order. A bone counts as detached once its joint is
 * marked broken.
 */
package dev.tomer.visceral.client.skeleton;

import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.RigidBody;

import java.util.Locale;

import javax.annotation.Nullable;

public final class Bone {
   public final Object part;
   public final String name;
   public final Role role;
   public final RigidBody body;
   @Nullable
   public Bone parent;
   @Nullable
   public Joint joint;
   public boolean detachable;

   public static enum Role {
      TORSO,
      HEAD,
      ARM,
      LEG,
      TAIL,
      WING,
      SMALL,
      OTHER;

      public static Role fromName(String rawName) {
         String n = rawName.toLowerCase(Locale.ROOT);
         // Accessory words win over every later test, so names such as "armor_leg" or
         // "left_finger" are SMALL before the limb checks run.
         if(!n.contains("armor") && !n.contains("armour") && !n.contains("finger") && !n.contains("thumb") && !n.contains("mane") && !n.contains("saddle") && !n.contains("snout") && !n.contains("muzzle")) {
            // Necks are tested before heads, so "neck" maps to TORSO, while "head_neck" fails
            // isNeckName and becomes HEAD.
            if(Bone.isNeckName(n)) {
               return TORSO;
            } else if(!n.contains("head") && !n.contains("skull")) {
               // Tests are plain contains checks in this order, so any name holding "arm", such as
               // "forearm", becomes ARM before the leg, tail or wing words are looked at.
               if(!n.contains("arm") && !n.contains("hand") && !n.contains("claw")) {
                  if(!n.contains("leg") && !n.contains("foot") && !n.contains("feet") && !n.contains("thigh") && !n.contains("shin")) {
                     if(n.contains("tail")) {
                        return TAIL;
                     } else if(!n.contains("wing") && !n.contains("fin")) {
                        if(!n.contains("body") && !n.contains("torso") && !n.contains("chest") && !n.contains("spine")) {
                           // Names that match no list fall to OTHER unless they hold a facial or
                           // small-feature word.
                           return !n.contains("ear") && !n.contains("jaw") && !n.contains("mouth") && !n.contains("nose") && !n.contains("beak") && !n.contains("horn") && !n.contains("antler") && !n.contains("eye") && !n.contains("tooth") ? OTHER : SMALL;
                        } else {
                           return TORSO;
                        }
                     } else {
                        return WING;
                     }
                  } else {
                     return LEG;
                  }
               } else {
                  return ARM;
               }
            } else {
               return HEAD;
            }
         } else {
            return SMALL;
         }
      }
   }

   public static boolean isNeckName(String rawName) {
      String n = rawName.toLowerCase(Locale.ROOT);
      // && binds tighter than ||, so this is true for any name containing "neck" but not "head",
      // or for exactly "head_parts".
      return n.contains("neck") && !n.contains("head") || n.equals("head_parts");
   }

   public double detachEase = 1.0D;
   public boolean shattered;
   public boolean halved;

   public Bone(Object part, String name, Role role, RigidBody body) {
      this.part = part;
      this.name = name;
      this.role = role;
      this.body = body;
   }

   /**
    * A bone with no joint, such as the root, is never detached.
    */
   public boolean isDetached() {
      return this.joint != null && this.joint.broken;
   }
}
