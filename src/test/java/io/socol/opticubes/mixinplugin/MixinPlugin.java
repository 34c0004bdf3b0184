/*
 * Lists two mixin names; List.of makes the returned list unmodifiable.
 */
package io.socol.opticubes.mixinplugin;

import java.util.List;

/** Fixture: Opticubes' mixin plugin. */
public class MixinPlugin {

    public List<String> getMixins() {
        return List.of("RenderingRegistryMixin", "RenderBlocksMixin");
    }
}
