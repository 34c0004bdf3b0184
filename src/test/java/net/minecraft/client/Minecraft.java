/*
 * Keeps one Minecraft instance and a static counter; each func_71357_I call adds one to
 * loadScreens, and tests read that counter to see whether the screen was drawn.
 */
package net.minecraft.client;

/** Fixture: Minecraft, counting how often its loading screen is drawn. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();
    public static int loadScreens;

    public static Minecraft getMinecraft() {
        return INSTANCE;
    }

    public void func_71357_I() {
        loadScreens++;
    }
}
