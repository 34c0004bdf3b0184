/*
 * Returns the wheel's event delta in whole 120-unit steps; integer division drops any remainder,
 * so a delta of 1 gives 0.
 */
package com.github.vfyjxf.nee.asm;

import org.lwjgl.input.Mouse;

/** Fixture: NEE's helper with one wheel division where the patch expects two. */
public class AppengHelper {

    public static int handleMouseWheelInput() {
        return Mouse.getEventDWheel() / 120;
    }
}
