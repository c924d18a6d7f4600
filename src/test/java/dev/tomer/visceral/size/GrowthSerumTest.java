/*
 * Tests growth serum on joined players and on a zombie. Two players inject themselves through the
 * item's use and finishUsingItem. One is boxed in by stone at x 199 and must stay near scale 1,
 * while the open one must grow past 1.2, gain health and store its scale in persistent data. The
 * zombie test grows a zombie three steps and checks that its step height follows its size. It then
 * converts the zombie to a drowned the way the mod's conversion path does and expects the serum
 * and size to carry over.
 */
package dev.tomer.visceral.size;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SerumUpkeep;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.Entities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class GrowthSerumTest {
    /** The player sneaks (the serum is not one that only helps), injects himself, and the server ticks on. */
    private static ServerPlayer grown(String name, double x) {
        ServerPlayer player = Joined.player(name);
        // Moved before the dose so that it grows where the test has placed walls or open space.
        player.moveTo(x, 0, 0);
        player.setShiftKeyDown(true);
        ItemStack serum = new ItemStack(VisceralItems.FILLED.get(Liquid.GROWTH).get());
        player.setItemInHand(InteractionHand.MAIN_HAND, serum);
        serum.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        // Called straight after use, so the dose lands without waiting out the item's use time.
        serum.getItem().finishUsingItem(serum, player.level(), player);
        return player;
    }

    @Test
    void aGrowthDoseGrowsTheBodyTickByTickButNotAPlayerAgainstAWall() {
        ServerPlayer roomy = grown("roomy", 100.5);
        ServerPlayer cramped = grown("cramped", 200.3);
        // Stone from y 0 to 3 and z -1 to 1 at x 199; the cramped player at 200.3 stands 0.3 from
        // its face.
        for (int y = 0; y <= 3; y++) for (int z = -1; z <= 1; z++)
            cramped.level().setBlock(new BlockPos(199, y, z), Blocks.STONE.defaultBlockState(), 3);
        // Ticking the server through roomy's reference ticks the whole server, so cramped is
        // ticked too.
        for (int i = 0; i < 40; i++) roomy.getServer().tickServer(() -> true);

        assertTrue(BodySize.scale(roomy) > 1.2, "scale " + BodySize.scale(roomy));
        assertTrue(roomy.getMaxHealth() > 20, "health " + roomy.getMaxHealth());
        // The scale is stored in the player's persistent data under BodySize.TAG and must match
        // the live value.
        assertEquals(BodySize.scale(roomy), roomy.getPersistentData().getFloat(BodySize.TAG), 1e-6);
        assertEquals(1.0, BodySize.scale(cramped), 0.05);
    }

    @Test
    void aGrownZombieThatConvertsKeepsItsGrowthSerumAndSize() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(3450, 0, 0);
        level.addFreshEntity(zombie);
        // Three doses, so the loop below waits up to 400 ticks for the scale to reach
        // SizeMath.scale(3).
        for (int i = 0; i < 3; i++) assertTrue(Chemistry.inject(zombie, Liquid.GROWTH, null));
        for (int i = 0; i < 400 && BodySize.scale(zombie) < SizeMath.scale(3) - 1e-3; i++) level.getServer().tickServer(() -> true);
        double grown = BodySize.scale(zombie);
        assertTrue(grown > 2, "scale " + grown);
        // Re-applied each tick as it grew, the step still scales the zombie's own 0.6.
        assertEquals(0.6 * SizeMath.stepFactor(grown), zombie.maxUpStep(), 1e-3);

        // As MobConvertMixin does at the head of convertTo, then as Chemistry.convert does.
        SerumUpkeep.turning(zombie);
        Mob drowned = Entities.convert(zombie, EntityType.DROWNED, true);
        // Runs after convert; the test relies on it to bring the growth effect and the scale over
        // to the drowned.
        SerumUpkeep.carry(zombie, drowned);
        assertTrue(drowned.hasEffect(Effects.ref(SizeEffects.GROWTH.get())));
        assertEquals(grown, BodySize.scale(drowned), 1e-3);
    }
}
