/*
 * Runs the serum's aftermath: a timed Crash of Weakness II and Slowness II, and the overdose that
 * forces one. The server keeps each player's Crash as an end game time in CRASH. crash sets it,
 * tick expires it and plays the heartbeat, and every change is pushed to the player in a
 * HeroStatePacket so the client can answer crashing from its mirror. Deaths wipe the Crash,
 * non-death clones carry it to the new player object, and leave and onLogin park it in persistent
 * data across a logout.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.HeroStatePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.MilkProof;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** How a hero's serum ends — the Crash and the overdose.
 *
 * <p>The Crash timer is kept on the server; the client holds only a mirror of the local player's
 * timer, written from the state packet. */
public final class HeroEnding {

  private HeroEnding() {}

  /** Server-side Crash end times, by player, in game ticks. Weakly keyed. */
  private static final Map<Player, Long> CRASH =
      Collections.synchronizedMap(EntityKeys.weakMap());

  /** Persistent-data key carrying a Crash owed across a logout — see {@link #leave} and
   * {@link #onLogin}. */
  private static final String SAVED = "visceral_hero_crash";
  /** Effect amplifier for the Crash: Weakness II / Slowness II. */
  private static final int HEAVY = 1; // amplifier II

  /** Client mirror of the local player's Crash end. Written only from the sync packet. */
  private static long clientCrashEnds;

  // ----------------------------------------------------------------------------------------------
  // Crashing state
  // ----------------------------------------------------------------------------------------------

  /** Is {@code e} in their Crash now? Server: the table; client: the synced mirror. */
  public static boolean crashing(Entity e) { return crashLeft(e) > 0; }

  /** Ticks until {@code e}'s Crash lifts, {@code 0} when not crashing. */
  public static int crashLeft(Entity e) {
    // Both sides read the same game clock: an end of 1200 at game time 1000 leaves 200 ticks, and
    // a past end gives 0 rather than a negative count.
    long now = e.level().getGameTime();
    if (e.level().isClientSide()) return (int) Math.max(0, clientCrashEnds - now);
    // An empty table skips the map lookup, which is the usual case when nobody is crashing.
    Long end = CRASH.isEmpty() ? null : CRASH.get(e);
    return end == null ? 0 : (int) Math.max(0, end - now);
  }

  /** Whether anyone on this server is crashing. */
  static boolean anyone() { return !CRASH.isEmpty(); }

  // ----------------------------------------------------------------------------------------------
  // The Crash
  // ----------------------------------------------------------------------------------------------

  /** Starts a Crash on {@code player} for {@code ticks}: Weakness and Slowness, and the timer sent to
   * their client. */
  public static void crash(ServerPlayer player, int ticks) {
    // Stores an end time, not a count: at game time 5000 a 1000-tick Crash ends at 6000. A second
    // call overwrites the end and applies both effects again.
    CRASH.put(player, player.level().getGameTime() + ticks);
    weigh(player, MobEffects.WEAKNESS, ticks);
    weigh(player, MobEffects.MOVEMENT_SLOWDOWN, ticks);
    tellOwn(player, ticks);
  }

  private static void weigh(ServerPlayer player, Holder<MobEffect> effect, int ticks) {
    // Amplifier HEAVY, not ambient, no particles, but with an icon shown; it lasts as many ticks
    // as the timer was set for.
    var e = new MobEffectInstance(effect, ticks, HEAVY, false, false, true);
    MilkProof.mark(e); // milk can't shed a Crash
    player.addEffect(e);
  }

  /** Sends the player their own Crash time left. */
  private static void tellOwn(ServerPlayer player, int ticks) {
    // The time left rides in the last field; 0 is sent whenever the Crash is over.
    VisceralNetwork.sendTo(player,
        new HeroStatePacket(player.getId(), 0, false, 0, ticks));
  }

  /** Ends a Crash early, with its effects removed. */
  public static void clear(ServerPlayer player) {
    // Effects are removed and the client told only when a Crash was actually on record.
    if (CRASH.remove(player) != null) {
      player.removeEffect(MobEffects.WEAKNESS);
      player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
      tellOwn(player, 0);
    }
  }

  /** Server tick: ends a run-out Crash, and plays the heartbeat near its end. */
  static void tick(ServerPlayer player) {
    int left = crashLeft(player);
    if (left <= 0) {
      // The entry lingers until this tick sees its end has passed; it is then dropped and the
      // client is sent 0.
      if (CRASH.containsKey(player)) { CRASH.remove(player); tellOwn(player, 0); }
      return;
    }
    // Heartbeat every 36 ticks through the last 600 ticks of the Crash.
    if (left <= 600 && left % 36 == 0) {
      // 600 is not a multiple of 36, so the first beat comes at 576 ticks left, then 540, 504 and
      // so on down to 36.
      player.playNotifySound(VisceralSounds.get("hero.heartbeat"), SoundSource.PLAYERS, 0.8F, 0.65F);
    }
  }

  /** A death clears the Crash, both the live timer and any saved one. Ignored when the death event
   * was cancelled. */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onDeath(LivingDeathEvent event) {
    // Registered at the lowest priority so that it sees a cancellation made by any other handler.
    if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
    CRASH.remove(player);
    // The saved key goes too, so a death never leaves a Crash to resume at the next login.
    player.getPersistentData().remove(SAVED);
    tellOwn(player, 0);
  }

  @SubscribeEvent
  public static void onClone(PlayerEvent.Clone event) {
    // Only a clone that is not from a death moves the entry to the new player object; after a
    // death, onDeath has already cleared it.
    if (!event.isWasDeath()) EntityKeys.move(CRASH, event.getOriginal(), event.getEntity());
  }

  @SubscribeEvent
  public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    // A player still crashing is sent the time left again after a dimension change, so the client
    // mirror matches the table.
    if (event.getEntity() instanceof ServerPlayer player && crashing(player))
      tellOwn(player, crashLeft(player));
  }

  @SubscribeEvent
  public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    // Likewise on the respawn after the End is conquered.
    if (event.isEndConquered() && event.getEntity() instanceof ServerPlayer player && crashing(player))
      tellOwn(player, crashLeft(player));
  }

  /** Test-only: forgets the player's Crash without any other effect. */
  public static void testForget(ServerPlayer player) {
    CRASH.remove(player);
  }

  /** Forgets every Crash. */
  static void clearAll() {
    CRASH.clear();
  }

  public static void setClient(long gameTime, int crashLeft) {
    // gameTime 1000 and crashLeft 200 give an end of 1200; zero or less switches the mirror off.
    clientCrashEnds = crashLeft <= 0 ? 0 : gameTime + crashLeft;
  }

  static void clearClient() {
    clientCrashEnds = 0;
  }

  // ----------------------------------------------------------------------------------------------
  // Overdose
  // ----------------------------------------------------------------------------------------------

  /** An overdose: the serum ends, health is halved, the player is knocked down in darkness and then
   * crashes hard. */
  public static void overdose(ServerPlayer player) {
    // The serum ends first, and the old Crash entry is dropped so the 1000-tick Crash below starts
    // fresh.
    HeroSerum.end(player, false);
    CRASH.remove(player);
    // Halved but never below 1: 1.5 health becomes 1, not 0.75.
    player.setHealth(Math.max(1, player.getHealth() * 0.5F));
    // The knockdown and the Darkness both last 400 ticks.
    Knockdowns.holdDown(player, 400);
    player.addEffect(new MobEffectInstance(
        MobEffects.DARKNESS, 400, 0, false, false, false));
    crash(player, 1000);
    HeroSerum.sound(player, "hero.flatline", 1.5F, 1.0F);
    player.displayClientMessage(Component.translatable("visceral.hero.overdose"), true);
  }

  // ----------------------------------------------------------------------------------------------
  // Persistence
  // ----------------------------------------------------------------------------------------------

  /** On leaving, saves the Crash left (or a full 600 ticks when one is owed) to the player's
   * persistent data, to be resumed at the next login. */
  static void leave(ServerPlayer player, boolean owed) {
    int left = crashLeft(player);
    CRASH.remove(player);
    if (owed || left > 0) {
      // An owed Crash is always saved as 600 ticks, whatever was left; otherwise the exact ticks
      // remaining are saved, so 250 left resumes as 250.
      player.getPersistentData().putInt(HeroEnding.SAVED, owed ? 600 : left);
    }
  }

  /** Resumes a saved Crash when the player joins. */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (event.getEntity() instanceof ServerPlayer player
        && player.getPersistentData().contains(HeroEnding.SAVED)) {
      int left = player.getPersistentData().getInt(HeroEnding.SAVED);
      // The key is removed before the Crash restarts, so the saved value is used only once
      // whatever crash does.
      player.getPersistentData().remove(HeroEnding.SAVED);
      if (left > 0) LogOnce.guard("a hero's Crash as they join", () -> crash(player, left));
    }
  }
}
