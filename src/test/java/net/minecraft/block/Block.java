package net.minecraft.block;

/** Fixture: Minecraft's block. */
public class Block {
}
