/*
 * Holds one replaceable client receiver for blood packets. Common code calls client() and forwards
 * packets to it, and the client side swaps in its own receiver through install. Until then every
 * call goes to a receiver that ignores the packet.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.net.BloodDripPacket;
import dev.tomer.visceral.net.BodyBloodPacket;
import dev.tomer.visceral.net.FireWaterPacket;
import dev.tomer.visceral.net.MachineBloodPacket;
import dev.tomer.visceral.net.SkinBloodPacket;
import dev.tomer.visceral.net.SwingBloodPacket;
import dev.tomer.visceral.net.WaterBloodPacket;

/**
 * Receivers for the inbound blood packets, installed by the client so that no client class
 * is referenced from common code. Does nothing until installed.
 */
public final class BloodHooks {

    private BloodHooks() {}

    /** Client-side blood packet receiver. */
    public interface Client {
        void onSkin(SkinBloodPacket packet);
        void onWater(WaterBloodPacket packet);
        void onMachine(MachineBloodPacket packet);
        void onBody(BodyBloodPacket packet);
        /**
         * Receivers may leave out drips, swings and fire in water; these three do nothing by
         * default.
         */
        default void onDrips(BloodDripPacket packet) {}
        default void onSwing(SwingBloodPacket packet) {}
        default void onFireWater(FireWaterPacket packet) {}
    }

    private static final Client NONE = new Client() {
        @Override public void onSkin(SkinBloodPacket p) {}
        @Override public void onWater(WaterBloodPacket p) {}
        @Override public void onMachine(MachineBloodPacket p) {}
        @Override public void onBody(BodyBloodPacket p) {}
    };

    /**
     * Volatile, so a receiver installed on one thread is seen by packet handling on another; the
     * last install wins.
     */
    private static volatile Client client = NONE;

    public static Client client() { return client; }

    public static void install(Client impl) { client = impl; }
}
