/*
 * Decides which entities are left out of entity-to-entity pushing. A pair is kept apart when
 * either side passes ours(), which first checks this mod's own entity classes and then a living
 * body's state through the knockdown, cripple, grab and material-form queries.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.dummy.ReanimatedPlayer;
import dev.tomer.visceral.dummy.TestDummy;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The "solid entities" policy, in one place: when don't a body and another
 * entity take part in collision/push? Whenever either is one of our own
 * entities (bar test dummies and reanimated players), or a living entity that
 * is downed, crippled, held, tethered, or in a sand/dispersed/block form.
 * Plain living entities still collide as stock.
 *
 * <p>"Is this a Visceral entity" is decided by the class-name prefix.
 */
public final class SolidEntities {
    private SolidEntities() {
    }

    /**
     * Would a push between these two be swallowed? Either side is one of ours.
     */
    public static boolean apart(Entity mover, Entity other) {
        // Symmetric: the order of the two entities does not matter, and the second test runs only
        // when the first is false.
        return ours(mover) || ours(other);
    }

    /**
     * Not an ordinary living entity — swallow collisions. Pure data reads.
     */
    public static boolean ours(Entity e) {
        // The prefix check covers every subpackage of the mod, so any entity class there is left
        // out of collisions unless it is one of the two exceptions.
        if (e.getClass().getName().startsWith("dev.tomer.visceral.") && !(e instanceof TestDummy) && !(e instanceof ReanimatedPlayer)) {
            return true; // our own entities, except test dummies and reanimated players
        }
        if (e instanceof LivingEntity living) {
            // Downed, crippled, held or tethered bodies stay out of collisions.
            if (Knockdowns.isDowned(living) || Crippled.isCrippled(living) || MobGrabs.held(living) || Knockdowns.isTethered(living)) {
                return true;
            }
            // Matter forms: sand bodies, dispersed piles and blocks stay out too.
            MaterialForm form = MaterialForms.of(living);
            // Among material forms, only SAND counts here; other forms still collide unless the
            // body is dispersed or a block.
            return form == MaterialForm.SAND || MaterialForms.dispersed(living) || SandKit.isBlock(living);
        }
        return false;
    }
}
