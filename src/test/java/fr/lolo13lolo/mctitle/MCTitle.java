/*
 * Sets the window title through org.lwjgl.opengl.Display, whose setTitle here does nothing.
 */
package fr.lolo13lolo.mctitle;

import org.lwjgl.opengl.Display;

/** Fixture: MCTitle, which sets the game window's title. */
public class MCTitle {

    public static void changeTitle(String title) {
        Display.setTitle(title);
    }
}
