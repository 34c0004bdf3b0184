/*
 * Gives script code a class shaped like GL11. Each static method has the same name and parameters
 * as its GL11 counterpart, forwards its arguments unchanged and keeps no state of its own. The int
 * constants copy GL11 values, so calls such as glEnable(GL_BLEND) can be written against this
 * class alone. Only the methods and constants listed here exist, and nothing else from GL11 is
 * reachable through it.
 */
package ru.telmenia.j21compat.gl;

import org.lwjgl.opengl.GL11;

/**
 * GL11 stand-in handed to Personalization's JS model scripts: the same static signatures and constants,
 * each call delegating to {@link GL11}.
 */
public final class GL11Js {

    /**
     * Never instantiated; every member is static.
     */
    private GL11Js() {
    }

    // ---- matrix ----
    public static void glTranslatef(float x, float y, float z) {
        // Arguments pass straight through on the calling thread with no checks or conversion, so
        // behaviour matches a direct GL11 call.
        GL11.glTranslatef(x, y, z);
    }

    public static void glTranslated(double x, double y, double z) {
        GL11.glTranslated(x, y, z);
    }

    public static void glRotatef(float angle, float x, float y, float z) {
        GL11.glRotatef(angle, x, y, z);
    }

    public static void glRotated(double angle, double x, double y, double z) {
        GL11.glRotated(angle, x, y, z);
    }

    public static void glScalef(float x, float y, float z) {
        GL11.glScalef(x, y, z);
    }

    public static void glScaled(double x, double y, double z) {
        GL11.glScaled(x, y, z);
    }

    /**
     * Pushes and pops are not counted here, so each glPushMatrix needs a matching glPopMatrix from
     * the caller.
     */
    public static void glPushMatrix() {
        GL11.glPushMatrix();
    }

    public static void glPopMatrix() {
        GL11.glPopMatrix();
    }

    public static void glLoadIdentity() {
        GL11.glLoadIdentity();
    }

    public static void glMatrixMode(int mode) {
        // Expects GL_MODELVIEW, GL_PROJECTION or GL_TEXTURE from the constants below.
        GL11.glMatrixMode(mode);
    }

    // ---- colour / normal ----
    public static void glColor3f(float r, float g, float b) {
        GL11.glColor3f(r, g, b);
    }

    public static void glColor3d(double r, double g, double b) {
        GL11.glColor3d(r, g, b);
    }

    public static void glColor4f(float r, float g, float b, float a) {
        GL11.glColor4f(r, g, b, a);
    }

    public static void glColor4d(double r, double g, double b, double a) {
        GL11.glColor4d(r, g, b, a);
    }

    public static void glNormal3f(float x, float y, float z) {
        GL11.glNormal3f(x, y, z);
    }

    // ---- toggles / state modes ----
    public static void glEnable(int cap) {
        // cap is one of the capability constants, such as GL_BLEND or GL_LIGHT0.
        GL11.glEnable(cap);
    }

    public static void glDisable(int cap) {
        GL11.glDisable(cap);
    }

    public static void glBlendFunc(int sfactor, int dfactor) {
        // Typical alpha blending passes GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, that is 770 and
        // 771.
        GL11.glBlendFunc(sfactor, dfactor);
    }

    public static void glAlphaFunc(int func, float ref) {
        // func takes a comparison constant such as GL_GREATER, and ref is the alpha threshold it
        // compares against.
        GL11.glAlphaFunc(func, ref);
    }

    public static void glDepthMask(boolean flag) {
        GL11.glDepthMask(flag);
    }

    public static void glDepthFunc(int func) {
        GL11.glDepthFunc(func);
    }

    public static void glCullFace(int mode) {
        GL11.glCullFace(mode);
    }

    public static void glShadeModel(int mode) {
        GL11.glShadeModel(mode);
    }

    public static void glPushAttrib(int mask) {
        // mask is an OR of the *_BIT constants, and the matching glPopAttrib restores the state
        // saved here.
        GL11.glPushAttrib(mask);
    }

    public static void glPopAttrib() {
        GL11.glPopAttrib();
    }

    public static void glBindTexture(int target, int texture) {
        GL11.glBindTexture(target, texture);
    }

    // ---- misc ----
    public static void glLineWidth(float width) {
        GL11.glLineWidth(width);
    }

    public static void glPolygonOffset(float factor, float units) {
        GL11.glPolygonOffset(factor, units);
    }

    // ---- GL11 constants ----

    public static final int GL_TRUE = 1;
    /**
     * GL_TRUE and GL_FALSE share their values with GL_ONE and GL_ZERO below.
     */
    public static final int GL_FALSE = 0;

    public static final int GL_BLEND = 3042;
    public static final int GL_LIGHTING = 2896;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_CULL_FACE = 2884;
    public static final int GL_DEPTH_TEST = 2929;
    public static final int GL_ALPHA_TEST = 3008;
    public static final int GL_NORMALIZE = 2977;
    public static final int GL_RESCALE_NORMAL = 32826;
    public static final int GL_COLOR_MATERIAL = 2903;
    public static final int GL_FOG = 2912;
    public static final int GL_LIGHT0 = 16384;
    /**
     * GL_LIGHT1 is GL_LIGHT0 plus one, so within this pair light n is GL_LIGHT0 + n.
     */
    public static final int GL_LIGHT1 = 16385;

    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_ONE = 1;
    public static final int GL_ZERO = 0;
    public static final int GL_SRC_COLOR = 768;
    public static final int GL_DST_COLOR = 774;

    public static final int GL_GREATER = 516;
    public static final int GL_LEQUAL = 515;
    public static final int GL_LESS = 513;
    public static final int GL_EQUAL = 514;
    public static final int GL_ALWAYS = 519;

    public static final int GL_SMOOTH = 7425;
    public static final int GL_FLAT = 7424;

    public static final int GL_FRONT = 1028;
    public static final int GL_BACK = 1029;

    public static final int GL_MODELVIEW = 5888;
    public static final int GL_PROJECTION = 5889;
    public static final int GL_TEXTURE = 5890;

    /**
     * Each bit constant is a distinct power of two, so they combine by OR: GL_ENABLE_BIT |
     * GL_CURRENT_BIT gives 8193.
     */
    public static final int GL_ENABLE_BIT = 8192;
    public static final int GL_CURRENT_BIT = 1;
    public static final int GL_LIGHTING_BIT = 64;
    /**
     * GL_COLOR_BUFFER_BIT has the same value as GL_LIGHT0, so the two cannot be told apart by
     * number.
     */
    public static final int GL_COLOR_BUFFER_BIT = 16384;
    public static final int GL_TRANSFORM_BIT = 4096;
}
