/*
 * Creates one OptiService when the class initializes and returns that same instance to every
 * caller.
 */
package io.socol.opticubes;

import io.socol.opticubes.service.opti.OptiService;

/** Fixture: Opticubes' main class. */
public class OptiCubes {

    private static final OptiService SERVICE = new OptiService();

    public static OptiService getOptiService() {
        return SERVICE;
    }
}
