package com.pelviren.shipping;

/**
 * Abstract holder for a single static method. It keeps no state.
 */
public abstract class NoOpHelper {

    // Intentionally does nothing.
    public static void doNothing() {
    }
}
