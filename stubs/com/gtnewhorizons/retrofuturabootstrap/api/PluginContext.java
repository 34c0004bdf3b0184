package com.gtnewhorizons.retrofuturabootstrap.api;

/**
 * Stand-in for RetroFuturaBootstrap's plug-in context; the plug-in reads nothing from it.
 */
public final class PluginContext {
}
