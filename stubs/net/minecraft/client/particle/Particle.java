/*
 * Stand-in for the host's net.minecraft.client.particle.Particle: only the members the mod calls.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/** A moving point with a lifetime; the stand-in moves it freely, without block collisions. */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll, oRoll;
    protected float friction = 0.98F;
    private AABB bb;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * Unlike the game's particle, this never slows sideways on the ground, since nothing here sets
     * onGround.
     */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return;
        setBoundingBox(getBoundingBox().move(dx, dy, dz));
        x += dx;
        y += dy;
        z += dz;
    }

    public abstract ParticleRenderType getRenderType();

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float alpha) { this.alpha = alpha; }

    protected void setSize(float width, float height) {
        bbWidth = width;
        bbHeight = height;
        if (bb != null) setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w));
    }

    /**
     * Always full bright here; the game's particle reads the light at its block, or 0 where that
     * chunk is not loaded.
     */
    protected int getLightColor(float partialTick) { return LightTexture.FULL_BRIGHT; }

    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
}
