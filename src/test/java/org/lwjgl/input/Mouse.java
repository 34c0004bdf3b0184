/*
 * Lets tests set the wheel delta, and counts destroy, create and setCursorPosition calls in calls.
 * getDWheel and getEventDWheel both return dWheel unchanged. Both fields are static and outlive a
 * single test, so tests reset them before each use.
 */
package org.lwjgl.input;

/** Fixture: LWJGL 2's Mouse, as mods were built against; tests set the wheel and count the calls. */
public class Mouse {

    public static int dWheel;
    public static int calls;

    public static int getDWheel() {
        return dWheel;
    }

    public static int getEventDWheel() {
        return dWheel;
    }

    public static void destroy() {
        calls++;
    }

    public static void create() {
        calls++;
    }

    public static void setCursorPosition(int x, int y) {
        calls++;
    }
}
