/*
 * Holds immutable block coordinates; OptiService reads only y.
 */
package io.socol.opticubes.utils.pos;

/** Fixture: Opticubes' block position. */
public class BlockPos {

    public final int x;
    public final int y;
    public final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
