/*
 * Draws the loading screen through the single Minecraft instance; each call adds one to
 * Minecraft.loadScreens.
 */
package cpw.mods.fml.client;

import net.minecraft.client.Minecraft;

/** Fixture: FML's splash, drawing Minecraft's own loading screen. */
public class SplashProgress {

    public static void drawVanillaScreen() {
        Minecraft.getMinecraft().func_71357_I();
    }
}
