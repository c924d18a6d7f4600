/*
 * Resolves public static methods into MethodHandles from class and type names, and invokes them so
 * that any failure surfaces as InvocationTargetException. EfCrawlArms and EfStuns both use it to
 * look up getEntityPatch on the CAPABILITIES class.
 */
package dev.tomer.visceral.hit;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;

/** Reflective access to Epic Fight's capability layer through {@link java.lang.invoke.MethodHandle}s
 *  resolved here. */
final class EfCaps {
    private EfCaps() {}

    /** The EF capability holder, named here so the string appears once. */
    static final String CAPABILITIES = "yesman.epicfight.world.capabilities.EpicFightCapabilities";

    static MethodHandle findStatic(String owner, String name, String returns, Class<?>... params)
            throws ReflectiveOperationException {
        // Class.forName throws ClassNotFoundException when the named classes are absent. Callers
        // catch this and turn their feature off.
        return findStatic(Class.forName(owner), name, Class.forName(returns), params);
    }

    static MethodHandle findStatic(Class<?> owner, String name, Class<?> returns, Class<?>... params)
            throws ReflectiveOperationException {
        // publicLookup finds only public members of public classes, and the MethodType must match
        // the declared return and parameter types exactly.
        return MethodHandles.publicLookup()
                .findStatic(owner, name, MethodType.methodType(returns, params));
    }

    /** Invoke, wrapping any failure as the reflective call it replaces so the existing guards
     *  see it the same way. */
    static Object call(MethodHandle handle, Object... args) throws InvocationTargetException {
        // Catching Throwable also wraps errors and the argument-type mismatches that
        // invokeWithArguments can raise.
        try {
            return handle.invokeWithArguments(args);
        } catch (Throwable t) {
            throw new InvocationTargetException(t);
        }
    }
}
