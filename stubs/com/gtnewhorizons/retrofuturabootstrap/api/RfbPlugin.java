package com.gtnewhorizons.retrofuturabootstrap.api;

/**
 * Stand-in for RetroFuturaBootstrap's plug-in interface, written from the plug-in's calls: the host
 * creates the class named in a plug-in's properties file and calls these two methods.
 */
public interface RfbPlugin {

    void onConstruction(PluginContext ctx);

    RfbClassTransformer[] makeTransformers();
}
