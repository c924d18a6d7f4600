/*
 * Stand-in for the host's net.minecraft.util.RandomSource: a source of random numbers, only the members the mod calls.
 */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong()); }
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return r.nextInt(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public double nextGaussian() { return r.nextGaussian(); }
            @Override public void setSeed(long seed) { r.setSeed(seed); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    void setSeed(long seed);
    default int nextInt(int lo, int hi) { return lo + nextInt(hi - lo); }
    default int nextIntBetweenInclusive(int lo, int hi) { return lo + nextInt(hi - lo + 1); }
    default double triangle(double mid, double spread) { return mid + spread * (nextDouble() - nextDouble()); }
}
