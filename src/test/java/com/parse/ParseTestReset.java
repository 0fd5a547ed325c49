package com.parse;

/** Test helper: Parse keeps static state across tests; this lets the next application initialise it again. */
public final class ParseTestReset {
    public static void reset() {
        Parse.destroy();
    }
}
