package net.minecraft.world;

/** Fixture: Minecraft's world access. */
public interface IBlockAccess {
}
