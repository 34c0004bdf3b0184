/*
 * Builds a config screen that sorts the element list it is given in place and then keeps that same
 * list object as configElements.
 */
package cpw.mods.fml.client.config;

import java.util.List;

import net.minecraft.client.gui.GuiScreen;

/** Fixture: FML's config screen, whose element list GTNHLib sorts in place. */
public class GuiConfig extends GuiScreen {

    public final List<String> configElements;

    public GuiConfig(GuiScreen parentScreen, List<String> configElements, String modID, String configID,
            boolean allRequireWorldRestart, boolean allRequireMcRestart, String title, String titleLine2) {
        // sort(null) orders by natural String order; an unmodifiable list such as the List.of that
        // PatchesTest passes rejects an in-place sort with UnsupportedOperationException.
        configElements.sort(null);
        this.configElements = configElements;
    }
}
