/*
 * RFB bootstrap plugin that, when constructed, registers each GravitLauncher package prefix as an
 * exclusion on both the compat and the launch class loader, then supplies a single
 * PatchTransformer to RFB.
 */
package ru.telmenia.j21compat;

import com.gtnewhorizons.retrofuturabootstrap.api.PluginContext;
import com.gtnewhorizons.retrofuturabootstrap.api.RetroFuturaBootstrap;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbPlugin;

import net.minecraft.launchwrapper.Launch;

import ru.telmenia.j21compat.rfb.PatchTransformer;

/**
 * FM J21 Compat RFB plugin: adds GravitLauncher class loader exclusions and registers the patch transformer.
 */
public class J21CompatPlugin implements RfbPlugin {

    /**
     * GravitLauncher package prefixes excluded from both the compat and the launch class loader.
     */
    private static final String[] GRAVIT = {"pro.gravit.launcher.", "pro.gravit.utils."};

    @Override
    public void onConstruction(PluginContext ctx) {
        int applied = 0;
        for (String exclusion : GRAVIT) {
            // Each registration has its own try, so a failure on one loader is logged and neither
            // the other loader nor the next prefix is skipped.
            try {
                RetroFuturaBootstrap.API.compatClassLoader().addClassLoaderExclusion(exclusion);
                applied++;
            } catch (Throwable t) {
                Log.warn("compat loader exclusion " + exclusion + " failed: " + t);
            }
            try {
                Launch.classLoader.addClassLoaderExclusion(exclusion);
                applied++;
            } catch (Throwable t) {
                Log.warn("launch loader exclusion " + exclusion + " failed: " + t);
            }
        }
        // With two prefixes the total is 4, and a single failed call would report 3/4.
        Log.info("FM J21 Compat plugin constructed; GravitLauncher class loader exclusions: " + applied + "/" + GRAVIT.length * 2);
    }

    @Override
    public RfbClassTransformer[] makeTransformers() {
        // A new transformer instance is created on each call.
        return new RfbClassTransformer[] {
            new PatchTransformer()
        };
    }
}
