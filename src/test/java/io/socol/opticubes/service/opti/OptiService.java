/*
 * Decides whether a block is skipped from rendering by height alone, ignoring the block: y = -1
 * gives true, y = 64 gives false.
 */
package io.socol.opticubes.service.opti;

import io.socol.opticubes.utils.pos.BlockPos;
import net.minecraft.block.Block;

/** Fixture: Opticubes' service; it hides the blocks below the world. */
public class OptiService {

    public boolean skipBlockRender(Block block, BlockPos pos) {
        return pos.y < 0;
    }
}
