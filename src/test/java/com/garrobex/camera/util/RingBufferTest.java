/*
 * Checks RingBuffer's overwrite once full and its zero-capacity case, reading the contents back
 * through its iterator.
 */
package com.garrobex.camera.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RingBufferTest {

    /**
     * Copies the buffer in the order its iterator yields.
     */
    private static List<Integer> items(RingBuffer<Integer> buffer) {
        List<Integer> out = new ArrayList<>();
        for (Integer i : buffer) {
            out.add(i);
        }
        return out;
    }

    @Test
    public void overwritesOldestOnceFullAndDropsWithoutCapacity() {
        RingBuffer<Integer> buffer = new RingBuffer<>(3);
        for (int i = 1; i <= 5; i++) {
            buffer.add(i);
        }
        assertEquals(3, buffer.size());
        // Five adds into three slots overwrite 1 and 2 with 4 and 5; iteration follows slot order,
        // not age, hence 4, 5, 3.
        assertEquals(List.of(4, 5, 3), items(buffer));

        RingBuffer<Integer> none = new RingBuffer<>(0);
        none.add(1);
        // With capacity 0 an add is dropped and size stays 0.
        assertEquals(0, none.size());
    }
}
