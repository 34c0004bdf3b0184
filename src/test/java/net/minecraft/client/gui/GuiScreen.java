package net.minecraft.client.gui;

/** Fixture: Minecraft's screen. */
public class GuiScreen {
}
