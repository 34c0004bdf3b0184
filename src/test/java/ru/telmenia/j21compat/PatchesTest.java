/*
 * Loads each fixture by name through Launch.classLoader, so every registered transformer sees it,
 * then asserts the patched result. Direct references from this class would resolve through the
 * JVM's loader and get copies no transformer touched. The host starts once per JVM through
 * PluginTest.startHost, and run finds a method by name and invokes it. Mouse lives in a package
 * both loaders leave to the JVM's loader, so Mouse.calls here is the same field the fixtures
 * update.
 */
package ru.telmenia.j21compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static ru.telmenia.j21compat.PluginTest.run;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptEngineManager;

import net.minecraft.launchwrapper.Launch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Mouse;

/** The patches that need no window, each run through the launch loader on a fixture of its target. */
class PatchesTest {

    @BeforeAll
    static void startHost() throws Throwable {
        PluginTest.startHost();
    }

    @Test
    void inventoryTweaksShortcutLeavesTheMouseAlone() throws Exception {
        // Mouse.calls is static and shared, so it is zeroed first; the handler as written would
        // raise it to 3.
        Mouse.calls = 0;
        run(Launch.classLoader, "invtweaks.InvTweaksHandlerShortcuts", "handleShortcut");
        assertEquals(0, Mouse.calls);
    }

    @Test
    void inpureScriptEngineManagerSeesTheModsEngines() throws Exception {
        // Passing true runs the static initializer in the launch-loaded copy, which is where
        // MANAGER gets built.
        Class<?> scripting = Class.forName("info.inpureprojects.core.Scripting.EnumScripting", true, Launch.classLoader);
        ScriptEngineManager manager = (ScriptEngineManager) scripting.getField("MANAGER").get(null);
        // A manager built with a null loader lists no class path engine, so a non-empty list shows
        // the launch-loaded copy builds it differently.
        assertFalse(manager.getEngineFactories().isEmpty());
    }

    @Test
    void inpureLogInterceptorAttachesNoFilter() throws Exception {
        // Run as written, setup would raise the FML logger's filter count to 1; the assertion
        // below expects 0.
        run(Launch.classLoader, "info.inpureprojects.core.Preloader.FMLLogInterceptor", "setup");
        // log4j gives each class loader its own context: read the one the fixture logged through.
        assertEquals(0, ((LoggerContext) LogManager.getContext(Launch.classLoader, false)).getLogger("FML").filterCount());
    }

    @Test
    void isbrhDispatchSkipsBlocksThatOpticubesHides() throws Exception {
        // The proxy must implement the launch loader's copy of the interface, because the JVM
        // loader's copy would fail the parameter type check when IsbrhDispatch is invoked.
        Class<?> handlerType = Launch.classLoader.loadClass("cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler");
        // A one-element array lets the lambda count calls, since locals it captures must be
        // effectively final.
        int[] calls = {0};
        Object handler = Proxy.newProxyInstance(Launch.classLoader, new Class<?>[] {handlerType}, (proxy, m, args) -> {
            calls[0]++;
            return true;
        });
        String dispatch = "com.gtnewhorizons.angelica.rendering.IsbrhDispatch";
        // The arguments follow renderWorldBlock's order: handler, renderer, world, x, y, z, block,
        // modelId. With y = -1, OptiService.skipBlockRender returns true, so false must come back
        // before the handler runs.
        assertEquals(false, run(Launch.classLoader, dispatch, "renderWorldBlock", handler, null, null, 0, -1, 0, null, 0));
        assertEquals(0, calls[0]);
        // y = 64 is not below 0, so the handler runs once and its true is returned.
        assertEquals(true, run(Launch.classLoader, dispatch, "renderWorldBlock", handler, null, null, 0, 64, 0, null, 0));
        assertEquals(1, calls[0]);
    }

    @Test
    void guiConfigSortsACopyOfAnUnmodifiableList() throws Exception {
        Class<?> guiConfig = Class.forName("cpw.mods.fml.client.config.GuiConfig", true, Launch.classLoader);
        // GuiConfig declares one public constructor, so index 0 is that one; List.of("b", "a")
        // gives it an unmodifiable, unsorted list.
        Object gui = guiConfig.getConstructors()[0].newInstance(null, List.of("b", "a"), "mod", null, false, false,
            "title", null);
        // The field must hold ["a", "b"]; List equals compares contents, so a sorted copy passes.
        assertEquals(List.of("a", "b"), guiConfig.getField("configElements").get(gui));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void gadomancyAddsGolemTypesThroughTheFactory() throws Exception {
        // The enum and the helper both come from the launch loader, so they share one
        // EnumGolemType class.
        Class<Enum> golem = (Class<Enum>) Class.forName("thaumcraft.common.entities.golems.EnumGolemType", true,
            Launch.classLoader);
        // Looks up a constant first so the class's cached name-to-constant map already exists;
        // valueOf reads that cache, so the final valueOf("IRON_FM") passes only if setValues also
        // brings the cache up to date.
        Enum.valueOf(golem, "STRAW");
        Object additional = Class.forName("makeo.gadomancy.api.golems.AdditionalGolemType", true, Launch.classLoader)
            .getConstructors()[0].newInstance(20, 5, 0.4f, true, 2, 8, 40, 3);
        String helper = "makeo.gadomancy.common.utils.GolemEnumHelper";
        // The fixture's createEnum always throws, so a returned constant shows the launch-loaded
        // copy builds one, with its name and ordinal taken from the arguments.
        Enum created = (Enum) run(Launch.classLoader, helper, "createEnum", "IRON_FM", 1, additional);
        assertEquals("IRON_FM", created.name());
        assertEquals(1, created.ordinal());
        List<Object> values = new ArrayList<>();
        // Reads the stats under EnumGolemType's names, in constructor order, to check that each
        // AdditionalGolemType value reached the matching field, for example carryLimit 8 into
        // carry.
        for (String field : new String[] {"health", "armor", "speed", "fireResist", "upgrades", "carry", "regenDelay",
            "strength"}) {
            values.add(golem.getField(field).get(created));
        }
        assertEquals(List.of(20, 5, 0.4f, true, 2, 8, 40, 3), values);

        Enum[] old = golem.getEnumConstants();
        // copyOf pads the new slot with null, and the next line fills it: STRAW stays at index 0
        // and IRON_FM goes to index 1.
        Enum[] grown = Arrays.copyOf(old, old.length + 1);
        grown[old.length] = created;
        // The cast keeps varargs from spreading the array into separate arguments, so grown
        // arrives as setValues's single parameter.
        run(Launch.classLoader, helper, "setValues", (Object) grown);
        // assertSame requires the very constant created above, not merely an equal one.
        assertSame(created, Enum.valueOf(golem, "IRON_FM"));
    }

    @Test
    void opticubesDropsItsRenderingMixinBesideAngelica() throws Exception {
        // Of the two names the fixture lists, only RenderBlocksMixin may remain, so the
        // launch-loaded getMixins must drop RenderingRegistryMixin.
        assertEquals(List.of("RenderBlocksMixin"),
            run(Launch.classLoader, "io.socol.opticubes.mixinplugin.MixinPlugin", "getMixins"));
    }
}
