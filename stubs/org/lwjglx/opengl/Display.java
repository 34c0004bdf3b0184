package org.lwjglx.opengl;

import org.lwjgl.opengl.GL;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.Configuration;

/**
 * Stand-in for lwjgl3ify's Display, the game window, over LWJGL's SDL with the offscreen video driver:
 * Mesa's EGL gives it a real GL context with no display attached.
 */
public final class Display {

    private static long window;
    private static final Drawable DRAWABLE = () -> SDLVideo.SDL_GL_GetCurrentWindow() == window;

    private Display() {
    }

    /** Makes the window, with its GL context current on the calling thread and GL11 usable there. */
    public static void create() {
        SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "offscreen");
        if (!SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) {
            throw new IllegalStateException("SDL_Init: " + SDLError.SDL_GetError());
        }
        window = SDLVideo.SDL_CreateWindow("Minecraft 1.7.10", 854, 480, SDLVideo.SDL_WINDOW_OPENGL);
        long context = window == 0 ? 0 : SDLVideo.SDL_GL_CreateContext(window);
        if (context == 0 || !SDLVideo.SDL_GL_MakeCurrent(window, context)) {
            throw new IllegalStateException("SDL window: " + SDLError.SDL_GetError());
        }
        // GL's functions come from the context's own EGL, not from a GLX library.
        Configuration.OPENGL_EXPLICIT_INIT.set(true);
        GL.create(SDLVideo::SDL_GL_GetProcAddress);
        GL.createCapabilities();
    }

    public static void setTitle(String title) {
        SDLVideo.SDL_SetWindowTitle(window, title);
    }

    public static String getTitle() {
        return SDLVideo.SDL_GetWindowTitle(window);
    }

    public static Drawable getDrawable() {
        return DRAWABLE;
    }

    /** SDL refuses a swap from a thread where the window's context is not current; that is reported. */
    public static void swapBuffers() {
        if (!SDLVideo.SDL_GL_SwapWindow(window)) {
            throw new IllegalStateException("SDL_GL_SwapWindow: " + SDLError.SDL_GetError());
        }
    }
}
