/*
 * Swipe directions, each with a distinct power-of-two bit value except NONE, which is 0.
 */
package com.garrobex.camera.application.model;

public enum SwipeDirection {
    NONE(0L),
    LEFT(4L),
    RIGHT(8L),
    UP(16L),
    DOWN(32L);
    private final long bitValue;

    SwipeDirection(long bitValue) {
        this.bitValue = bitValue;
    }

    public long getBitValue() {
        return bitValue;
    }

    /**
     * Compares bit values and returns the reverse direction, e.g. LEFT (4) gives RIGHT; NONE has
     * no opposite and returns NONE.
     */
    public SwipeDirection getOpposite() {
        if (bitValue == SwipeDirection.LEFT.getBitValue()) {
            return RIGHT;
        } else if (bitValue == SwipeDirection.RIGHT.getBitValue()) {
            return LEFT;
        } else if (bitValue == SwipeDirection.UP.getBitValue()) {
            return DOWN;
        } else if (bitValue == SwipeDirection.DOWN.getBitValue()) {
            return UP;
        }

        return NONE;
    }
}
