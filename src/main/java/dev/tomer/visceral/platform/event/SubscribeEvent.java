package dev.tomer.visceral.platform.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method of one {@link Event} parameter as a listener, found by
 * {@link VisceralEvents#register}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
	EventPriority priority() default EventPriority.NORMAL;

	/** Whether the method still runs once an earlier listener has canceled the event. */
	boolean receiveCanceled() default false;
}
