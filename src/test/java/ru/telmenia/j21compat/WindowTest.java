/*
 * Creates the offscreen game window once on the test thread, then checks calls that depend on its
 * GL context: setting the title, swapping buffers, drawing the loading screen from another thread,
 * and GL calls made from a script. The launch loader excludes org.lwjglx., so its parent, the
 * compat loader, defines the one Display whose static window every call here reaches. The tests
 * rely on JUnit running @BeforeAll and each test on the same thread, where the context was made
 * current.
 */
package ru.telmenia.j21compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.telmenia.j21compat.PluginTest.run;

import java.util.List;
import java.util.concurrent.Callable;

import javax.script.ScriptEngineManager;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/** Jobs 8, 12, 13 and 14: the game window, created on the test thread as the game creates it. */
class WindowTest {

    static final String DISPLAY = "org.lwjglx.opengl.Display";

    @BeforeAll
    static void createWindow() throws Throwable {
        PluginTest.startHost();
        // create is static, so run calls it without an instance; it throws if SDL cannot make the
        // window or its context.
        run(Launch.classLoader, DISPLAY, "create");
    }

    /** What the call throws on a thread that does not own the window's context, or null. */
    static Throwable onOtherThread(Callable<?> call) throws InterruptedException {
        // An array slot carries the throwable out of the lambda, whose captured locals must be
        // effectively final.
        Throwable[] thrown = {null};
        Thread thread = new Thread(() -> {
            try {
                // run reports a failing fixture method as InvocationTargetException, so that
                // wrapper is what gets caught.
                call.call();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        thread.start();
        // join waits for the thread to finish, so the slot is read only after any write to it.
        thread.join();
        return thrown[0];
    }

    @Test
    void mcTitleReachesTheWindow() throws Exception {
        run(Launch.classLoader, "fr.lolo13lolo.mctitle.MCTitle", "changeTitle", "Minecraft 1.7.10 - FM");
        // MCTitle calls org.lwjgl.opengl.Display.setTitle, whose body is empty, so this holds only
        // if that call reaches this Display instead.
        assertEquals("Minecraft 1.7.10 - FM", run(Launch.classLoader, DISPLAY, "getTitle"));
    }

    @Test
    void swapFromAnotherThreadIsSkippedAndFromTheWindowsThreadSwaps() throws Exception {
        // Display.swapBuffers throws when SDL refuses, and SDL refuses on a thread without the
        // context, so null means no swap was tried there.
        assertNull(onOtherThread(() -> run(Launch.classLoader, DISPLAY, "swapBuffers")));
        // On the window's own thread the swap goes through; a failure would throw and fail the
        // test.
        run(Launch.classLoader, DISPLAY, "swapBuffers");
    }

    @Test
    void vanillaLoadScreenRunsOnlyOnTheWindowsThread() throws Exception {
        // Minecraft is read from the launch loader because SplashProgress, loaded there, links to
        // that copy and its counter.
        Class<?> minecraft = Class.forName("net.minecraft.client.Minecraft", true, Launch.classLoader);
        String splash = "cpw.mods.fml.client.SplashProgress";
        assertNull(onOtherThread(() -> run(Launch.classLoader, splash, "drawVanillaScreen")));
        // Nothing was thrown and loadScreens is still 0, so the draw was skipped rather than
        // failed.
        assertEquals(0, minecraft.getField("loadScreens").get(null));
        run(Launch.classLoader, splash, "drawVanillaScreen");
        // The same call on the window's thread draws once, taking the counter to 1.
        assertEquals(1, minecraft.getField("loadScreens").get(null));
    }

    @Test
    void modelScriptsGetGl11JsAndMoveTheMatrix() throws Exception {
        // A function's own variable: the engine's top-level ones are held as plain Java objects.
        Object gl11 = new ScriptEngineManager(Launch.classLoader).getEngineByName("rhino").eval(
            "(function () { var GL11 = Packages.org.lwjgl.opengl.GL11; GL11.glMatrixMode(GL11.GL_MODELVIEW);"
            + " GL11.glLoadIdentity(); GL11.glTranslatef(1, 2, 3); return GL11; })()");
        // The script asked for org.lwjgl.opengl.GL11 but must receive the class GL11Js, so that
        // lookup resolves differently for scripts.
        assertEquals("ru.telmenia.j21compat.gl.GL11Js", ((Class<?>) gl11).getName());
        float[] matrix = new float[16];
        GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, matrix);
        // OpenGL returns the matrix column-major, so after glLoadIdentity and glTranslatef(1, 2,
        // 3) the translation sits in elements 12, 13 and 14 as 1, 2 and 3.
        assertEquals(List.of(1f, 2f, 3f), List.of(matrix[12], matrix[13], matrix[14]));
    }
}
