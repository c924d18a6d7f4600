/*
 * Tests the mod's own event bus. Each test either makes a fresh SimpleEventBus or uses the shared
 * VisceralEvents bus through recordListener and postLocal. The small event classes only serve as
 * keys: Blow is cancelable, and HardBlow checks that a listener on a superclass gets the subclass.
 * The tests cover a cancel and result reaching the poster, which events may be cancelled, priority
 * order with ties kept in registration order, annotation-driven registration, and rejecting an
 * instance handler.
 */
package dev.tomer.visceral.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {
    @Cancelable
    public static class Blow extends Event {}

    /**
     * Posted where listeners are registered on Blow, so the test shows that dispatch follows the
     * event's supertypes.
     */
    public static class HardBlow extends Blow {}

    public static class Ordered extends Event {}

    public static class Seen extends Event {}

    public static class Rejected extends Event {}

    @Test
    void aListenersCancelAndResultReachThePosterAndLaterListenersSkipIt() {
        SimpleEventBus bus = new SimpleEventBus();
        List<String> ran = new ArrayList<>();
        // The boolean says whether a listener also receives cancelled events; only the LOW one
        // asks for them, so it alone runs after this cancel.
        bus.addListener(EventPriority.HIGH, false, Blow.class, e -> {
            e.setCanceled(true);
            e.setResult(Event.Result.DENY);
        });
        bus.addListener(EventPriority.NORMAL, false, Blow.class, e -> ran.add("skipped"));
        bus.addListener(EventPriority.LOW, true, Blow.class, e -> ran.add("sees canceled"));
        HardBlow blow = new HardBlow();
        // post returns true when the event ends cancelled.
        assertTrue(bus.post(blow));
        assertEquals(Event.Result.DENY, blow.getResult());
        assertEquals(List.of("sees canceled"), ran);
    }

    @Test
    void onlyACancelableEventOrOneTheLoaderSeedsSoCanBeCanceled() {
        SimpleEventBus bus = new SimpleEventBus();
        List<String> ran = new ArrayList<>();
        bus.addListener(EventPriority.NORMAL, false, Ordered.class, e -> ran.add("ran"));
        Ordered event = new Ordered();
        assertFalse(event.isCancelable());
        assertThrows(UnsupportedOperationException.class, () -> event.setCanceled(true));
        // The two true flags leave it cancelable and already cancelled with ALLOW as its result,
        // so post returns true and the listener, which skips cancelled events, never runs.
        event.loaderState(true, true, Event.Result.ALLOW);
        assertTrue(event.isCancelable());
        assertTrue(bus.post(event));
        assertEquals(Event.Result.ALLOW, event.getResult());
        assertEquals(List.of(), ran);
    }

    @Test
    void prioritiesOrderListenersAndEqualOnesKeepTheirOrder() {
        List<String> ran = new ArrayList<>();
        // Registered in the order lowest, normal 1, highest, normal 2; priority must turn this
        // into highest, normal 1, normal 2, lowest.
        VisceralEvents.recordListener(EventPriority.LOWEST, false, Ordered.class, e -> ran.add("lowest"));
        VisceralEvents.recordListener(EventPriority.NORMAL, false, Ordered.class, e -> ran.add("normal 1"));
        VisceralEvents.recordListener(EventPriority.HIGHEST, false, Ordered.class, e -> ran.add("highest"));
        VisceralEvents.recordListener(EventPriority.NORMAL, false, Ordered.class, e -> ran.add("normal 2"));
        VisceralEvents.postLocal(new Ordered());
        assertEquals(List.of("highest", "normal 1", "normal 2", "lowest"), ran);
    }

    public static class Handlers {
        /**
         * Static and only emptied by the clear in the registering test, which expects it to start
         * empty.
         */
        static final List<String> CALLS = new ArrayList<>();

        @SubscribeEvent(priority = EventPriority.LOW)
        public static void late(Seen event) {
            CALLS.add("late");
        }

        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void early(Seen event) {
            CALLS.add("early");
        }

        /**
         * Not annotated, so registering the class must not call it.
         */
        public static void notAnnotated(Seen event) {
            CALLS.add("not annotated");
        }

        @SubscribeEvent
        public void onInstance(Seen event) {
            CALLS.add("instance");
        }
    }

    @Test
    void aRegisteredClassHasItsStaticSubscribedMethodsCalledOnBothBuses() {
        SimpleEventBus bus = new SimpleEventBus();
        // Only this new bus is registered on, yet the later postLocal on the shared bus is
        // expected to run the same two handlers in the same order.
        bus.register(Handlers.class);
        bus.post(new Seen());
        assertEquals(List.of("early", "late"), Handlers.CALLS);
        // Cleared so the second post's calls are counted alone.
        Handlers.CALLS.clear();
        VisceralEvents.postLocal(new Seen());
        assertEquals(List.of("early", "late"), Handlers.CALLS);
    }

    public static class Bad {
        @SubscribeEvent
        public void onInstance(Rejected event) {}
    }

    @Test
    void registerDeclaredRejectsAnAnnotatedMethodThatIsNotAStaticHandler() {
        // Bad's only annotated method is not static, so registerDeclared must throw.
        assertThrows(IllegalArgumentException.class, () -> new SimpleEventBus().registerDeclared(Bad.class));
    }
}
