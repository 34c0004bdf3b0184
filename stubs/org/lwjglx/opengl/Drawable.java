package org.lwjglx.opengl;

/**
 * Stand-in for lwjgl3ify's Drawable: whether the window's GL context is current on the calling thread.
 */
public interface Drawable {

    boolean isCurrent();
}
