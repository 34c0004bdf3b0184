/*
 * Returns the mouse wheel's event delta as a float count of 120-unit notches.
 */
package com.denr01.personalize.gui;

import org.lwjgl.input.Mouse;

/** Fixture: Personalization's GUI, which scales the wheel by 120 notches. */
public class PersonalizeGui {

    public static float mouseEvent() {
        return Mouse.getEventDWheel() / 120.0f;
    }
}
