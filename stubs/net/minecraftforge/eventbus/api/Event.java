/*
 * Stand-in for the host's net.minecraftforge.eventbus.api.Event: only the members the mod calls.
 * An event carries its cancel state, allowed where the class is marked Cancelable, and the result
 * that listeners set where the class has one.
 */
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCancelable() { return getClass().isAnnotationPresent(Cancelable.class); }
    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Can't cancel " + getClass().getName());
        canceled = cancel;
    }

    public boolean hasResult() { return false; }
    public Result getResult() { return result; }
    public void setResult(Result value) { result = value; }
}
