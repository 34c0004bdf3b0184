/*
 * Counts wheel notches as getDWheel() / 120, so a delta of 1 gives 0.
 */
package yalter.mousetweaks;

import org.lwjgl.input.Mouse;

/** Fixture: MouseTweaks' main class, which divides the wheel by 120. */
public class Main {

    public static int onUpdateInGame() {
        return Mouse.getDWheel() / 120;
    }
}
