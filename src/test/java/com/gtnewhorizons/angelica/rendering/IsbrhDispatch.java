/*
 * Hands one world block straight to its rendering handler and returns the handler's boolean,
 * moving the renderer from second argument to last.
 */
package com.gtnewhorizons.angelica.rendering;

import cpw.mods.fml.client.registry.ISimpleBlockRenderingHandler;
import net.minecraft.block.Block;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.world.IBlockAccess;

/** Fixture: Angelica 2.x's dispatch to a block's rendering handler. */
public class IsbrhDispatch {

    public static boolean renderWorldBlock(ISimpleBlockRenderingHandler handler, RenderBlocks renderer,
            IBlockAccess world, int x, int y, int z, Block block, int modelId) {
        // PatchesTest expects the launch-loaded copy to return false without calling the handler
        // when y is below 0.
        return handler.renderWorldBlock(world, x, y, z, block, modelId, renderer);
    }
}
