package com.gtnewhorizons.retrofuturabootstrap.api;

import java.net.URLClassLoader;

/**
 * Stand-in for RetroFuturaBootstrap's class loader interface, with the members the plug-in calls.
 */
public interface ExtensibleClassLoader {

    URLClassLoader asURLClassLoader();

    /** Classes whose dotted name starts with the prefix are loaded by the parent loader. */
    void addClassLoaderExclusion(String prefix);
}
