/*
 * Destroys and recreates the mouse, then moves the cursor; each of the three calls adds one to
 * Mouse.calls.
 */
package invtweaks;

import org.lwjgl.input.Mouse;

/** Fixture: InventoryTweaks' shortcut handler, which recreates and moves the mouse. */
public class InvTweaksHandlerShortcuts {

    public void handleShortcut() {
        Mouse.destroy();
        Mouse.create();
        Mouse.setCursorPosition(427, 240);
    }
}
