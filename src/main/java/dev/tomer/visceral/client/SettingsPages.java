/*
 * Builds the content of the mod's settings screen. rows(page) assembles a fresh, ordered list of
 * rows for each page, and each setting row wraps one Forge config value and knows how to label it,
 * describe it and build its widget. search walks every page's rows and gathers the matching
 * settings under page titles, keeping each config value once. Widget edits go through Setting.set,
 * and preset writes go through put; both write the value, add its spec to the shared DIRTY set and
 * restart the quiet counter. tick must run once per client tick, so that flush saves once
 * SAVE_AFTER ticks pass with no change.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.GameplayPresets;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The settings screen's content model: the pages and the rows each one shows.
 *
 * <p>A {@link Row} is a {@link Setting}, a {@link Custom} row, a {@link Header} or a
 * {@link Note}. A setting's label key follows its config path
 * ({@code visceral.settings.<path joined by dots>}), and its tooltip key adds {@code .tip}.
 *
 * <p>Edits made here are marked dirty and saved after a short quiet period.
 */
final class SettingsPages {

  /** The settings pages. */
  enum Page {
    /**
     * Declaration order is the order Page.values() yields, so it sets the order of search results
     * and the order mirrorRow scans in. A page with no case in rows, such as CREDITS, falls to the
     * default branch and gets an empty list.
     */
    OVERVIEW, GORE, RAGDOLLS, COMBAT, CAMERA, SOUND, PERFORMANCE, MULTIPLAYER,
    ACCESSIBILITY, MOBS, SEASONAL, TIPS, CREDITS;

    /** The page title, from {@code visceral.settings.page.*}. */
    Component title() {
      // Locale.ROOT keeps the key the same under any default locale; for example, TIPS gives
      // visceral.settings.page.tips.
      return Component.translatable("visceral.settings.page." + name().toLowerCase(Locale.ROOT));
    }

    /** Whether the page shows the live preview. */
    boolean preview() {
      // Exactly these three pages return true, and every other page returns false.
      return this == OVERVIEW || this == GORE || this == RAGDOLLS;
    }
  }

  /** How a number is formatted. */
  enum Unit {
    /** A bare number. */
    PLAIN,
    /**
     * This unit and the others below it have no case of their own in format. They render through
     * visceral.settings.unit plus the lower-cased name, with the trimmed number as the argument;
     * PER_SECOND, for example, uses visceral.settings.unit.per_second.
     */
    MULTIPLIER,
    /** A fraction shown as a percent. */
    PERCENT,
    /** Shown as a percent of 16. */
    GRAVITY,
    SECONDS,
    MINUTES,
    BLOCKS,
    MS,
    HZ,
    PIXELS,
    SPEED,
    PER_SECOND,
    SCALE,
    DEGREES;
  }

  /**
   * Everything here is static, so the class is never instantiated.
   */
  private SettingsPages() {
  }

  /**
   * Look keys that already have their own rows on the multiplayer page; they are skipped
   * when mirroring the remaining forcible keys there.
   */
  private static final Set<String> HAND_PLACED_LOOK = Set.of(
      "goreLevel", "blood", "bloodAmount", "streamerSafe",
      "bloodStyle", "forceSpray", "lastingWounds", "innerOrgans", "fadeStyle");

  /** Number of tips on the tips page ({@code visceral.tips.1} upwards). */
  static final int TIPS = 8;

  /**
   * A row for the server look value {@code look}, shaped like the row that shows
   * {@code own} on a page other than the multiplayer one; null when there is no such row.
   */
  @Nullable
  static Setting<?> mirrorRow(ForgeConfigSpec.ConfigValue<?> own, ForgeConfigSpec.ConfigValue<?> look) {
    // Pages are scanned in declaration order, and the method returns at the first row whose value
    // is the same ConfigValue instance as own (identity, not equals), so the earliest page that
    // shows own sets the shape. Skipping the multiplayer page also keeps rows(MULTIPLAYER), which
    // calls this method, from calling itself again.
    for (Page page : Page.values()) {
      if (page == Page.MULTIPLAYER) {
        continue;
      }
      for (Row row : rows(page)) {
        if (row instanceof Setting<?> setting && setting.value == own) {
          // Each branch builds the same kind of row over look and copies only the formatting that
          // matters. A matching row of another kind, such as IdList, matches none of these
          // branches, so the scan moves on and may end in null.
          if (setting instanceof Toggle) {
            return toggle((ForgeConfigSpec.ConfigValue<Boolean>) look);
          }
          if (setting instanceof Choice<?> choice) {
            // The raw cast skips the type check. Choice.control later reads the list of constants
            // from look's own default.
            return new Choice<>((ForgeConfigSpec.EnumValue) look, choice.prefix);
          }
          if (setting instanceof Num<?> num) {
            // Num's constructor reads min, max and whole from look's own spec entry, so only the
            // unit and the offAtZero flag are copied from the original row.
            Num mirror = new Num((ForgeConfigSpec.ConfigValue) look, num.unit);
            return num.offAtZero ? mirror.offAtZero() : mirror;
          }
          if (setting instanceof Text text) {
            return new Text((ForgeConfigSpec.ConfigValue<String>) look, text.valid);
          }
        }
      }
    }
    return null;
  }

  /** Everything one page shows, in the order it reads. */
  static List<Row> rows(Page page) {
    // Every call builds new Row objects in a new mutable list, so callers may keep or change the
    // result without touching other pages.
    var c = VisceralConfig.CLIENT;
    var s = VisceralConfig.COMMON;
    List<Row> r = new ArrayList<>();
    // A value may be added on several pages; blood, for instance, appears on OVERVIEW, GORE and
    // ACCESSIBILITY. search keeps only the first appearance.
    switch (page) {
      case OVERVIEW -> {
        r.add(toggle(c.ragdollsEnabled));
        r.add(toggle(c.playerRagdolls));
        r.add(choice(c.goreLevel, "visceral.settings.gore_level"));
        r.add(toggle(c.blood));
        r.add(toggle(c.streamerSafe));
        r.add(toggle(c.bodyPanel));
      }
      case GORE -> {
        r.add(header("blood"));
        r.add(toggle(c.blood));
        r.add(number(c.bloodAmount, Unit.MULTIPLIER));
        r.add(choice(c.bloodQuality, "visceral.settings.blood_quality"));
        r.add(choice(c.bloodStyle, "visceral.settings.blood_style"));
        r.add(toggle(c.forceSpray));
        r.add(toggle(c.spatterShapes));
        r.add(toggle(c.ceilingDrips));
        r.add(toggle(c.bodySpatter));
        r.add(toggle(c.rainRunoff));
        r.add(toggle(c.screenSplatter));
        r.add(toggle(c.footprints));
        r.add(number(c.maxDecals, Unit.PLAIN));
        r.add(number(c.decalLifetimeSeconds, Unit.SECONDS));
        r.add(colour(c.bloodColorOverride));
        r.add(colour(c.ownBloodColor));

        r.add(header("bloodStays"));
        r.add(toggle(s.skinBlood));
        r.add(number(s.livingBloodSeconds, Unit.SECONDS));
        r.add(toggle(s.bloodyWeapons));
        // While bloodyWeapons is off, the labels of these two rows name it through needing.
        r.add(needing(s.bloodyGear, s.bloodyWeapons));
        r.add(needing(s.swingDroplets, s.bloodyWeapons));
        r.add(toggle(s.bloodyWater));
        r.add(toggle(s.createMachineBlood));
        r.add(toggle(c.bloodDrips));
        r.add(toggle(c.bloodyWaterFog));
        r.add(toggle(c.bloodDebug));

        r.add(header("wounds"));
        r.add(toggle(c.partialDamage));
        r.add(number(c.partialDamageAmount, Unit.PERCENT));
        r.add(toggle(c.bulletHoles));
        r.add(toggle(c.woundStreams));
        r.add(number(c.meleeWounds, Unit.MULTIPLIER));
        r.add(toggle(c.lastingWounds));
        r.add(toggle(c.fineWounds));
        r.add(number(c.fineWoundsAbove, Unit.BLOCKS));
        r.add(toggle(c.innerOrgans));
        r.add(toggle(c.burnMarks));
        r.add(toggle(c.burnToBone));
        r.add(toggle(c.corpseRot));
        r.add(toggle(c.stickyProjectiles));
        r.add(toggle(c.pinning));

        r.add(header("dismemberment"));
        r.add(toggle(c.dismemberment));
        r.add(toggle(c.gibs));
        r.add(number(c.destruction, Unit.MULTIPLIER));
        r.add(number(c.dismemberEase, Unit.MULTIPLIER));
      }
      case RAGDOLLS -> {
        r.add(header("bodies"));
        r.add(number(c.corpseLifetimeSeconds, Unit.SECONDS));
        r.add(number(c.maxCorpses, Unit.PLAIN));
        r.add(number(c.gravity, Unit.GRAVITY));
        r.add(number(c.surfaceGrip, Unit.MULTIPLIER));
        r.add(toggle(c.deathThroes));
        r.add(toggle(c.dyingStumble));
        r.add(toggle(c.getUpStyles));

        r.add(header("fade"));
        r.add(choice(c.fadeStyle, "visceral.settings.fade_style"));
        r.add(number(c.dustSeconds, Unit.SECONDS));
        r.add(choice(c.dustStart, "visceral.settings.dust_start"));
        r.add(number(c.dustWindDirection, Unit.DEGREES));
        // offAtZero changes only the text shown; a wind speed of 0 reads OFF, and the stored value
        // stays 0.
        r.add(number(c.dustWind, Unit.SPEED).offAtZero());
        r.add(colour(c.dustColour));
        r.add(toggle(s.dustAtDeath));
        r.add(number(s.dustAtDeathSeconds, Unit.SECONDS));
        r.add(toggle(s.ashOnFireDeath));
        r.add(number(s.ashOverkill, Unit.PLAIN));
        r.add(number(s.ashBurnSeconds, Unit.SECONDS));

        r.add(header("push"));
        r.add(number(c.impulseMultiplier, Unit.MULTIPLIER));
        r.add(number(c.explosionPush, Unit.MULTIPLIER));
        r.add(number(c.gunPush, Unit.MULTIPLIER));
        r.add(number(c.maxImpulse, Unit.SPEED));
        r.add(number(c.carryStrength, Unit.MULTIPLIER));
        r.add(number(s.plainHandStrength, Unit.MULTIPLIER));
        r.add(toggle(c.corpseDragging));
        r.add(toggle(c.throwCharging));

        r.add(header("living"));
        r.add(toggle(c.hitReactions));
        r.add(number(c.hitReactionStrength, Unit.PERCENT).offAtZero());
        r.add(toggle(c.halfRagdollOnHit));
        r.add(toggle(c.livingMotion));
        r.add(number(c.partialRagdollFlinch, Unit.MULTIPLIER).offAtZero());
        r.add(toggle(c.weaponDrag));
        r.add(number(c.weaponDragStrength, Unit.MULTIPLIER));

        r.add(header("knockdowns"));
        r.add(toggle(s.knockdowns));
        r.add(number(s.knockdownThreshold, Unit.PLAIN));
        r.add(toggle(s.playerKnockdownOwnThreshold));
        r.add(number(s.playerKnockdownThreshold, Unit.PLAIN));
        r.add(number(s.knockdownMinSeconds, Unit.SECONDS));
        r.add(number(s.knockdownMaxSeconds, Unit.SECONDS));

        r.add(toggle(s.kickRagdolls));
        r.add(number(s.kickRagdollStrength, Unit.MULTIPLIER));
        r.add(number(s.kickStrongDamage, Unit.PLAIN));

        r.add(number(s.sleepSeconds, Unit.SECONDS));
        r.add(toggle(s.headKnockOuts));
        r.add(number(s.knockOutForce, Unit.PLAIN));
        r.add(number(s.knockOutMinSeconds, Unit.SECONDS));
        r.add(number(s.knockOutMaxSeconds, Unit.SECONDS));
        r.add(toggle(s.knockOutPlayers));
        r.add(number(s.struggleShare, Unit.PERCENT).offAtZero());
        r.add(number(s.struggleCap, Unit.PERCENT).offAtZero());
        r.add(number(s.legKnockdownBonus, Unit.PLAIN));

        r.add(number(s.flingSpeed, Unit.SPEED).offAtZero());
        r.add(number(s.fallFlingSpeed, Unit.SPEED).offAtZero());
        r.add(toggle(s.heavyFalls));
        r.add(toggle(s.bodyImpacts));
        r.add(toggle(s.crippling));

        r.add(toggle(s.revive));
        r.add(toggle(s.reanimateSameBody));
        r.add(toggle(s.slimeBrood));
        r.add(toggle(s.slimeBurst));
        r.add(number(s.slimeBurstForce, Unit.SPEED));
        r.add(number(s.slimeBurstFall, Unit.BLOCKS).offAtZero());

        r.add(header("remains"));
        r.add(toggle(s.skeletonRemains));
        r.add(number(s.playerRemainsMinutes, Unit.MINUTES));
        r.add(number(s.mobRemainsMinutes, Unit.MINUTES));
      }
      case COMBAT -> {
        r.add(header("damage"));
        r.add(toggle(s.bodyPartDamage));
        r.add(number(s.headMultiplier, Unit.MULTIPLIER));
        r.add(number(s.meleeHeadMultiplier, Unit.MULTIPLIER));
        r.add(number(s.faceHitShare, Unit.MULTIPLIER));
        r.add(number(s.gunHeadMultiplier, Unit.MULTIPLIER));
        r.add(number(s.torsoMultiplier, Unit.MULTIPLIER));
        r.add(number(s.gunTorsoMultiplier, Unit.MULTIPLIER));

        r.add(toggle(s.gunRangeWounds));
        r.add(number(s.gunRangeStrength, Unit.MULTIPLIER));
        r.add(number(s.limbMultiplier, Unit.MULTIPLIER));
        r.add(number(s.sustain, Unit.MULTIPLIER));
        r.add(number(s.playerSustain, Unit.MULTIPLIER));
        r.add(number(s.undeadSustain, Unit.MULTIPLIER));
        r.add(toggle(s.mobShotsFullDraw));
        r.add(toggle(s.recruitsFullBlows));
        r.add(toggle(s.brainShots));
        r.add(number(s.brainShotForce, Unit.MULTIPLIER));
        r.add(number(s.zombieToughness, Unit.MULTIPLIER));
        r.add(toggle(s.armourDeflects));
        r.add(toggle(s.passiveShields));
        r.add(choice(s.armourMode, "visceral.settings.armourMode"));
        r.add(number(s.armourPiercing, Unit.MULTIPLIER));
        r.add(toggle(s.halving));
        r.add(toggle(s.materials));

        r.add(header("bleeding"));
        r.add(toggle(s.bleeding));
        r.add(number(s.bleedRate, Unit.PLAIN));
        r.add(number(s.bleedMaxPerSecond, Unit.PER_SECOND));
        r.add(number(s.clotSeconds, Unit.SECONDS));
        r.add(number(s.deepWound, Unit.PERCENT));
        r.add(number(s.mobHealing, Unit.PERCENT));

        r.add(header("limbs"));
        r.add(toggle(s.limbLoss));
        r.add(number(s.limbLossEase, Unit.MULTIPLIER));
        r.add(toggle(s.limbHitsCanKill));
        r.add(number(s.limpSlowdown, Unit.PERCENT));
        r.add(number(s.limpSeconds, Unit.SECONDS));
        r.add(number(s.crawlSlowdown, Unit.PERCENT));

        r.add(header("stagger"));
        r.add(toggle(s.stagger));
        r.add(number(s.staggerThreshold, Unit.PLAIN));
        r.add(number(s.staggerSlowdown, Unit.PERCENT));

        r.add(header("compat"));
        r.add(toggle(c.invertSwingSides));
        r.add(toggle(s.invertEpicFightSides));
        r.add(toggle(s.prosthetics));
        r.add(toggle(s.lsoHitParts));
        r.add(toggle(s.lsoLegPenalties));
        r.add(toggle(s.crippleLostLimbs));
        r.add(toggle(s.jcraftHits));
        r.add(number(s.jcraftBarrageGap, Unit.SECONDS));
        r.add(idList(s.jcraftCuttingStands));
        r.add(toggle(s.fracturePointPlates));
      }
      case CAMERA -> {
        r.add(toggle(c.deathCamera));
        r.add(toggle(c.deathEyesClose));
        r.add(toggle(c.eyeLids));
        r.add(number(c.headImpactShake, Unit.MULTIPLIER).offAtZero());
        r.add(number(c.hitFeelStrength, Unit.MULTIPLIER).offAtZero());
        r.add(toggle(c.carnivoreBiteKick));
        r.add(toggle(c.killMoment));
        r.add(toggle(c.deathCameraOrbit));
        r.add(toggle(c.grabArmPose));
        r.add(toggle(c.punchyYields));
        r.add(toggle(c.gripIndicator));
        r.add(toggle(c.downBar));
        r.add(header("body_panel"));
        r.add(toggle(c.bodyPanel));
        r.add(toggle(c.colourBlindPanel));
        r.add(choice(c.bodyPanelCorner, "visceral.config.body_panel_corner"));
        r.add(number(c.bodyPanelScale, Unit.SCALE));
        r.add(number(c.bodyPanelX, Unit.PIXELS));
        r.add(number(c.bodyPanelY, Unit.PIXELS));
      }
      case SOUND -> {
        r.add(toggle(c.impactSounds));
        r.add(number(c.goreSoundVolume, Unit.PERCENT).offAtZero());
        r.add(toggle(c.soundDips));
      }
      case PERFORMANCE -> {
        r.add(number(c.simulationHz, Unit.HZ));
        r.add(number(c.substeps, Unit.PLAIN));
        r.add(number(c.maxActiveRagdolls, Unit.PLAIN));
        r.add(number(c.maxDrawnCorpses, Unit.PLAIN));
        r.add(number(c.frameBudgetMs, Unit.MS));
        r.add(number(c.simulationDistance, Unit.BLOCKS));
        r.add(number(c.lodDistance, Unit.BLOCKS));
        r.add(toggle(c.selfCollision));

        r.add(header("debug"));
        r.add(toggle(c.debugOverlay));
        r.add(toggle(c.debugRender));
        r.add(toggle(c.debugCommands));
        r.add(toggle(c.ghostStream));
        r.add(toggle(s.debugKnockdowns));
      }
      case MULTIPLAYER -> {
        r.add(toggle(s.downedState));
        // With offAtZero, a bleed-out time of 0 reads OFF on the slider instead of "0".
        r.add(number(s.bleedOutSeconds, Unit.SECONDS).offAtZero());
        r.add(toggle(s.downedAlone));
        r.add(toggle(s.playerKnockdowns));
        r.add(toggle(s.selfRagdoll));
        r.add(toggle(s.mobGrabbing));
        r.add(toggle(s.syringes));
        r.add(number(s.flashFreezeSeconds, Unit.SECONDS));

        r.add(toggle(s.permaMendUndying));
        r.add(number(s.permaMendMobStuckSeconds, Unit.SECONDS).offAtZero());

        r.add(number(s.heroSerumSeconds, Unit.SECONDS));
        r.add(toggle(s.heroSerumInSurvival));
        r.add(number(s.heroFlySpeed, Unit.SPEED));
        r.add(number(s.heroDashSpeed, Unit.SPEED));
        r.add(number(s.heroLaunchSpeed, Unit.SPEED));
        r.add(number(s.heroBossDamage, Unit.PLAIN));

        r.add(toggle(s.heroBreaksBlocks));
        r.add(number(s.heroBreakHardness, Unit.PLAIN));
        r.add(number(s.heroScorchSeconds, Unit.SECONDS));

        r.add(toggle(s.playerInjuries));
        r.add(toggle(s.playerLegCrawl));
        r.add(toggle(s.slowPlayerHealing));
        r.add(toggle(s.woundsNeedTreatment));
        r.add(toggle(s.bodyPartDamageOnPlayers));
        r.add(toggle(s.brainShotsOnPlayers));
        r.add(toggle(s.lootBags));
        r.add(number(s.lootBagSeconds, Unit.SECONDS));
        r.add(toggle(s.mobLootBags));
        r.add(toggle(s.mobBodyLoot));
        r.add(toggle(s.streamRagdolls));
        r.add(choice(s.dragDownedPlayers, "visceral.settings.drag_rule"));
        r.add(number(s.bodySeconds, Unit.SECONDS));
        r.add(number(s.rotStartSeconds, Unit.SECONDS));
        r.add(number(s.rotSeconds, Unit.SECONDS));
        r.add(number(s.skeletonSeconds, Unit.SECONDS));
        r.add(number(s.maxBodies, Unit.PLAIN));
        r.add(number(s.savedBodies, Unit.PLAIN));
        r.add(toggle(s.sendImpacts));

        // The forced look: its switch always, its values only when not hosting.
        r.add(header("forced_look"));
        r.add(toggle(s.forceClientSettings));
        // hosting() is checked each time this page is built, so the look rows follow the current
        // hosting state whenever the page is rebuilt.
        if (!ServerValues.hosting()) {
          // These nine hand-placed rows line up with the nine names in HAND_PLACED_LOOK, which the
          // loop below skips so that none is listed twice.
          r.add(choice(s.lookGoreLevel, "visceral.settings.gore_level"));
          r.add(toggle(s.lookBlood));
          r.add(number(s.lookBloodAmount, Unit.MULTIPLIER));
          r.add(toggle(s.lookStreamerSafe));
          r.add(choice(s.lookBloodStyle, "visceral.settings.blood_style"));
          r.add(toggle(s.lookForceSpray));
          r.add(toggle(s.lookLastingWounds));
          r.add(toggle(s.lookInnerOrgans));
          r.add(choice(s.lookFadeStyle, "visceral.settings.fade_style"));

          // One mirrored row per remaining forcible key that has a look value and a row elsewhere.
          for (ForgeConfigSpec.ConfigValue<?> own : VisceralConfig.forcible()) {
            // A forcible key with no look value gives null and is skipped before mirrorRow is ever
            // called. The skip test compares the second segment of look's config path with
            // HAND_PLACED_LOOK.
            ForgeConfigSpec.ConfigValue<?> look = VisceralConfig.serverLook(own);
            Setting<?> row = (look != null && !HAND_PLACED_LOOK.contains(look.getPath().get(1)))
                ? mirrorRow(own, look) : null;
            // A null row here means no page other than the multiplayer one shows own with a row
            // kind that mirrorRow can copy.
            if (row != null) {
              r.add(row);
            }
          }
        }
      }
      case ACCESSIBILITY -> {
        // Shortcuts to settings that also appear on their own pages.
        r.add(toggle(c.reducedMotion));
        r.add(toggle(c.soundDips));
        r.add(toggle(c.colourBlindPanel));
        r.add(toggle(c.streamerSafe));
        r.add(toggle(c.blood));
        r.add(toggle(c.screenSplatter));
        r.add(toggle(c.eyeLids));
        // These rows use the same offAtZero form as on CAMERA, so the shortcut reads the same as
        // the original row.
        r.add(number(c.headImpactShake, Unit.MULTIPLIER).offAtZero());
        r.add(number(c.hitFeelStrength, Unit.MULTIPLIER).offAtZero());
        r.add(toggle(c.killMoment));
        r.add(colour(c.bloodColorOverride));
      }
      case MOBS -> {
        r.add(header("left_alone"));
        r.add(idList(s.mobBlacklist));
        r.add(toggle(s.machinesLeftAlone));
        r.add(idList(s.notMachines));
        r.add(header("materials"));
        // Each material adds two rows, edge then power, in this fixed array order, so the
        // materials section holds twelve number rows.
        for (var m : new VisceralConfig.Material[]{s.wood, s.stone, s.gold, s.iron, s.diamond, s.netherite}) {
          r.add(number(m.edge, Unit.PLAIN));
          r.add(number(m.power, Unit.MULTIPLIER));
        }
        r.add(header("projectiles"));
        r.add(toggle(s.slashProjectilesCut));
        r.add(idList(s.projectileWounds));
      }
      case SEASONAL -> {
        // All five rows share one prefix, so their enum constants are named from the same
        // visceral.settings.season keys.
        r.add(choice(s.pinata, "visceral.settings.season"));
        r.add(choice(s.pumpkinHeads, "visceral.settings.season"));
        r.add(choice(s.restlessUndead, "visceral.settings.season"));
        r.add(choice(s.pumpkinCarving, "visceral.settings.season"));
        r.add(choice(c.spookyCorpses, "visceral.settings.season"));
      }
      case TIPS -> {
        // The loop includes TIPS, giving notes visceral.tips.1 through visceral.tips.8; each index
        // needs its own translation key.
        for (int i = 1; i <= TIPS; i++) {
          r.add(new Note(Component.translatable("visceral.tips." + i)));
        }
      }
      // CREDITS and any other page without a case get an empty list.
      default -> {
      }
    }
    return r;
  }

  /**
   * The search answer: every page's matching settings under the page's title. A setting
   * shown on several pages appears only once. A row matches through {@link Row#matches}.
   */
  static List<Row> search(String query) {
    // seen holds config values, not rows, so a setting found on several pages is kept only under
    // the first page in declaration order. Because seen.add runs last in the condition, only
    // matching settings are recorded. Headers, notes and Custom rows are never returned, even when
    // their text matches. An empty query matches every setting, so the result then lists each
    // value once.
    List<Row> out = new ArrayList<>();
    Set<ForgeConfigSpec.ConfigValue<?>> seen = new HashSet<>();
    for (Page page : Page.values()) {
      // The page header goes in just before the page's first match, so pages with no matches leave
      // no empty heading.
      boolean titled = false;
      for (Row row : rows(page)) {
        if (row instanceof Setting<?> setting && row.matches(query) && seen.add(setting.value)) {
          if (!titled) {
            out.add(new Header(page.title()));
            titled = true;
          }
          out.add(row);
        }
      }
    }
    return out;
  }

  //region Saving

  /** Specs with unsaved changes; written once edits have been quiet for {@link #SAVE_AFTER} ticks. */
  private static final Set<ForgeConfigSpec> DIRTY = new LinkedHashSet<>();
  /**
   * Counts ticks since the last change. changed resets it, and tick advances it only while DIRTY
   * holds something.
   */
  private static int quiet;

  /** Client ticks without a change before the dirty specs are saved. */
  static final int SAVE_AFTER = 10;

  /** A value changed: mark its spec's file and restart the quiet countdown. */
  static void changed(ForgeConfigSpec spec) {
    // The LinkedHashSet keeps each spec once, in the order it was first marked, so many edits to
    // one file lead to a single save.
    DIRTY.add(spec);
    quiet = 0;
  }

  /** Per client tick: flush once the quiet period has passed. */
  static void tick() {
    // With SAVE_AFTER at 10, a change followed by ten ticks with no edit brings quiet from 0 to 10
    // and flushes on the tenth tick. Any edit in between sets quiet back to 0. flush leaves quiet
    // alone; the next changed call resets it.
    if (!DIRTY.isEmpty() && ++quiet >= SAVE_AFTER) {
      flush();
    }
  }

  /** Write every dirty toml now, push server edits, and re-announce a changed own blood colour. */
  static void flush() {
    // Specs are saved in the order they were first marked. The client spec also runs saveOwnClient
    // after its own save.
    for (ForgeConfigSpec spec : DIRTY) {
      spec.save();
      if (spec == VisceralConfig.CLIENT_SPEC) {
        VisceralConfig.saveOwnClient();
      }
    }
    // The set is cleared only after the whole loop. If a save throws, the specs stay dirty, and
    // the next tick, with quiet still at or above SAVE_AFTER, tries again.
    DIRTY.clear();
    // Sending server values and checking the own blood colour happen on every flush, including a
    // direct call made while DIRTY is empty.
    ServerValues.send();
    Safe.run("own blood colour", OwnBlood::sendIfChanged);
  }

  //endregion

  //region Setting access

  /**
   * Set a value unless the server has it locked, then mark its spec for saving and report
   * the edit.
   */
  static <T> void put(ForgeConfigSpec.ConfigValue<T> value, T to) {
    // Unlike Setting.set, put checks the server lock first and writes without comparing to the
    // current value. It chooses the spec from isServer at call time, and it does not call
    // GameplayPresets.edited, so preset writes through presetStore do not echo back into the
    // presets.
    if (!ServerValues.locked(value)) {
      value.set(to);
      changed(ServerValues.isServer(value) ? VisceralConfig.COMMON_SPEC : VisceralConfig.CLIENT_SPEC);
      ServerValues.edited(value, to);
    }
  }

  /** The preset store backed by the common config values. */
  static GameplayPresets.Store presetStore() {
    // Each call returns a new store. A key that GameplayPresets.common does not know reads as
    // null, and writes to it are ignored.
    return new GameplayPresets.Store() {
      @Override
      public Object get(String key) {
        var v = GameplayPresets.common(key);
        return v == null ? null : v.get();
      }

      @Override
      public void set(String key, Object value) {
        var v = (ForgeConfigSpec.ConfigValue<Object>) GameplayPresets.common(key);
        // Only values that actually change are written.
        if (v != null && !Setting.same(v.get(), value)) {
          SettingsPages.put(v, value);
        }
      }
    };
  }

  //endregion

  //region Rows

  /** One line of a page: anything with a label, a height, and search text. */
  abstract static class Row {
    /** The row's height in pixels. */
    int height() {
      // Setting and Custom rows use 22 pixels, Header overrides it with 16 and Note with 36.
      return 22;
    }

    /** The row's label, for drawing and searching. */
    abstract Component label();

    /** The tooltip text, if it has any. */
    @Nullable
    abstract Component tip();

    /** Whether every whitespace-separated word of the query occurs in the lower-cased label and tip. */
    boolean matches(String query) {
      // An empty query matches every row. Otherwise the query is split on runs of whitespace, and
      // each piece must appear as a substring of the label and tip, lower-cased with Locale.ROOT.
      // For example, "blood drip" matches a label that reads "Blood drips", because both "blood"
      // and "drip" occur in it.
      if (query.isEmpty()) {
        return true;
      }
      Component tip = tip();
      // The space between label and tip keeps a word from matching across the join, since no piece
      // of the split query holds a space.
      String haystack = (label().getString() + " "
          + (tip == null ? "" : tip.getString())).toLowerCase(Locale.ROOT);
      for (String word : query.split("\\s+")) {
        if (!haystack.contains(word)) {
          return false;
        }
      }
      return true;
    }
  }

  /** A section of the page. */
  static final class Header extends Row {
    private final Component text;

    Header(Component text) {
      this.text = text;
    }

    @Override
    int height() {
      return 16;
    }

    @Override
    Component label() {
      return text;
    }

    @Override
    @Nullable
    Component tip() {
      return null;
    }
  }

  /** A read-only line of prose, such as a tip. */
  static final class Note extends Row {
    private final Component text;

    Note(Component text) {
      this.text = text;
    }

    @Override
    int height() {
      return 36;
    }

    @Override
    Component label() {
      return text;
    }

    @Override
    @Nullable
    Component tip() {
      return null;
    }
  }

  /** A section header under the mod's own translation prefix. */
  static Header header(String key) {
    // For example, header("blood") gives the key visceral.settings.header.blood.
    return new Header(Component.translatable("visceral.settings.header." + key));
  }

  /**
   * A row whose widgets come from its own factory.
   *
   * <p>A label-less row spans the whole content width.
   */
  static final class Custom extends Row {
    /** Builds the row's widgets at the given x, y and width. */
    interface Factory {
      /**
       * Receives the row's position and width, and returns the widgets to place there; the list
       * may hold any number of widgets.
       */
      List<AbstractWidget> make(int x, int y, int width);
    }

    private final Component label;
    @Nullable
    private final Component tip;
    final Factory factory;

    Custom(Component label, @Nullable Component tip, Factory factory) {
      this.label = label;
      this.tip = tip;
      this.factory = factory;
    }

    /** Whether this row takes the full width (no label beside it). */
    boolean full() {
      // This is worked out from the label's rendered text on each call rather than stored, so it
      // follows what the label resolves to.
      return label.getString().isEmpty();
    }

    @Override
    Component label() {
      return label;
    }

    @Override
    @Nullable
    Component tip() {
      return tip;
    }
  }

  /**
   * One config value and everything needed to draw it: which side owns it, its label and
   * tooltip, and how to describe, build, and reset its control.
   */
  abstract static class Setting<T> extends Row {
    /** The backing value — from the common (server) spec or the client spec. */
    final ForgeConfigSpec.ConfigValue<T> value;
    /** Whether the value belongs to the server (common) config. */
    final boolean server;

    /**
     * server is fixed here. It decides which spec set marks dirty and whether the edit is reported
     * to GameplayPresets.
     */
    Setting(ForgeConfigSpec.ConfigValue<T> value) {
      this.value = value;
      this.server = ServerValues.isServer(value);
    }

    /** The label's translation key; the tooltip key adds {@code .tip}. */
    String key() {
      // The path segments are joined with dots; a path of gore and blood, for example, gives
      // visceral.settings.gore.blood, and the tip key is that plus .tip.
      return "visceral.settings." + String.join(".", value.getPath());
    }

    ForgeConfigSpec spec() {
      return server ? VisceralConfig.COMMON_SPEC : VisceralConfig.CLIENT_SPEC;
    }

    @Override
    Component label() {
      return Component.translatable(key());
    }

    @Override
    @Nullable
    Component tip() {
      // I18n.exists is checked on every call, so a setting without a .tip translation has no
      // tooltip and is searched by its label alone.
      return I18n.exists(key() + ".tip") ? Component.translatable(key() + ".tip") : null;
    }

    @Nullable
    Tooltip tooltip() {
      Component tip = tip();
      // A Tooltip object is built only when a tip exists, so widgets without one get null.
      return tip == null ? null : Tooltip.create(tip);
    }

    /** Whether the current value equals the default — numerically, so 2 and 2.0 agree. */
    boolean isDefault() {
      // The comparison goes through same, so a tiny floating-point difference from the default
      // still counts as default.
      return same(value.get(), value.getDefault());
    }

    /** The value the control shows, as {@link VisceralConfig#look} resolves it. */
    T shown() {
      // Widgets start from this value, whereas set and isDefault compare against value.get().
      return VisceralConfig.look(value);
    }

    /** Restore the default, through the same path a widget edit takes. */
    void reset() {
      set(value.getDefault());
    }

    /** Set only on change, so a no-op echo does not mark the file dirty. */
    void set(T to) {
      // Checking same first means that an echo, such as a slider snapping back to the stored
      // number or a box responder firing with unchanged text, writes nothing and leaves DIRTY and
      // the quiet counter alone.
      if (!same(value.get(), to)) {
        value.set(to);
        changed(spec());
        ServerValues.edited(value, to);
        // Server values also report the edit to the gameplay presets.
        if (server) {
          // The preset key is the config path joined by dots, without the visceral.settings prefix
          // that labels use.
          GameplayPresets.edited(presetStore(), String.join(".", value.getPath()), to);
        }
      }
    }

    /** The value as the row shows it. */
    abstract Component describe(T value);

    /** A widget for the current value. */
    abstract AbstractWidget control(int x, int y, int width);

    static boolean same(Object a, Object b) {
      // Two numbers count as equal when their double values differ by less than 1e-9, so Integer 2
      // and Double 2.0 match. Any other pair, including a number against a non-number, goes
      // through Objects.equals, where null equals only null.
      return (a instanceof Number x && b instanceof Number y)
          ? Math.abs(x.doubleValue() - y.doubleValue()) < 1e-9
          : Objects.equals(a, b);
    }
  }

  /** A boolean as an On/Off cycle button. */
  static class Toggle extends Setting<Boolean> {
    Toggle(ForgeConfigSpec.ConfigValue<Boolean> value) {
      super(value);
    }

    @Override
    Component describe(Boolean value) {
      return value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    @Override
    AbstractWidget control(int x, int y, int width) {
      // The button starts at shown() and keeps the same tooltip in both states. It draws only the
      // On/Off text, and every press goes through set, so flipping back to the stored value writes
      // nothing.
      return CycleButton.onOffBuilder(shown())
          .withTooltip(v -> tooltip())
          .displayOnlyValue()
          .create(x, y, width, 20, label(), (b, v) -> set(v));
    }
  }

  /**
   * A plain toggle; needing builds a variant whose label depends on a second value.
   */
  static Toggle toggle(ForgeConfigSpec.ConfigValue<Boolean> value) {
    return new Toggle(value);
  }

  /**
   * A toggle that depends on another one: while that one is off, the label names it. If
   * it cannot be read yet, it counts as on.
   */
  static Toggle needing(ForgeConfigSpec.ConfigValue<Boolean> value,
      ForgeConfigSpec.ConfigValue<Boolean> needs) {
    // Only the label is overridden, so the toggle stays clickable while needs is off. The label is
    // rebuilt on each call, so it follows the current value of needs.
    return new Toggle(value) {
      @Override
      Component label() {
        Component own = super.label();
        boolean on;
        try {
          on = needs.get();
        } catch (IllegalStateException e) {
          on = true; // Not loaded yet: treat as on.
        }
        if (on) {
          return own;
        }
        // The other value's name uses the same key pattern as Setting.key, so it matches that
        // value's own row label. Both names go into visceral.settings.needs as arguments, own
        // first.
        Component other = Component.translatable("visceral.settings."
            + String.join(".", needs.getPath()));
        return Component.translatable("visceral.settings.needs", own, other);
      }
    };
  }

  /** An enum as a cycle button over its declaration order, named by {@code <prefix>.<constant>}. */
  static final class Choice<E extends Enum<E>> extends Setting<E> {
    private final String prefix;

    Choice(ForgeConfigSpec.EnumValue<E> value, String prefix) {
      super(value);
      this.prefix = prefix;
    }

    @Override
    Component describe(E value) {
      // The constant name is lower-cased with Locale.ROOT; a constant named ABC under prefix p
      // gives the key p.abc.
      return Component.translatable(prefix + "." + value.name().toLowerCase(Locale.ROOT));
    }

    @Override
    AbstractWidget control(int x, int y, int width) {
      // getDeclaringClass, rather than getClass, still yields the enum type when a constant has
      // its own class body. The button therefore offers every constant in declaration order,
      // starting at shown().
      return CycleButton.builder(this::describe)
          .withValues(value.getDefault().getDeclaringClass().getEnumConstants())
          .withInitialValue(shown())
          .withTooltip(v -> tooltip())
          .displayOnlyValue()
          .create(x, y, width, 20, label(), (b, v) -> set(v));
    }
  }

  static <E extends Enum<E>> Choice<E> choice(ForgeConfigSpec.EnumValue<E> value, String prefix) {
    return new Choice<>(value, prefix);
  }

  /**
   * An int or double as a slider. Bounds come from the spec range, and integer values move
   * in whole steps. With {@code offAtZero}, a zero value reads as OFF.
   */
  static final class Num<T extends Number & Comparable<? super T>> extends Setting<T> {
    private final Unit unit;
    private final boolean whole;
    private final double min;
    private final double max;
    private boolean offAtZero;

    Num(ForgeConfigSpec.ConfigValue<T> value, Unit unit) {
      super(value);
      this.unit = unit;
      // whole is decided by the default's runtime type. An Integer default makes the slider step
      // in whole numbers and setNumber round to int; any other default is stored as a Double.
      this.whole = value.getDefault() instanceof Integer;
      // The range is looked up under the same path in the spec that owns this value (client or
      // common, by server). configRange returns min at index 0 and max at index 1.
      var spec = (ForgeConfigSpec.ValueSpec) spec().getSpec().get(value.getPath());
      double[] range = Platform.services().configRange(spec);
      this.min = range[0];
      this.max = range[1];
    }

    /** Makes a zero value read as OFF. */
    Num<T> offAtZero() {
      // Sets the flag and returns this, so it can follow number(...) directly; mirrorRow reads the
      // flag back to copy it.
      this.offAtZero = true;
      return this;
    }

    @Override
    Component describe(T value) {
      return format(value.doubleValue(), unit, offAtZero);
    }

    /**
     * Math.round returns a long, which is then cast to int, so 2.5 becomes 3 and -2.5 becomes -2.
     * In both cases set compares numerically, so a result equal to the stored value writes
     * nothing.
     */
    private void setNumber(double v) {
      set((T) (Number) (whole ? (Number) (int) Math.round(v) : Double.valueOf(v)));
    }

    @Override
    AbstractWidget control(int x, int y, int width) {
      // The default shapes the slider curve through SettingMath.power, and whole sets the step
      // size. The face is formatted by the same format call that describe uses, so the slider and
      // the row description agree.
      double def = ((Number) value.getDefault()).doubleValue();
      return new ValueSlider(x, y, width, min, max, SettingMath.power(min, max, def),
          SettingMath.step(min, max, whole), ((Number) shown()).doubleValue(),
          v -> format(v, unit, offAtZero), this::setNumber);
    }
  }

  static <T extends Number & Comparable<? super T>> Num<T> number(
      ForgeConfigSpec.ConfigValue<T> value, Unit unit) {
    return new Num<>(value, unit);
  }

  /** A free-text value as a box that commits each valid edit. */
  static final class Text extends Setting<String> {
    private final Predicate<String> valid;

    Text(ForgeConfigSpec.ConfigValue<String> value, Predicate<String> valid) {
      super(value);
      this.valid = valid;
    }

    @Override
    Component describe(String value) {
      // An empty string is shown through visceral.settings.empty rather than as blank text.
      return value.isEmpty() ? Component.translatable("visceral.settings.empty")
          : Component.literal(value);
    }

    @Override
    AbstractWidget control(int x, int y, int width) {
      // The box is inset one pixel on each side and is 18 pixels high, so it sits inside the
      // 20-pixel control height the other widgets use. setMaxLength limits it to 32 characters.
      EditBox box = new EditBox(Minecraft.getInstance().font, x + 1, y + 1, width - 2, 18, label());
      box.setMaxLength(32);
      // The box starts from value.get(), not shown(), unlike the buttons and the slider.
      box.setValue(value.get());
      box.setHint(Component.translatable("visceral.settings.empty"));
      box.setResponder(s -> {
        // Both the check and the stored value use the stripped text, so " #a1b2c3 " passes and is
        // stored as "#a1b2c3".
        boolean ok = valid.test(s.strip());
        box.setTextColor(ok ? 0xE0E0E0 : 0xFF6060); // Red while invalid; nothing is committed.
        if (ok) {
          set(s.strip());
        }
      });
      return box;
    }
  }

  /** A list of ids as one comma-separated box. Edits commit per keystroke. */
  static final class IdList extends Setting<List<? extends String>> {
    IdList(ForgeConfigSpec.ConfigValue<List<? extends String>> value) {
      super(value);
    }

    @Override
    Component describe(List<? extends String> value) {
      return value.isEmpty() ? Component.translatable("visceral.settings.empty")
          : Component.literal(String.join(", ", value));
    }

    @Override
    AbstractWidget control(int x, int y, int width) {
      // Uses the same inset layout as Text, with a 2048-character limit to fit a long list on one
      // line.
      EditBox box = new EditBox(Minecraft.getInstance().font, x + 1, y + 1, width - 2, 18, label());
      box.setMaxLength(2048);
      // The ids are joined with comma-space, which split reads back into the same list.
      box.setValue(String.join(", ", value.get()));
      box.setHint(Component.translatable("visceral.settings.empty"));
      // Each keystroke re-splits the whole line and passes the list to set. List equality compares
      // contents, so an unchanged list does not mark the file dirty.
      box.setResponder(s -> set(split(s)));
      return box;
    }

    /** Commas (or semicolons/spaces) separate; surrounding whitespace and empties fall away. */
    static List<String> split(String line) {
      List<String> out = new ArrayList<>();
      // For example, "a, b;;c  d" gives a, b, c and d. A leading separator produces an empty first
      // part, which isBlank drops, and an empty line gives an empty list.
      for (String part : line.split("[,;\\s]+")) {
        if (!part.isBlank()) {
          out.add(part.strip());
        }
      }
      return out;
    }
  }

  static IdList idList(ForgeConfigSpec.ConfigValue<List<? extends String>> value) {
    return new IdList(value);
  }

  /** A colour box: empty, or six hex digits with an optional #. */
  static Text colour(ForgeConfigSpec.ConfigValue<String> value) {
    // The predicate sees the stripped text. Empty is allowed; otherwise exactly six hex digits are
    // needed, so "#FF0000" and "ff0000" pass, while "#FFF" stays red and is never committed.
    return new Text(value, s -> s.isEmpty() || s.matches("#?[0-9a-fA-F]{6}"));
  }

  //endregion

  //region Formatting

  /**
   * The one value formatter for every numeric setting. {@code offAtZero} renders a value
   * within rounding-error of zero as OFF.
   */
  static Component format(double v, Unit unit, boolean offAtZero) {
    // With the 1e-6 tolerance, a value of 0.0000004 reads OFF, while 0.001 is still formatted as a
    // number.
    if (offAtZero && Math.abs(v) < 1e-6) {
      return CommonComponents.OPTION_OFF;
    }
    String n = SettingMath.trim(v);
    return switch (unit) {
      case PLAIN -> Component.literal(n);
      // The percent cases round the scaled value themselves and ignore n. For example, 0.256
      // becomes 26 under PERCENT, and a gravity of 8 becomes 8 / 16 * 100 = 50.
      case PERCENT -> Component.translatable(
          "visceral.settings.unit.percent", SettingMath.trim(Math.round(v * 100.0)));
      // Gravity is shown as a percent of 16.
      case GRAVITY -> Component.translatable(
          "visceral.settings.unit.percent", SettingMath.trim(Math.round(v / 16.0 * 100.0)));
      // Every other unit passes n, the text SettingMath.trim gives for v, to a translation key
      // named after the lower-cased unit, such as visceral.settings.unit.seconds.
      default -> Component.translatable(
          "visceral.settings.unit." + unit.name().toLowerCase(Locale.ROOT), n);
    };
  }

  //endregion

  //region The slider

  /** A snapping slider whose face is the formatted value, not a raw number. */
  static final class ValueSlider extends AbstractSliderButton {
    private final double min;
    private final double max;
    private final double power;
    private final double step;
    private final DoubleFunction<Component> fmt;
    private final DoubleConsumer apply;

    ValueSlider(int x, int y, int width, double min, double max, double power, double step,
        double current, DoubleFunction<Component> fmt, DoubleConsumer apply) {
      // The starting position comes from SettingMath.position with the same power that value later
      // uses, so the first face maps back to current. updateMessage runs last because it needs fmt
      // and the bounds, which are set only after super returns.
      super(x, y, width, 20, Component.empty(), SettingMath.position(current, min, max, power));
      this.min = min;
      this.max = max;
      this.power = power;
      this.step = step;
      this.fmt = fmt;
      this.apply = apply;
      updateMessage();
    }

    private double actual() {
      // this.value is the slider's position from 0 to 1. It is mapped through the power curve to a
      // raw value and then snapped to step within min and max, so both the face and the applied
      // value are snapped.
      return SettingMath.snap(SettingMath.value(this.value, min, max, power), step, min, max);
    }

    @Override
    protected void updateMessage() {
      // The face always shows the snapped value through fmt, never the raw position.
      setMessage(fmt.apply(actual()));
    }

    @Override
    protected void applyValue() {
      // In Num, apply is setNumber, so each drag step goes through Setting.set and writes only
      // when the snapped value actually changes.
      apply.accept(actual());
    }
  }

  //endregion
}
