package com.gtnewhorizons.retrofuturabootstrap.api;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for RetroFuturaBootstrap's handle on a class being defined: its bytes, parsed into a node
 * only when a transformer asks, and written back once all transformers have run.
 */
public final class ClassNodeHandle {

    private byte[] bytes;
    private ClassNode node;
    private boolean computeMaxs;

    public ClassNodeHandle(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isPresent() {
        return bytes != null;
    }

    public ClassNode getNode() {
        if (node == null && bytes != null) {
            node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
        }
        return node;
    }

    /** Max stack and locals are recomputed when the node is written back. */
    public void computeMaxs() {
        computeMaxs = true;
    }

    /** The class's bytes, with the node's changes if a transformer asked for it. */
    public byte[] getBytes() {
        if (node != null) {
            ClassWriter writer = new ClassWriter(computeMaxs ? ClassWriter.COMPUTE_MAXS : 0);
            node.accept(writer);
            bytes = writer.toByteArray();
            node = null;
        }
        return bytes;
    }
}
