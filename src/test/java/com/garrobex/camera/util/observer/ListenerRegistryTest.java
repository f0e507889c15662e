/*
 * Checks ListenerRegistry's add and remove rules through a small subclass that walks its protected
 * listeners collection. The same rules are checked on ListenerList, which can be iterated
 * directly. addListener answers false for a listener already present or for null. Notification
 * follows registration order, not the order the listeners were created.
 */
package com.garrobex.camera.util.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistryTest {

    /**
     * A one-method listener, so lambdas can be registered and told apart by name.
     */
    interface Named extends Listener {
        String name();
    }

    static class Registry extends ListenerRegistry<Named> {
        /**
         * Pairs each listener's name with the event, in the order the registry holds them.
         */
        List<String> notifyAll(String event) {
            List<String> heard = new ArrayList<>();
            for (Named listener : listeners) {
                heard.add(listener.name() + ":" + event);
            }
            return heard;
        }
    }

    @Test
    public void listenersHearEventsInRegistrationOrderOnceEach() {
        Named first = () -> "first";
        Named second = () -> "second";
        Registry registry = new Registry();
        // second is added before first, so the expected order shows that registration order is
        // kept.
        assertTrue(registry.addListener(second));
        assertTrue(registry.addListener(first));
        // A repeat add and a null add are both refused and leave the listeners unchanged.
        assertFalse(registry.addListener(second));
        assertFalse(registry.addListener(null));

        assertEquals(List.of("second:a", "first:a"), registry.notifyAll("a"));

        // After removal only first hears later events.
        registry.removeListener(second);
        assertEquals(List.of("first:b"), registry.notifyAll("b"));
    }

    @Test
    public void listenerListIteratesWhatWasAdded() {
        Named only = () -> "only";
        ListenerList<Named> list = new ListenerList<>();
        assertTrue(list.addListener(only));
        assertFalse(list.addListener(only));
        List<Object> seen = new ArrayList<>();
        for (Object listener : list) {
            seen.add(listener);
        }
        assertEquals(List.of(only), seen);
        list.removeListener(only);
        // Removing the only listener leaves nothing to iterate.
        assertFalse(list.iterator().hasNext());
    }
}
