package com.gtnewhorizons.retrofuturabootstrap.api;

/**
 * Stand-in for RetroFuturaBootstrap's entry point: the host sets API once its loaders exist.
 */
public final class RetroFuturaBootstrap {

    public static RetroFuturaBootstrap API;

    private final ExtensibleClassLoader compatClassLoader;

    public RetroFuturaBootstrap(ExtensibleClassLoader compatClassLoader) {
        this.compatClassLoader = compatClassLoader;
    }

    public ExtensibleClassLoader compatClassLoader() {
        return compatClassLoader;
    }
}
