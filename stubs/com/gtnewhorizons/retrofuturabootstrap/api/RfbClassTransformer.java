package com.gtnewhorizons.retrofuturabootstrap.api;

import java.util.jar.Manifest;

/**
 * Stand-in for RetroFuturaBootstrap's class transformer: a loader asks each registered transformer
 * whether it wants a class, then lets it change the class's node.
 */
public interface RfbClassTransformer {

    /** Which loader is defining the class: the compat loader, or the launch loader. */
    enum Context {
        SYSTEM,
        LAUNCH
    }

    String id();

    boolean shouldTransformClass(ExtensibleClassLoader loader, Context context, Manifest manifest, String name,
            ClassNodeHandle handle);

    void transformClass(ExtensibleClassLoader loader, Context context, Manifest manifest, String name,
            ClassNodeHandle handle);
}
