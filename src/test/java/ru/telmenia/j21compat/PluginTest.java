/*
 * Starts the host once per JVM and checks how its compat and launch loaders treat classes: which
 * loader defines a class, and whether a method's result differs between them. The other test
 * classes import run from here as their shared reflective helper.
 */
package ru.telmenia.j21compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gtnewhorizons.retrofuturabootstrap.api.RetroFuturaBootstrap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** Jobs 1 to 3: the plug-in as the host registers it from its properties file. */
class PluginTest {

    @BeforeAll
    static void startHost() throws Throwable {
        // Launch.classLoader stays set after the first start, so later test classes reuse the same
        // loaders and transformers instead of building a second set.
        if (Launch.classLoader == null) {
            // With no arguments, the loaders are built and the plug-ins registered, but no main
            // class runs.
            Launch.main(new String[0]);
        }
    }

    /** Runs a fixture's method, found by name, on a new instance unless it is static. */
    static Object run(ClassLoader loader, String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(className, true, loader);
        // getMethods returns public methods, inherited ones included, in no fixed order; the first
        // name match wins, so overloads are not told apart.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method)) {
                boolean isStatic = Modifier.isStatic(m.getModifiers());
                // A non-static method gets a fresh instance from the public no-arg constructor,
                // and invoke boxes a primitive result, for example int 1 into Integer.
                return m.invoke(isStatic ? null : type.getConstructor().newInstance(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    void gravitLauncherClassesComeFromTheParentLoader() throws Exception {
        Class<?> launcher = Launch.classLoader.loadClass("pro.gravit.launcher.Launcher");
        // Launch excludes no pro.gravit. prefix. The class is on the class path, so if only the
        // launch loader deferred it, the compat loader would define it; passing needs both loaders
        // to defer to the loader that defined Launch.
        assertSame(Launch.class.getClassLoader(), launcher.getClassLoader());
    }

    @Test
    void listedClassIsPatchedOnlyByTheLaunchLoader() throws Exception {
        Mouse.dWheel = 1;
        // The compat loader is the launch loader's parent and holds the same class path, so each
        // defines its own copy of PersonalizeGui.
        ClassLoader compat = RetroFuturaBootstrap.API.compatClassLoader().asURLClassLoader();
        String gui = "com.denr01.personalize.gui.PersonalizeGui";
        // The compat copy divides as written: 1 / 120.0f is about 0.0083.
        assertEquals(1 / 120.0f, run(compat, gui, "mouseEvent"));
        // The launch copy must return 1.0 for a delta of 1, so there a single unit counts as a
        // whole notch.
        assertEquals(1.0f, run(Launch.classLoader, gui, "mouseEvent"));
    }

    @Test
    void wheelNotchCountsOnceAndWrongSiteCountIsLeftAlone() throws Exception {
        Mouse.dWheel = 1;
        // Written as getDWheel() / 120, this gives 0 for a delta of 1; the launch copy must return
        // 1.
        assertEquals(1, run(Launch.classLoader, "yalter.mousetweaks.Main", "onUpdateInGame"));
        // The launch copy must leave this division alone, since 1 / 120 gives 0.
        assertEquals(0, run(Launch.classLoader, "com.github.vfyjxf.nee.asm.AppengHelper", "handleMouseWheelInput"));
    }
}
