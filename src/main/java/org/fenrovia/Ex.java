/*
 * Throws a RuntimeException with the given message when a required condition is false.
 */
package org.fenrovia;

public class Ex {
    public static void MUST(boolean condition, String message) {
        if (!condition)
            throw new RuntimeException(message);
    }
}
