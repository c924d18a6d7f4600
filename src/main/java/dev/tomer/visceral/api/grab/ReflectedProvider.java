/*
 * Adapts an object that only mirrors the GrabProvider methods so the registry can treat it like a
 * real provider. The of method looks up all five public methods once, checking their parameter
 * types and, for the three that return a value, the exact return type. Any mismatch becomes a
 * NoSuchMethodException, which the registry turns into a refusal. Each interface method then
 * forwards its arguments to the stored Method through call, boxing primitives on the way in and
 * casting the result on the way out.
 */
package dev.tomer.visceral.api.grab;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * A {@link GrabProvider} reached through reflection: any object carrying the
 * {@link GrabProvider} method shapes is accepted, and the methods are looked up
 * once when it is wrapped. Objects lacking a method, or whose method returns
 * the wrong type, are refused at registration.
 */
final class ReflectedProvider implements GrabProvider {

    private final Object target;
    private final Method pick;
    private final Method grab;
    private final Method grip;
    private final Method gripPoint;
    private final Method release;

    private ReflectedProvider(Object target,
            Method pick, Method grab, Method grip, Method gripPoint, Method release) {
        this.target = target;
        this.pick = pick;
        this.grab = grab;
        this.grip = grip;
        this.gripPoint = gripPoint;
        this.release = release;
    }

    /** Wrap {@code o}, or throw if a required method is missing or mis-shaped. */
    static ReflectedProvider of(Object o) throws NoSuchMethodException {
        Class<?> c = o.getClass();
        return new ReflectedProvider(o,
                method(c, "pick", double[].class, Vec3.class, Vec3.class, double.class),
                method(c, "grab", boolean.class, long.class, Vec3.class),
                method(c, "grip", null, long.class, Vec3.class, Vec3.class, double.class),
                method(c, "gripPoint", Vec3.class, long.class, float.class),
                method(c, "release", null, long.class, Vec3.class));
    }

    /**
     * getMethod finds only public methods, inherited ones included, with exactly these parameter
     * types. A null returns skips the return check, so grip and release may return anything, even
     * though the interface declares them void.
     */
    private static Method method(Class<?> c, String name, @Nullable Class<?> returns,
            Class<?>... params) throws NoSuchMethodException {
        Method m = c.getMethod(name, params);
        if (returns != null && m.getReturnType() != returns) {
            throw new NoSuchMethodException(
                    name + " returns " + m.getReturnType().getName() + ", not " + returns.getName());
        }
        // Lets a public method declared on a non-public class still be invoked. The boolean result
        // is ignored, so if access cannot be granted, the failure shows up later as an
        // IllegalAccessException in call.
        m.trySetAccessible();
        return m;
    }

    private Object call(Method m, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override @Nullable
    public double[] pick(Vec3 eye, Vec3 look, double reach) {
        return (double[]) call(pick, eye, look, reach);
    }

    @Override
    public boolean grab(long id, Vec3 hit) {
        // The cast cannot fail, because of accepted grab only with a boolean return, which invoke
        // always hands back as a non-null Boolean.
        return (Boolean) call(grab, id, hit);
    }

    @Override
    public void grip(long id, Vec3 from, Vec3 to, double stiffness) {
        call(grip, id, from, to, stiffness);
    }

    @Override @Nullable
    public Vec3 gripPoint(long id, float partialTick) {
        return (Vec3) call(gripPoint, id, partialTick);
    }

    @Override
    public void release(long id, Vec3 velocity) {
        call(release, id, velocity);
    }
}
