package ru.telmenia.j21compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.telmenia.j21compat.PluginTest.run;

import java.lang.reflect.Proxy;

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
        Mouse.calls = 0;
        run(Launch.classLoader, "invtweaks.InvTweaksHandlerShortcuts", "handleShortcut");
        assertEquals(0, Mouse.calls);
    }

    @Test
    void inpureScriptEngineManagerSeesTheModsEngines() throws Exception {
        Class<?> scripting = Class.forName("info.inpureprojects.core.Scripting.EnumScripting", true, Launch.classLoader);
        ScriptEngineManager manager = (ScriptEngineManager) scripting.getField("MANAGER").get(null);
        assertFalse(manager.getEngineFactories().isEmpty());
    }

    @Test
    void inpureLogInterceptorAttachesNoFilter() throws Exception {
        run(Launch.classLoader, "info.inpureprojects.core.Preloader.FMLLogInterceptor", "setup");
        // log4j gives each class loader its own context: read the one the fixture logged through.
        assertEquals(0, ((LoggerContext) LogManager.getContext(Launch.classLoader, false)).getLogger("FML").filterCount());
    }

    @Test
    void isbrhDispatchSkipsBlocksThatOpticubesHides() throws Exception {
        Class<?> handlerType = Launch.classLoader.loadClass("cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler");
        int[] calls = {0};
        Object handler = Proxy.newProxyInstance(Launch.classLoader, new Class<?>[] {handlerType}, (proxy, m, args) -> {
            calls[0]++;
            return true;
        });
        String dispatch = "com.gtnewhorizons.angelica.rendering.IsbrhDispatch";
        assertEquals(false, run(Launch.classLoader, dispatch, "renderWorldBlock", handler, null, null, 0, -1, 0, null, 0));
        assertEquals(0, calls[0]);
        assertEquals(true, run(Launch.classLoader, dispatch, "renderWorldBlock", handler, null, null, 0, 64, 0, null, 0));
        assertEquals(1, calls[0]);
    }
}
