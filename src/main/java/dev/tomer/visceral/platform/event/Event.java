/*
 * The base of Visceral's loader-neutral events. It carries the cancel state and the result that
 * listeners set and the poster reads back. A loader bridge seeds both from its own event through
 * loaderState before dispatch and copies them back after; the local buses read isCanceled between
 * listeners.
 */
package dev.tomer.visceral.platform.event;

/** An event posted to Visceral's listeners; cancelable where its class, or one it extends, is marked {@link Cancelable}. */
public class Event {
	/** A listener's answer to an event that asks for one; DEFAULT leaves the game's own rule. */
	public enum Result {
		DENY,
		DEFAULT,
		ALLOW
	}

	private boolean loaderCancelable;
	private boolean canceled;
	private Result result = Result.DEFAULT;

	/** Whether the class or one it extends is marked {@link Cancelable}, or the loader said its own event is. */
	public boolean isCancelable() {
		if (loaderCancelable) {
			return true;
		}
		for (Class<?> c = getClass(); c != Event.class; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(Cancelable.class)) {
				return true;
			}
		}
		return false;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Only a cancelable event may be canceled; callers ask {@link #isCancelable} first where it may not be. */
	public void setCanceled(boolean canceled) {
		if (!isCancelable()) {
			throw new UnsupportedOperationException("Visceral: " + getClass().getName() + " cannot be canceled");
		}
		this.canceled = canceled;
	}

	/** Whether listeners are asked for a {@link Result}; the subclasses that are say so. */
	public boolean hasResult() {
		return false;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	/** Seeds the state of the loader's own event before the listeners run. */
	public void loaderState(boolean cancelable, boolean canceled, Result result) {
		this.loaderCancelable = cancelable;
		this.canceled = canceled;
		this.result = result;
	}
}
