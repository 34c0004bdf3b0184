package ru.telmenia.j21compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.telmenia.j21compat.gl.GL11Js;

/**
 * Static hooks called from patched code.
 */
public final class Hooks {

    private Hooks() {}

    /**
     * Copies a list that may not be modifiable into an ArrayList; ArrayList and LinkedList pass through.
     */
    public static List mutableList(List list) {
        // ArrayList and LinkedList come back as the same object, so changes reach the caller's
        // list. Any other list is copied so that later add or remove calls cannot fail on an
        // unmodifiable list. Null is returned unchanged.
        if (list != null && !(list instanceof ArrayList) && !(list instanceof LinkedList)) {
            return new ArrayList<>(list);
        }
        return list;
    }

    /**
     * Loads a class for Personalization's JS model scripts, handing out {@link GL11Js} in place of GL11.
     */
    public static Class<?> jsLoadClass(ClassLoader classLoader, String name) throws ClassNotFoundException {
        // A null or unmatched name falls through to the real class loader, so only this one exact
        // name is redirected.
        if (JS_GL11.equals(name)) {
            return jsGl11();
        }
        return classLoader.loadClass(name);
    }

    /**
     * {@code Class.forName} counterpart of {@link #jsLoadClass}.
     */
    public static Class<?> jsForName(String name, Class<?> caller) throws ClassNotFoundException {
        if (JS_GL11.equals(name)) {
            return jsGl11();
        }
        return Class.forName(name, true, caller.getClassLoader());
    }

    /**
     * Name of the GL11 class to intercept, joined at runtime rather than written as one literal.
     */
    private static final String JS_GL11 = String.join(".", "org", "lwjgl", "opengl", "GL11");
    private static volatile boolean jsGl11Logged;

    /**
     * The GL11 stand-in served to JS model scripts; logs once.
     */
    private static Class<?> jsGl11() {
        if (!jsGl11Logged) {
            jsGl11Logged = true;
            Log.info("Personalization: JS model scripts get GL11 through Angelica's GL state manager (GL11Js)");
        }
        return GL11Js.class;
    }

    /**
     * Drops Opticubes' RenderingRegistryMixin from the mixin list when Angelica 2.x's IsbrhDispatch is present.
     */
    public static List opticubesMixins(List names) {
        // A null list, or one without the entry, is returned as the same object. Otherwise the
        // result is always a fresh copy.
        if (names == null || !names.contains("RenderingRegistryMixin")) {
            return names;
        }
        if (!hasResource("com/gtnewhorizons/angelica/rendering/IsbrhDispatch.class")) {
            Log.info("Opticubes: RenderingRegistryMixin kept (no Angelica 2.x)");
            return names;
        }
        // The entry is removed from a copy rather than in place, because the incoming list may be
        // unmodifiable.
        List filtered = new ArrayList<>(names);
        filtered.remove("RenderingRegistryMixin");
        Log.info("Opticubes: RenderingRegistryMixin dropped (Angelica 2.x renders model blocks via IsbrhDispatch, patched there)");
        return filtered;
    }

    private static volatile MethodHandle sdlCurrentWindow;
    private static volatile MethodHandle sdlSwapWindow;
    private static final AtomicLong swapSkips = new AtomicLong();

    static void resolveSdl() throws ReflectiveOperationException {
        // sdlSwapWindow is assigned last, so when it is non-null sdlCurrentWindow is set too.
        // Concurrent first callers may both resolve, and each stores the same handles.
        if (sdlSwapWindow != null) return;
        // This throws when SDLVideo is absent. swapWindowIfCurrent wraps that in
        // IllegalStateException.
        Class<?> sdl = Class.forName("org.lwjgl.sdl.SDLVideo", true, Hooks.class.getClassLoader());
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        sdlCurrentWindow = lookup.findStatic(sdl, "SDL_GL_GetCurrentWindow", MethodType.methodType(long.class));
        sdlSwapWindow = lookup.findStatic(sdl, "SDL_GL_SwapWindow", MethodType.methodType(boolean.class, long.class));
    }

    /**
     * Swaps the window's buffers only when its GL context is current on the calling thread; otherwise
     * the swap is skipped and reported as successful, logging the first and every 1000th skip.
     */
    public static boolean swapWindowIfCurrent(long window) {
        try {
            resolveSdl();
            // invokeExact needs the call-site type to match the handle exactly. Without the (long)
            // and (boolean) casts it fails with WrongMethodTypeException.
            if ((long) sdlCurrentWindow.invokeExact() != window) {
                long skipped = swapSkips.incrementAndGet();
                // This logs skips 1, 1000, 2000 and so on. The counter is shared by every window
                // and thread.
                if (skipped == 1 || skipped % 1000 == 0) {
                    Log.info("buffer swap skipped on thread '" + Thread.currentThread().getName()
                            + "': the window's GL context is current on another thread (LWJGL2 behaviour), skips so far: " + skipped);
                }
                // Callers see a skipped swap as a successful one.
                return true;
            }
            return (boolean) sdlSwapWindow.invokeExact(window);
        } catch (RuntimeException | Error ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IllegalStateException("SDL buffer swap via fm-j21compat failed", t);
        }
    }

    /**
     * Runs Minecraft's loadScreen ({@code func_71357_I}) only when the window's GL context is current
     * on the calling thread.
     */
    public static void vanillaLoadScreen(Object mc) {
        // When the context cannot be determined, windowContextCurrent returns true and the screen
        // is drawn.
        if (!windowContextCurrent(mc.getClass().getClassLoader())) {
            Log.info("vanilla loading screen skipped: the window's GL context belongs to another thread (loading screen mod)");
            return;
        }
        Method method = null;
        // The func_ name is tried first, then loadScreen, so either naming of Minecraft works.
        for (String name : new String[]{"func_71357_I", "loadScreen"}) {
            try {
                method = mc.getClass().getDeclaredMethod(name);
                break;
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (method == null) {
            Log.warn("vanilla loading screen skipped: Minecraft.loadScreen not found");
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(mc);
        } catch (InvocationTargetException ex) {
            // The cause is rethrown unwrapped, even when it is checked. sneaky always throws, so
            // the cast and outer throw never run.
            throw (RuntimeException) sneaky(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The unchecked cast to T erases the checked-exception check at compile time.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /** Whether the window's GL context is current on this thread; true when it cannot be determined. */
    static boolean windowContextCurrent(ClassLoader loader) {
        try {
            Class<?> display = Class.forName("org.lwjglx.opengl.Display", false, loader);
            Object drawable = display.getMethod("getDrawable").invoke(null);
            // A missing drawable counts as current, so the caller goes ahead.
            if (drawable == null) return true;
            Class<?> drawableClass = Class.forName("org.lwjglx.opengl.Drawable", false, loader);
            return (Boolean) drawableClass.getMethod("isCurrent").invoke(drawable);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Clears the enum constant caches held by the class object so they are rebuilt on next use.
     */
    public static void resetEnumCache(Class<?> enumClass) {
        // Each field is cleared in its own try, so a failure on one still attempts the other. If
        // Class's fields cannot be made accessible, nothing is cleared.
        for (String field : new String[]{"enumConstants", "enumConstantDirectory"}) {
            try {
                Field f = Class.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(enumClass, null);
            } catch (Throwable ignored) {
                // best effort
            }
        }
    }

    /**
     * Sets the game window title through lwjglx's Display on the launch class loader.
     */
    public static void setWindowTitle(String title) {
        try {
            // Display is looked up through the launch class loader so the title goes to the
            // Display class the game uses.
            Class<?> launch = Class.forName("net.minecraft.launchwrapper.Launch");
            ClassLoader loader = (ClassLoader) launch.getField("classLoader").get(null);
            Class<?> display = Class.forName("org.lwjglx.opengl.Display", false, loader);
            display.getMethod("setTitle", String.class).invoke(null, title);
        } catch (Throwable e) {
            Log.warn("could not set the window title: " + e);
        }
    }

    /**
     * The launch class loader is checked first. Any failure reaching it falls back to this class's
     * own loader, and a null loader counts as absent.
     */
    private static boolean hasResource(String path) {
        try {
            Class<?> launch = Class.forName("net.minecraft.launchwrapper.Launch");
            Object loader = launch.getField("classLoader").get(null);
            if (loader instanceof ClassLoader cl && cl.getResource(path) != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        ClassLoader own = Hooks.class.getClassLoader();
        return own != null && own.getResource(path) != null;
    }
}
