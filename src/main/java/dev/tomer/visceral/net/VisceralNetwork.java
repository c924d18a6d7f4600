/*
 * Registers the mod's packet types on one shared channel, each with an explicit numeric id, an
 * encoder, a decoder and a handler, and provides server-side helpers that send a packet to one
 * player, to every player tracking an entity, or to every player within a radius. register() fills
 * the channel once. Each entry passes through message(), which hands the id to IDS, appends the
 * type to PACKETS and opens the channel's builder. Every send path ends in sendIfPresent, which
 * silently drops the packet for players whose connection lacks the channel. Three volatile hooks
 * let tests observe sends per call, per tracker and per delivery attempt.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.Humans;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.net.NetworkDirection;
import dev.tomer.visceral.platform.net.SimpleChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The single Visceral channel: packet registration and the helpers that deliver packets to players
 * whose connection has the channel.
 */
public final class VisceralNetwork {

	/**
	 * Protocol string handed to the channel at construction, alongside the channel id.
	 */
	public static final String PROTOCOL = "116-release";

	/**
	 * Created during class initialisation, so it exists before register() adds any message to it;
	 * every helper below sends through this one instance.
	 */
	public static final SimpleChannel CHANNEL = new SimpleChannel(Visceral.id("main"), PROTOCOL);

	/**
	 * Receives every id and simple class name passed through message(), before the channel's
	 * builder is opened for that id.
	 */
	static final PacketIds IDS = new PacketIds();

	/**
	 * Guards register() so that only the first call does any work; it is a plain static field with
	 * no locking, so the guarantee depends on callers not racing on the first call.
	 */
	private static boolean registered;

	/** test hook: called for every tracking player a packet is sent to by {@link #sendToTrackers}. */
	public static volatile BiConsumer<ServerPlayer, Object> toldForTests;

	/** test hook: called once per {@link #sendToTrackers} or {@link #sendTo} call. */
	public static volatile BiConsumer<Entity, Object> sentForTests;

	/** test hook: called for every player a packet is about to be delivered to. */
	public static volatile BiConsumer<ServerPlayer, Object> deliveredForTests;

	/**
	 * Private and empty, so the class is never instantiated and is used only through its static
	 * members.
	 */
	private VisceralNetwork() {
	}

	/** claims the id, records the type and starts a builder with a fixed direction. */
	private static <M> SimpleChannel.MessageBuilder<M> message(Class<M> type, int id, NetworkDirection direction) {
		// Claims the id before the builder is opened, so IDS sees each id in the same order the
		// entries run in register().
		IDS.claim(id, type.getSimpleName());
		// The type is recorded as soon as message() is called, whether or not the caller later
		// finishes the builder with add(); in register() every entry does call add().
		PACKETS.add(type);
		// The returned builder still needs its encoder, decoder, handler and add() before the
		// message is complete.
		return CHANNEL.messageBuilder(type, id, direction);
	}

	/** claims the id, records the type and starts a builder without a fixed direction. */
	private static <M> SimpleChannel.MessageBuilder<M> message(Class<M> type, int id) {
		// Same claim-then-record order as the three-argument overload; only the builder call
		// differs.
		IDS.claim(id, type.getSimpleName());
		PACKETS.add(type);
		// No direction is passed, so this call does not restrict the message to a single
		// direction.
		return CHANNEL.messageBuilder(type, id);
	}

	/** every registered message type, in registration order. */
	public static List<Class<?>> packets() {
		// A read-only view over PACKETS rather than a copy, so a list obtained before register()
		// finishes will also show types added afterwards.
		return Collections.unmodifiableList(PACKETS);
	}

	/**
	 * Initialised during class initialisation along with the other static fields, so it is
	 * non-null by the time register() or packets() can run, even though it is declared below the
	 * methods that use it.
	 */
	private static final List<Class<?>> PACKETS = new ArrayList<>();

	/** registers every packet; calls after the first do nothing. */
	public static void register() {
		// Returns before anything is claimed again, so a repeat call never hands the same ids to
		// IDS or the channel a second time.
		if (registered) {
			return;
		}
		// The flag is set before any registration runs, so a nested call made during
		// Humans.packets.run() returns at once. It also means that if a later step throws, later
		// calls do not retry.
		registered = true;

		// Runs before any Visceral message is added, so anything registered by this step comes
		// first in the channel, and any ids it claims are taken before the ones below.
		Humans.packets.run();

		// Every entry follows the same pattern: the packet class's encode, decode and handle
		// method references are wired into the builder, and add() finalises the entry. The number
		// is the message id, and the direction argument fixes which way the entry travels.
		message(ImpactPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ImpactPacket::encode).decoder(ImpactPacket::decode).consumerNetworkThread(ImpactPacket::handle).add();
		message(DownedPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(DownedPacket::encode).decoder(DownedPacket::decode).consumerNetworkThread(DownedPacket::handle).add();
		message(LimbPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(LimbPacket::encode).decoder(LimbPacket::decode).consumerNetworkThread(LimbPacket::handle).add();
		message(FlingPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(FlingPacket::encode).decoder(FlingPacket::decode).consumerNetworkThread(FlingPacket::handle).add();
		message(CripplePacket.class, 4, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CripplePacket::encode).decoder(CripplePacket::decode).consumerNetworkThread(CripplePacket::handle).add();
		// PLAY_TO_SERVER entries such as this one are the client-to-server messages; the
		// surrounding PLAY_TO_CLIENT entries go the other way.
		message(HitShapePacket.class, 5, NetworkDirection.PLAY_TO_SERVER)
			.encoder(HitShapePacket::encode).decoder(HitShapePacket::decode).consumerNetworkThread(HitShapePacket::handle).add();
		message(LiveShapePacket.class, 6, NetworkDirection.PLAY_TO_SERVER)
			.encoder(LiveShapePacket::encode).decoder(LiveShapePacket::decode).consumerNetworkThread(LiveShapePacket::handle).add();
		message(ReviveSplashPacket.class, 7, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ReviveSplashPacket::encode).decoder(ReviveSplashPacket::decode).consumerNetworkThread(ReviveSplashPacket::handle).add();
		message(RevivedPacket.class, 8, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(RevivedPacket::encode).decoder(RevivedPacket::decode).consumerNetworkThread(RevivedPacket::handle).add();
		message(RevivePacket.class, 9, NetworkDirection.PLAY_TO_SERVER)
			.encoder(RevivePacket::encode).decoder(RevivePacket::decode).consumerNetworkThread(RevivePacket::handle).add();
		message(LivingChemPacket.class, 10, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(LivingChemPacket::encode).decoder(LivingChemPacket::decode).consumerNetworkThread(LivingChemPacket::handle).add();
		message(CorpseChemPacket.class, 11, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CorpseChemPacket::encode).decoder(CorpseChemPacket::decode).consumerNetworkThread(CorpseChemPacket::handle).add();
		message(InjectCorpsePacket.class, 12, NetworkDirection.PLAY_TO_SERVER)
			.encoder(InjectCorpsePacket::encode).decoder(InjectCorpsePacket::decode).consumerNetworkThread(InjectCorpsePacket::handle).add();
		message(ShockwaveFxPacket.class, 13, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ShockwaveFxPacket::encode).decoder(ShockwaveFxPacket::decode).consumerNetworkThread(ShockwaveFxPacket::handle).add();
		message(TransformPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(TransformPacket::encode).decoder(TransformPacket::decode).consumerNetworkThread(TransformPacket::handle).add();
		message(WoundedPacket.class, 15, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(WoundedPacket::encode).decoder(WoundedPacket::decode).consumerNetworkThread(WoundedPacket::handle).add();
		message(MaterialSyncPacket.class, 16, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MaterialSyncPacket::encode).decoder(MaterialSyncPacket::decode).consumerNetworkThread(MaterialSyncPacket::handle).add();
		message(LootBodyPacket.class, 17, NetworkDirection.PLAY_TO_SERVER)
			.encoder(LootBodyPacket::encode).decoder(LootBodyPacket::decode).consumerNetworkThread(LootBodyPacket::handle).add();
		message(DeathGearPacket.class, 18, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(DeathGearPacket::encode).decoder(DeathGearPacket::decode).consumerNetworkThread(DeathGearPacket::handle).add();
		// Ids need not be in numeric order (47, then 44, then 50). Each message's id comes from
		// the number passed, not from its position here; the order of entries only affects the
		// order shown by packets().
		message(GrabPosePacket.class, 47, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(GrabPosePacket::encode).decoder(GrabPosePacket::decode).consumerNetworkThread(GrabPosePacket::handle).add();
		message(GrabMobPacket.class, 44, NetworkDirection.PLAY_TO_SERVER)
			.encoder(GrabMobPacket::encode).decoder(GrabMobPacket::decode).consumerNetworkThread(GrabMobPacket::handle).add();
		message(RiseStartPacket.class, 50, NetworkDirection.PLAY_TO_SERVER)
			.encoder(RiseStartPacket::encode).decoder(RiseStartPacket::decode).consumerNetworkThread(RiseStartPacket::handle).add();
		message(GrabReplyPacket.class, 51, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(GrabReplyPacket::encode).decoder(GrabReplyPacket::decode).consumerNetworkThread(GrabReplyPacket::handle).add();
		message(DownClockPacket.class, 80, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(DownClockPacket::encode).decoder(DownClockPacket::decode).consumerNetworkThread(DownClockPacket::handle).add();
		message(StrugglePacket.class, 81, NetworkDirection.PLAY_TO_SERVER)
			.encoder(StrugglePacket::encode).decoder(StrugglePacket::decode).consumerNetworkThread(StrugglePacket::handle).add();
		message(SleepingPacket.class, 82, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SleepingPacket::encode).decoder(SleepingPacket::decode).consumerNetworkThread(SleepingPacket::handle).add();
		message(HeroStatePacket.class, 90, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroStatePacket::encode).decoder(HeroStatePacket::decode).consumerNetworkThread(HeroStatePacket::handle).add();
		message(HeroFlyPacket.class, 91, NetworkDirection.PLAY_TO_SERVER)
			.encoder(HeroFlyPacket::encode).decoder(HeroFlyPacket::decode).consumerNetworkThread(HeroFlyPacket::handle).add();
		message(HeroGripPacket.class, 92, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroGripPacket::encode).decoder(HeroGripPacket::decode).consumerNetworkThread(HeroGripPacket::handle).add();
		message(HeroLaunchPacket.class, 93, NetworkDirection.PLAY_TO_SERVER)
			.encoder(HeroLaunchPacket::encode).decoder(HeroLaunchPacket::decode).consumerNetworkThread(HeroLaunchPacket::handle).add();
		message(HeroFxPacket.class, 94, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroFxPacket::encode).decoder(HeroFxPacket::decode).consumerNetworkThread(HeroFxPacket::handle).add();
		message(HeroPowerPacket.class, 95, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroPowerPacket::encode).decoder(HeroPowerPacket::decode).consumerNetworkThread(HeroPowerPacket::handle).add();
		message(HeroAskPacket.class, 96, NetworkDirection.PLAY_TO_SERVER)
			.encoder(HeroAskPacket::encode).decoder(HeroAskPacket::decode).consumerNetworkThread(HeroAskPacket::handle).add();
		message(HeroBreakPacket.class, 97, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroBreakPacket::encode).decoder(HeroBreakPacket::decode).consumerNetworkThread(HeroBreakPacket::handle).add();
		message(HeroRefusedPacket.class, 98, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroRefusedPacket::encode).decoder(HeroRefusedPacket::decode).consumerNetworkThread(HeroRefusedPacket::handle).add();
		message(ShotPathPacket.class, 99, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ShotPathPacket::encode).decoder(ShotPathPacket::decode).consumerNetworkThread(ShotPathPacket::handle).add();
		message(BodyHandledPacket.class, 103, NetworkDirection.PLAY_TO_SERVER)
			.encoder(BodyHandledPacket::encode).decoder(BodyHandledPacket::decode).consumerNetworkThread(BodyHandledPacket::handle).add();
		message(BodyTouchedPacket.class, 104, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyTouchedPacket::encode).decoder(BodyTouchedPacket::decode).consumerNetworkThread(BodyTouchedPacket::handle).add();
		message(ThrowSpeedPacket.class, 112, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ThrowSpeedPacket::encode).decoder(ThrowSpeedPacket::decode).consumerNetworkThread(ThrowSpeedPacket::handle).add();
		message(CrushPacket.class, 118, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CrushPacket::encode).decoder(CrushPacket::decode).consumerNetworkThread(CrushPacket::handle).add();
		// This is the first entry to use the two-argument message(), so no direction is fixed for
		// it. The same applies to the later entries that omit a NetworkDirection, such as ids 89,
		// 76, 77, 79, 110, 34, 43, 56, 116 and 70.
		message(GiantPartsPacket.class, 119)
			.encoder(GiantPartsPacket::encode).decoder(GiantPartsPacket::decode).consumerNetworkThread(GiantPartsPacket::handle).add();

		// Later groups append to the same channel. Any new entry needs an id not already passed to
		// message() here or claimed during the Humans step, since IDS receives every id through
		// claim().
		message(FallGorePacket.class, 52, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(FallGorePacket::encode).decoder(FallGorePacket::decode).consumerNetworkThread(FallGorePacket::handle).add();
		message(TieSyncPacket.class, 54, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(TieSyncPacket::encode).decoder(TieSyncPacket::decode).consumerNetworkThread(TieSyncPacket::handle).add();
		message(TieActionPacket.class, 55, NetworkDirection.PLAY_TO_SERVER)
			.encoder(TieActionPacket::encode).decoder(TieActionPacket::decode).consumerNetworkThread(TieActionPacket::handle).add();
		// Registered without a direction, like GiantPartsPacket above.
		message(CorpseTiePacket.class, 89)
			.encoder(CorpseTiePacket::encode).decoder(CorpseTiePacket::decode).consumerNetworkThread(CorpseTiePacket::handle).add();
		message(HeroScorchPacket.class, 53, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroScorchPacket::encode).decoder(HeroScorchPacket::decode).consumerNetworkThread(HeroScorchPacket::handle).add();
		message(LimpPacket.class, 105, NetworkDirection.PLAY_TO_SERVER)
			.encoder(LimpPacket::encode).decoder(LimpPacket::decode).consumerNetworkThread(LimpPacket::handle).add();
		message(ArrowPullPacket.class, 106, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ArrowPullPacket::encode).decoder(ArrowPullPacket::decode).consumerNetworkThread(ArrowPullPacket::handle).add();
		message(ArrowPulledPacket.class, 107, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ArrowPulledPacket::encode).decoder(ArrowPulledPacket::decode).consumerNetworkThread(ArrowPulledPacket::handle).add();
		message(ShieldShapePacket.class, 108, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ShieldShapePacket::encode).decoder(ShieldShapePacket::decode).consumerNetworkThread(ShieldShapePacket::handle).add();

		message(InjuryPacket.class, 58, NetworkDirection.PLAY_TO_SERVER)
			.encoder(InjuryPacket::encode).decoder(InjuryPacket::decode).consumerNetworkThread(InjuryPacket::handle).add();

		message(InjuryListPacket.class, 83, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(InjuryListPacket::encode).decoder(InjuryListPacket::decode).consumerNetworkThread(InjuryListPacket::handle).add();

		message(ArrowGripPacket.class, 109, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ArrowGripPacket::encode).decoder(ArrowGripPacket::decode).consumerNetworkThread(ArrowGripPacket::handle).add();

		message(MaterialFormPacket.class, 71, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MaterialFormPacket::encode).decoder(MaterialFormPacket::decode).consumerNetworkThread(MaterialFormPacket::handle).add();
		message(SandPacket.class, 72, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SandPacket::encode).decoder(SandPacket::decode).consumerNetworkThread(SandPacket::handle).add();
		message(SandKitPacket.class, 76)
			.encoder(SandKitPacket::encode).decoder(SandKitPacket::decode).consumerNetworkThread(SandKitPacket::handle).add();
		message(SandPowerPacket.class, 77)
			.encoder(SandPowerPacket::encode).decoder(SandPowerPacket::decode).consumerNetworkThread(SandPowerPacket::handle).add();
		message(SandControlPacket.class, 78, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SandControlPacket::encode).decoder(SandControlPacket::decode).consumerNetworkThread(SandControlPacket::handle).add();
		message(SandEatPacket.class, 79)
			.encoder(SandEatPacket::encode).decoder(SandEatPacket::decode).consumerNetworkThread(SandEatPacket::handle).add();
		message(CarnivorePacket.class, 88, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CarnivorePacket::encode).decoder(CarnivorePacket::decode).consumerNetworkThread(CarnivorePacket::handle).add();
		message(MimicPacket.class, 87, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MimicPacket::encode).decoder(MimicPacket::decode).consumerNetworkThread(MimicPacket::handle).add();
		message(CarnivoreKeyPacket.class, 114, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CarnivoreKeyPacket::encode).decoder(CarnivoreKeyPacket::decode).consumerNetworkThread(CarnivoreKeyPacket::handle).add();
		message(CarnivoreHungerPacket.class, 19, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CarnivoreHungerPacket::encode).decoder(CarnivoreHungerPacket::decode).consumerNetworkThread(CarnivoreHungerPacket::handle).add();

		message(SandFormPacket.class, 69, NetworkDirection.PLAY_TO_SERVER)
			.encoder(SandFormPacket::encode).decoder(SandFormPacket::decode).consumerNetworkThread(SandFormPacket::handle).add();
		message(HardCrackPacket.class, 73, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HardCrackPacket::encode).decoder(HardCrackPacket::decode).consumerNetworkThread(HardCrackPacket::handle).add();
		message(ChemStatePacket.class, 100, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ChemStatePacket::encode).decoder(ChemStatePacket::decode).consumerNetworkThread(ChemStatePacket::handle).add();
		message(ChemFxPacket.class, 101, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ChemFxPacket::encode).decoder(ChemFxPacket::decode).consumerNetworkThread(ChemFxPacket::handle).add();
		message(ChemLandingPacket.class, 102, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ChemLandingPacket::encode).decoder(ChemLandingPacket::decode).consumerNetworkThread(ChemLandingPacket::handle).add();
		message(CarcassPacket.class, 113, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CarcassPacket::encode).decoder(CarcassPacket::decode).consumerNetworkThread(CarcassPacket::handle).add();
		// No direction is fixed for this entry, so unlike its PLAY_TO_CLIENT neighbours it is not
		// restricted to one way.
		message(PlayerBloodPacket.class, 110)
			.encoder(PlayerBloodPacket::encode).decoder(PlayerBloodPacket::decode).consumerNetworkThread(PlayerBloodPacket::handle).add();

		message(MendBodyPacket.class, 115, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MendBodyPacket::encode).decoder(MendBodyPacket::decode).consumerNetworkThread(MendBodyPacket::handle).add();

		message(BluntPacket.class, 74, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BluntPacket::encode).decoder(BluntPacket::decode).consumerNetworkThread(BluntPacket::handle).add();
		message(GrabTugPacket.class, 75, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(GrabTugPacket::encode).decoder(GrabTugPacket::decode).consumerNetworkThread(GrabTugPacket::handle).add();

		message(BodyOwnerPacket.class, 30, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyOwnerPacket::encode).decoder(BodyOwnerPacket::decode).consumerNetworkThread(BodyOwnerPacket::handle).add();
		message(PoseStreamPacket.class, 32, NetworkDirection.PLAY_TO_SERVER)
			.encoder(PoseStreamPacket::encode).decoder(PoseStreamPacket::decode).consumerNetworkThread(PoseStreamPacket::handle).add();
		message(PoseRelayPacket.class, 33, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(PoseRelayPacket::encode).decoder(PoseRelayPacket::decode).consumerNetworkThread(PoseRelayPacket::handle).add();
		message(BodyRecordPacket.class, 46, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyRecordPacket::encode).decoder(BodyRecordPacket::decode).consumerNetworkThread(BodyRecordPacket::handle).add();
		message(CorpseHitPacket.class, 48, NetworkDirection.PLAY_TO_SERVER)
			.encoder(CorpseHitPacket::encode).decoder(CorpseHitPacket::decode).consumerNetworkThread(CorpseHitPacket::handle).add();
		message(CarvePacket.class, 49, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(CarvePacket::encode).decoder(CarvePacket::decode).consumerNetworkThread(CarvePacket::handle).add();
		message(BodyGearPacket.class, 29, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyGearPacket::encode).decoder(BodyGearPacket::decode).consumerNetworkThread(BodyGearPacket::handle).add();
		message(SizePacket.class, 86, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SizePacket::encode).decoder(SizePacket::decode).consumerNetworkThread(SizePacket::handle).add();
		message(SlimeBroodPacket.class, 85, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SlimeBroodPacket::encode).decoder(SlimeBroodPacket::decode).consumerNetworkThread(SlimeBroodPacket::handle).add();
		message(PumpkinBurstPacket.class, 28, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(PumpkinBurstPacket::encode).decoder(PumpkinBurstPacket::decode).consumerNetworkThread(PumpkinBurstPacket::handle).add();
		message(ArmourCoveragePacket.class, 23, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ArmourCoveragePacket::encode).decoder(ArmourCoveragePacket::decode).consumerNetworkThread(ArmourCoveragePacket::handle).add();
		message(RagdollImpactPacket.class, 22, NetworkDirection.PLAY_TO_SERVER)
			.encoder(RagdollImpactPacket::encode).decoder(RagdollImpactPacket::decode).consumerNetworkThread(RagdollImpactPacket::handle).add();
		message(HeroSlamPacket.class, 20, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(HeroSlamPacket::encode).decoder(HeroSlamPacket::decode).consumerNetworkThread(HeroSlamPacket::handle).add();
		message(BodyStatusPacket.class, 21, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyStatusPacket::encode).decoder(BodyStatusPacket::decode).consumerNetworkThread(BodyStatusPacket::handle).add();
		message(ArmourHitPacket.class, 31, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ArmourHitPacket::encode).decoder(ArmourHitPacket::decode).consumerNetworkThread(ArmourHitPacket::handle).add();
		message(ArmourModePacket.class, 61, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(ArmourModePacket::encode).decoder(ArmourModePacket::decode).consumerNetworkThread(ArmourModePacket::handle).add();
		message(RemainsPosePacket.class, 35, NetworkDirection.PLAY_TO_SERVER)
			.encoder(RemainsPosePacket::encode).decoder(RemainsPosePacket::decode).consumerNetworkThread(RemainsPosePacket::handle).add();
		message(RemainsBreakPacket.class, 36, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(RemainsBreakPacket::encode).decoder(RemainsBreakPacket::decode).consumerNetworkThread(RemainsBreakPacket::handle).add();
		message(FlinchPacket.class, 38, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(FlinchPacket::encode).decoder(FlinchPacket::decode).consumerNetworkThread(FlinchPacket::handle).add();
		message(SeverPacket.class, 37, NetworkDirection.PLAY_TO_SERVER)
			.encoder(SeverPacket::encode).decoder(SeverPacket::decode).consumerNetworkThread(SeverPacket::handle).add();
		message(HalloweenPacket.class, 34)
			.encoder(HalloweenPacket::encode).decoder(HalloweenPacket::decode).consumerNetworkThread(HalloweenPacket::handle).add();
		message(TetherPacket.class, 39, NetworkDirection.PLAY_TO_SERVER)
			.encoder(TetherPacket::encode).decoder(TetherPacket::decode).consumerNetworkThread(TetherPacket::handle).add();
		message(DyingPacket.class, 43)
			.encoder(DyingPacket::encode).decoder(DyingPacket::decode).consumerNetworkThread(DyingPacket::handle).add();
		message(GrabArmPacket.class, 56)
			.encoder(GrabArmPacket::encode).decoder(GrabArmPacket::decode).consumerNetworkThread(GrabArmPacket::handle).add();
		message(CoGripPacket.class, 116)
			.encoder(CoGripPacket::encode).decoder(CoGripPacket::decode).consumerNetworkThread(CoGripPacket::handle).add();
		message(SettingsPacket.class, 70)
			.encoder(SettingsPacket::encode).decoder(SettingsPacket::decode).consumerNetworkThread(SettingsPacket::handle).add();
		message(SkinBloodPacket.class, 62, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SkinBloodPacket::encode).decoder(SkinBloodPacket::decode).consumerNetworkThread(SkinBloodPacket::handle).add();
		message(WaterBloodPacket.class, 63, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(WaterBloodPacket::encode).decoder(WaterBloodPacket::decode).consumerNetworkThread(WaterBloodPacket::handle).add();
		message(MachineBloodPacket.class, 64, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(MachineBloodPacket::encode).decoder(MachineBloodPacket::decode).consumerNetworkThread(MachineBloodPacket::handle).add();
		message(BodyBloodPacket.class, 65, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BodyBloodPacket::encode).decoder(BodyBloodPacket::decode).consumerNetworkThread(BodyBloodPacket::handle).add();
		message(BloodDripPacket.class, 66, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BloodDripPacket::encode).decoder(BloodDripPacket::decode).consumerNetworkThread(BloodDripPacket::handle).add();
		message(SwingBloodPacket.class, 67, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(SwingBloodPacket::encode).decoder(SwingBloodPacket::decode).consumerNetworkThread(SwingBloodPacket::handle).add();
		message(BloodGunPacket.class, 117, NetworkDirection.PLAY_TO_SERVER)
			.encoder(BloodGunPacket::encode).decoder(BloodGunPacket::decode).consumerNetworkThread(BloodGunPacket::handle).add();
		message(FireWaterPacket.class, 84, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(FireWaterPacket::encode).decoder(FireWaterPacket::decode).consumerNetworkThread(FireWaterPacket::handle).add();
		message(ClearBloodPacket.class, 68, NetworkDirection.PLAY_TO_SERVER)
			.encoder(ClearBloodPacket::encode).decoder(ClearBloodPacket::decode).consumerNetworkThread(ClearBloodPacket::handle).add();
		message(BandagePacket.class, 57, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(BandagePacket::encode).decoder(BandagePacket::decode).consumerNetworkThread(BandagePacket::handle).add();
		// This is the last entry, so it is also the final type in packets() and the last id handed
		// to IDS.
		message(AdjustmentSyncPacket.class, 45, NetworkDirection.PLAY_TO_CLIENT)
			.encoder(AdjustmentSyncPacket::encode).decoder(AdjustmentSyncPacket::decode).consumerNetworkThread(AdjustmentSyncPacket::handle).add();
	}

	/** true when the connection is open and the other side has this channel. */
	public static boolean isPresent(Connection connection) {
		// Short-circuit order matters: when the connection has no underlying channel yet, the
		// method returns false without calling isRemotePresent. A null connection itself is not
		// handled here, so callers must check for it first, as hasMod and sendIfPresent do.
		return connection.channel() != null && CHANNEL.isRemotePresent(connection);
	}

	/** sends the packet to every player tracking the entity, including the entity itself when it is a player. */
	public static void sendToTrackers(Entity entity, Object packet) {
		// Only server levels have trackers, so on a client-side level the call does nothing at
		// all, including firing no test hook.
		if (entity.level() instanceof ServerLevel level) {
			// Fires once per call, before the tracker list is built, so tests see the send even
			// when no player tracks the entity.
			if (sentForTests != null) {
				sentForTests.accept(entity, packet);
			}
			// The hook is read into a local once, so every tracker in this loop goes to the same
			// hook even if the field is reassigned midway.
			BiConsumer<ServerPlayer, Object> told = toldForTests;
			// The list comes from trackers(), so an entity that is itself a player is included
			// exactly once.
			for (ServerPlayer player : trackers(level, entity)) {
				if (told != null) {
					// Fires for every tracker, including players whose connection lacks the
					// channel and who will therefore never receive the packet.
					told.accept(player, packet);
				}
				// Each delivery is checked per player, so a mixed group of players with and
				// without the mod gets the packet only where the channel is present.
				sendIfPresent(player, packet);
			}
			return;
		}
	}

	/** the players watching the entity's chunk, plus the entity itself when it is a player. */
	public static List<ServerPlayer> trackers(ServerLevel level, Entity entity) {
		// The false argument asks the chunk map for all players watching the chunk, not only those
		// on the edge of their view. Copying into a new ArrayList gives a mutable list that the
		// next step can append to without touching the chunk map's own data.
		List<ServerPlayer> out = new ArrayList<>(level.getChunkSource().chunkMap
				.getPlayers(entity.chunkPosition(), false));
		// The contains check stops a player entity that already watches its own chunk from being
		// listed twice. For example, if the chunk map returns [A, B] and the entity is A, the list
		// stays [A, B]; if the entity is C, the result is [A, B, C].
		if (entity instanceof ServerPlayer self && !out.contains(self)) {
			out.add(self);
		}
		// Chunk-map players come first, in the order the chunk map returned them, and a self-added
		// entity player is always last.
		return out;
	}

	/** sends the packet to every player in the level within {@code radius} of {@code at}. */
	public static void sendNear(ServerLevel level, Vec3 at, double radius, Object packet) {
		// Scans every player in this level only; players in other levels are never considered.
		for (ServerPlayer player : level.players()) {
			// Squared distances are compared so no square root is needed, and the boundary is
			// inclusive. With radius 16 the limit is 256, so a player exactly 16 blocks away is
			// included. Because the radius is squared, a negative radius acts like its positive
			// value, and a radius of 0 reaches only players standing exactly at `at`.
			if (player.distanceToSqr(at) <= radius * radius) {
				// Unlike sendTo and sendToTrackers, this path never fires sentForTests; only
				// deliveredForTests sees these sends.
				sendIfPresent(player, packet);
			}
		}
	}

	/**
	 * True only when the player has a listener and its connection carries the channel.
	 */
	public static boolean hasMod(ServerPlayer player) {
		// The explicit null check on player.connection comes first because connectionOf would
		// otherwise return null, and isPresent dereferences its argument without a null check.
		return player.connection != null && isPresent(connectionOf(player));
	}

	/** the player's connection, or null when the player has no listener yet. */
	public static Connection connectionOf(ServerPlayer player) {
		// A player without a listener has no connection yet, and returning null here is what lets
		// sendIfPresent skip that player.
		if (player.connection == null) {
			return null;
		}
		// Unwraps the listener to the underlying connection that isPresent checks against the
		// channel.
		return player.connection.getConnection();
	}

	/**
	 * Sends to a single player, reporting the player as the entity to sentForTests so tests see
	 * one hook call per sendTo, just as with sendToTrackers.
	 */
	public static void sendTo(ServerPlayer player, Object packet) {
		// The hook fires whether or not the player's connection has the channel.
		if (sentForTests != null) {
			sentForTests.accept(player, packet);
		}
		sendIfPresent(player, packet);
	}

	/** delivers only when the player's connection exists and has the channel; otherwise drops the packet. */
	private static void sendIfPresent(ServerPlayer player, Object packet) {
		// Read once into a local so the null check and the call use the same hook. It fires before
		// the presence check, so it also sees packets that end up dropped.
		BiConsumer<ServerPlayer, Object> delivered = deliveredForTests;
		if (delivered != null) {
			delivered.accept(player, packet);
		}
		// A null connection becomes an empty Optional, and a connection without the channel is
		// filtered out. In both cases the packet is dropped without an error, and only a
		// connection that passes reaches CHANNEL.sendTo.
		Optional.ofNullable(connectionOf(player)).filter(VisceralNetwork::isPresent)
				.ifPresent(c -> CHANNEL.sendTo(player, packet));
	}
}
