/*
 * Holds only the Slot enum, and its private constructor keeps the class from ever being
 * instantiated.
 */
package com.mivorio.dev546104.app988353;

/**
 * Where on a screen an ad goes, as the screens hand it to {@link AdManager}.
 */
public final class AdPlacement {

    public enum Slot {
        /** The screen's own ad layout, below its content. */
        DEFAULT
    }

    private AdPlacement() {
    }
}
