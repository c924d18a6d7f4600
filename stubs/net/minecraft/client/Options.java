/*
 * Stand-in for the host's net.minecraft.client.Options: only the members the mod calls.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public boolean onboardAccessibility;
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> damageTiltStrength = new OptionInstance<>(1.0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    /**
     * Never filled, so every source reads 1.0; the host keeps a settable option per source.
     */
    private final Map<SoundSource, Float> volumes = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> damageTiltStrength() { return damageTiltStrength; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Boolean> operatorItemsTab() { return operatorItemsTab; }
    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }
}
