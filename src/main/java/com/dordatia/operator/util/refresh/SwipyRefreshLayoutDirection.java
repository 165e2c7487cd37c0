package com.dordatia.operator.util.refresh;

/**
 * Where a SwipyRefreshLayout can be pulled: from the top (reload), from the bottom (load more) or
 * both.
 */
public enum SwipyRefreshLayoutDirection {
    TOP(0),
    BOTTOM(1),
    BOTH(2);

    private final int value;

    SwipyRefreshLayoutDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SwipyRefreshLayoutDirection getFromInt(int value) {
        for (SwipyRefreshLayoutDirection direction : values()) {
            if (direction.value == value) {
                return direction;
            }
        }
        return BOTH;
    }
}
