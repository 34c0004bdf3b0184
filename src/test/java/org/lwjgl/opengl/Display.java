/*
 * setTitle ignores its argument, so a title set here reaches no window.
 */
package org.lwjgl.opengl;

/** Fixture: LWJGL 2's Display, as mods were built against; under lwjgl3ify it has no window. */
public class Display {

    public static void setTitle(String title) {
    }
}
