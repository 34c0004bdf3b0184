package net.minecraft.client.renderer;

/** Fixture: Minecraft's block renderer. */
public class RenderBlocks {
}
