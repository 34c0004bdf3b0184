/*
 * Applies a fixed set of bytecode patches to named classes as they load, through the
 * RfbClassTransformer API and ASM tree nodes. shouldTransformClass accepts a class by its dotted
 * name, and transformClass runs that class's entry from the shared PATCHES map on the node. It
 * then asks the handle to recompute maxima when the patch reports a change. Most patches first
 * locate their target instructions by owner, name, descriptor or constant and compare the count
 * with an expected number; on a mismatch they edit nothing and log a warning. Most edits swap a
 * constant or call for one with the same stack effect, often a static method on Hooks. The factory
 * that golemFactory adds to the golem class is the method that gadomancy's rewritten createEnum
 * calls.
 */
package ru.telmenia.j21compat.rfb;

import com.gtnewhorizons.retrofuturabootstrap.api.ClassNodeHandle;
import com.gtnewhorizons.retrofuturabootstrap.api.ExtensibleClassLoader;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.Manifest;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import ru.telmenia.j21compat.Log;

/**
 * Holds no state beyond the static PATCHES registry, which the static initializer fills before
 * either transformer method can run.
 */
public class PatchTransformer implements RfbClassTransformer {

    /**
     * Each entry edits the node in place and returns true only after changing it, because that
     * result alone decides whether transformClass asks for recomputed maxima.
     */
    private interface Patch {
        boolean apply(ClassNode cn);
    }

    /**
     * Keys are dotted class names, the form shouldTransformClass receives, so the slash-form GOLEM
     * is converted before it is used as a key.
     */
    private static final Map<String, Patch> PATCHES = new HashMap<>();

    /**
     * These are internal, slash-separated owner names, and isMouse accepts either, so a call site
     * matches whichever Mouse package it names.
     */
    private static final String MOUSE = "org/lwjgl/input/Mouse";
    private static final String MOUSEX = "org/lwjglx/input/Mouse";

    /**
     * Kept in internal form because it is used as an instruction owner; its PATCHES key is built
     * from it separately.
     */
    private static final String GOLEM =
        "thaumcraft/common/entities/golems/EnumGolemType";
    /**
     * The constructor takes a String and an int, then int, int, float, boolean, int, int, int,
     * int, which gadomancy reads from fields in that same order.
     */
    private static final String GOLEM_DESC =
        "(Ljava/lang/String;IIIFZIIII)V";
    /**
     * golemFactory adds a method under this name and gadomancy emits a call to it, so both must
     * use the same value.
     */
    private static final String GOLEM_FACTORY = "fmcompat_rawCreate";

    /**
     * These dotted names are compared with the name passed to shouldTransformClass and are reused
     * as PATCHES keys.
     */
    private static final String MCTITLE = "fr.lolo13lolo.mctitle.MCTitle";
    private static final String OPTI_PLUGIN =
        "io.socol.opticubes.mixinplugin.MixinPlugin";
    private static final String ISBRH_DISPATCH =
        "com.gtnewhorizons.angelica.rendering.IsbrhDispatch";
    private static final String LWJGLX_DISPLAY = "org.lwjglx.opengl.Display";
    private static final String SPLASH = "cpw.mods.fml.client.SplashProgress";

    /**
     * These classes are still patched when the context is SYSTEM; every other PATCHES entry is
     * considered only outside that context.
     */
    private static final Set<String> SYSTEM_TOO = Set.of(
        MCTITLE,
        OPTI_PLUGIN,
        LWJGLX_DISPLAY,
        SPLASH
    );

    /**
     * This is a resource path, in slash form with the .class suffix that getResource expects; when
     * it is found, the IsbrhDispatch patch is enabled.
     */
    private static final String OPTICUBES_CLASS =
        "io/socol/opticubes/OptiCubes.class";

    /**
     * Owner of the static helpers that patched code calls: mutableList, setWindowTitle,
     * resetEnumCache, opticubesMixins, swapWindowIfCurrent, vanillaLoadScreen, jsLoadClass and
     * jsForName. Each descriptor written below must match that class.
     */
    private static final String HOOKS = "ru/telmenia/j21compat/Hooks";

    static {
        // Two sites are expected across both methods together. Each int 120 directly followed by
        // IDIV becomes ICONST_1, so a value of 240 that used to give 240 / 120 = 2 now stays 240.
        PATCHES.put(
            "com.github.vfyjxf.nee.asm.AppengHelper",
            cn -> replaceConst(cn, "NEE wheel",
                m -> m.name.equals("handleMouseWheelInput")
                    || m.name.equals("handleRecipeIngredientChange"),
                i -> isInt(i, 120) && next(i, Opcodes.IDIV),
                () -> new InsnNode(Opcodes.ICONST_1), 2)
        );

        // prevCall also requires a Mouse getEventDWheel call within the four real instructions
        // before the constant, so any other division by 120 in onMouse is left alone.
        PATCHES.put(
            "me.towdium.jecalculation.gui.JecaGui",
            cn -> replaceConst(cn, "JEC wheel",
                m -> m.name.equals("onMouse"),
                i -> isInt(i, 120) && next(i, Opcodes.IDIV)
                    && prevCall(i, "getEventDWheel"),
                () -> new InsnNode(Opcodes.ICONST_1), 1)
        );

        // Every method is searched here, so the getDWheel check is what narrows the match to
        // exactly one site.
        PATCHES.put(
            "yalter.mousetweaks.Main",
            cn -> replaceConst(cn, "MouseTweaks wheel",
                m -> true,
                i -> isInt(i, 120) && next(i, Opcodes.IDIV)
                    && prevCall(i, "getDWheel"),
                () -> new InsnNode(Opcodes.ICONST_1), 1)
        );

        // The method is found under either name. isLdc needs a Double 120.0, which a float
        // constant of the same value does not equal.
        PATCHES.put(
            "carbonconfiglib.gui.base.screen.BaseCarbonScreen",
            cn -> replaceConst(cn, "CarbonConfig wheel",
                m -> m.name.equals("func_73863_a")
                    || m.name.equals("drawScreen"),
                i -> isLdc(i, 120.0) && next(i, Opcodes.DDIV),
                () -> new InsnNode(Opcodes.DCONST_1), 1)
        );

        // The key is a Float, so only the float constant 120.0f followed by FDIV matches; FCONST_1
        // turns the division into division by one.
        PATCHES.put(
            "com.denr01.personalize.gui.PersonalizeGui",
            cn -> replaceConst(cn, "Personalization wheel",
                m -> m.name.equals("mouseEvent"),
                i -> isLdc(i, 120.0f) && next(i, Opcodes.FDIV),
                () -> new InsnNode(Opcodes.FCONST_1), 1)
        );

        // Only the float constant itself is checked, not what follows it. Replacing 0.005f with
        // 0.6f multiplies whatever it scales by 0.6 / 0.005 = 120.
        PATCHES.put(
            "ivorius.reccomplex.gui.table.GuiTable",
            cn -> replaceConst(cn, "RecurrentComplex wheel",
                m -> m.name.equals("handleMouseInput")
                    || m.name.equals("func_146274_d"),
                i -> isLdc(i, 0.005f),
                () -> new LdcInsnNode(0.6f), 1)
        );

        // Patches whose matching rules are more involved get their own methods below.
        PATCHES.put(
            "invtweaks.InvTweaksHandlerShortcuts",
            PatchTransformer::invTweaks
        );

        PATCHES.put(
            "info.inpureprojects.core.Scripting.EnumScripting",
            PatchTransformer::inpure
        );

        PATCHES.put(
            "info.inpureprojects.core.Preloader.FMLLogInterceptor",
            PatchTransformer::inpureLogFilter
        );

        PATCHES.put(
            "cpw.mods.fml.client.config.GuiConfig",
            PatchTransformer::guiConfigMutableList
        );

        PATCHES.put(
            MCTITLE,
            PatchTransformer::mctitle
        );

        // GOLEM stays in internal form for instructions, so its key is built by turning slashes
        // into dots.
        PATCHES.put(
            GOLEM.replace('/', '.'),
            PatchTransformer::golemFactory
        );

        PATCHES.put(
            "makeo.gadomancy.common.utils.GolemEnumHelper",
            PatchTransformer::gadomancy
        );

        PATCHES.put(
            OPTI_PLUGIN,
            PatchTransformer::opticubesPlugin
        );

        PATCHES.put(
            ISBRH_DISPATCH,
            PatchTransformer::opticubesIsbrh
        );

        PATCHES.put(
            LWJGLX_DISPLAY,
            PatchTransformer::sdlSwap
        );

        PATCHES.put(
            SPLASH,
            PatchTransformer::vanillaLoadScreen
        );

        PATCHES.put(
            "org.mozilla.javascript.Kit",
            PatchTransformer::rhinoKit
        );
    }

    @Override
    public String id() {
        return "patches";
    }

    @Override
    public boolean shouldTransformClass(
        ExtensibleClassLoader loader,
        Context context,
        Manifest manifest,
        String name,
        ClassNodeHandle handle
    ) {
        // The checks run in a fixed order: context, then registry membership and class data, then
        // the IsbrhDispatch resource test. The first failing check ends the call.
        if (context == Context.SYSTEM && !SYSTEM_TOO.contains(name)) {
            return false;
        }
        // Names with no patch, or handles without class data, are declined here, so transformClass
        // can rely on PATCHES.get(name) being non-null.
        if (!PATCHES.containsKey(name) || !handle.isPresent()) {
            return false;
        }
        // IsbrhDispatch is only patched when Opticubes is installed
        if (ISBRH_DISPATCH.equals(name)) {
            // The lookup goes through the loader that is loading IsbrhDispatch, so it reports
            // whether that class file is reachable from this loader.
            return hasResource(loader, OPTICUBES_CLASS);
        }
        return true;
    }

    private static boolean hasResource(
        ExtensibleClassLoader loader,
        String resource
    ) {
        // Any Throwable from the lookup, including one from asURLClassLoader, is logged and
        // reported as absent, which skips the patch.
        try {
            return loader.asURLClassLoader().getResource(resource)
                != null;
        } catch (Throwable t) {
            Log.warn("resource check for " + resource + " failed: " + t);
            return false;
        }
    }

    @Override
    public void transformClass(
        ExtensibleClassLoader loader,
        Context context,
        Manifest manifest,
        String name,
        ClassNodeHandle handle
    ) {
        try {
            ClassNode cn = handle.getNode();
            // A handle that yields no node leaves the class untouched.
            if (cn == null) {
                return;
            }

            boolean changed = PATCHES.get(name).apply(cn);

            // Only changed nodes ask for recomputed maxima. Patches that raise the peak stack
            // depth or add a method rely on this call.
            if (changed) {
                handle.computeMaxs();
            }
        } catch (Throwable t) {
            // Errors thrown by a patch are logged here and not rethrown.
            Log.error(
                "patch of " + name + " failed, class left as is",
                t
            );
        }
    }

    /**
     * Matches an int pushed by BIPUSH, SIPUSH or LDC; ICONST forms are not checked, which matters
     * only for values from -1 to 5. Because 120 lies within BIPUSH's range of -128 to 127, javac
     * emits BIPUSH 120.
     */
    private static boolean isInt(AbstractInsnNode i, int v) {
        if (i.getOpcode() == Opcodes.BIPUSH
            || i.getOpcode() == Opcodes.SIPUSH) {
            return ((IntInsnNode) i).operand == v;
        }
        // Integer.equals rejects a Long or Float constant, so an LDC of 120L or 120.0f does not
        // count.
        return i instanceof LdcInsnNode
            && Integer.valueOf(v).equals(((LdcInsnNode) i).cst);
    }

    /**
     * Object.equals makes the boxed type part of the match, so Double 120.0 does not equal Float
     * 120.0f.
     */
    private static boolean isLdc(AbstractInsnNode i, Object cst) {
        return i instanceof LdcInsnNode
            && cst.equals(((LdcInsnNode) i).cst);
    }

    /**
     * Steps at least once, then skips labels, line numbers and frames, whose getOpcode is -1.
     * Returns the first real instruction in that direction, or null at the end of the list.
     */
    private static AbstractInsnNode real(
        AbstractInsnNode i,
        boolean forward
    ) {
        do {
            i = forward ? i.getNext() : i.getPrevious();
        } while (i != null && i.getOpcode() < 0);
        return i;
    }

    /**
     * Because pseudo-instructions are skipped, a label or line number between the constant and the
     * division does not break the match.
     */
    private static boolean next(
        AbstractInsnNode i,
        int opcode
    ) {
        AbstractInsnNode n = real(i, true);
        return n != null && n.getOpcode() == opcode;
    }

    /**
     * Walks back over at most four real instructions. For Mouse.getDWheel() / 120, the call is the
     * first real instruction before BIPUSH 120, so the first step matches.
     */
    private static boolean prevCall(AbstractInsnNode i, String name) {
        AbstractInsnNode p = i;
        for (int k = 0; k < 4; k++) {
            p = real(p, false);
            // Reaching the start of the method ends the search without a match.
            if (p == null) {
                return false;
            }
            if (p instanceof MethodInsnNode
                && isMouse(
                ((MethodInsnNode) p).owner)
                && ((MethodInsnNode) p).name
                .equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMouse(String owner) {
        return owner.equals(MOUSE) || owner.equals(MOUSEX);
    }

    /**
     * The method predicate picks the methods to search, site picks instructions within them, and
     * replacement builds each new node. expected is the exact site count that is required.
     */
    private static boolean replaceConst(
        ClassNode cn,
        String tag,
        Predicate<MethodNode> method,
        Predicate<AbstractInsnNode> site,
        Supplier<AbstractInsnNode> replacement,
        int expected
    ) {
        // All sites are collected before any is edited, so the change is all-or-nothing and the
        // list is never modified while it is being walked.
        List<Object[]> sites = new ArrayList<>();
        for (MethodNode m : cn.methods) {
            if (!method.test(m) || m.instructions == null) {
                continue;
            }
            for (
                AbstractInsnNode i = m.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                if (site.test(i)) {
                    // Each entry stores the owning MethodNode alongside the instruction, because
                    // set must be called on that method's own list.
                    sites.add(new Object[] {m, i});
                }
            }
        }
        // Too few or too many sites both leave the class unchanged.
        if (sites.size() != expected) {
            Log.warn(
                tag
                    + ": expected "
                    + expected
                    + " site(s) in "
                    + cn.name
                    + ", found "
                    + sites.size()
                    + " - not patched"
            );
            return false;
        }
        // replacement.get runs once per site because an ASM node can belong to only one
        // instruction list.
        for (Object[] s : sites) {
            ((MethodNode) s[0]).instructions.set(
                (AbstractInsnNode) s[1],
                replacement.get()
            );
        }
        Log.info(
            tag
                + ": patched "
                + expected
                + " site(s) in "
                + cn.name
        );
        return true;
    }

    /**
     * Returns the first method whose name and descriptor both match, or null. Each caller handles
     * a null result before dereferencing it.
     */
    private static MethodNode method(
        ClassNode cn,
        String name,
        String desc
    ) {
        for (MethodNode m : cn.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Neutralises Mouse destroy, create and setCursorPosition calls inside handleShortcut.
     */
    private static boolean invTweaks(ClassNode cn) {
        MethodNode hs = method(
            cn,
            "handleShortcut",
            "()V"
        );
        if (hs == null) {
            Log.warn(
                "InventoryTweaks: handleShortcut()V not found"
                    + " - not patched"
            );
            return false;
        }

        // Collects calls on either Mouse owner to destroy or create with ()V, and to
        // setCursorPosition with (II)V.
        List<MethodInsnNode> sites = new ArrayList<>();
        for (
            AbstractInsnNode i = hs.instructions.getFirst();
            i != null;
            i = i.getNext()
        ) {
            if (!(i instanceof MethodInsnNode)
                || !isMouse(
                ((MethodInsnNode) i).owner
            )) {
                continue;
            }
            MethodInsnNode mi = (MethodInsnNode) i;
            boolean stock =
                (mi.name.equals("destroy")
                    || mi.name.equals("create"))
                    && mi.desc.equals("()V");
            boolean cursor =
                mi.name.equals("setCursorPosition")
                    && mi.desc.equals("(II)V");
            if (stock || cursor) {
                sites.add(mi);
            }
        }
        // Three calls in any mix are required; which three is not checked.
        if (sites.size() != 3) {
            Log.warn(
                "InventoryTweaks: expected 3 Mouse calls, found "
                    + sites.size()
                    + " - not patched"
            );
            return false;
        }
        for (MethodInsnNode mi : sites) {
            // POP2 drops setCursorPosition's two int arguments, one slot each. A no-argument void
            // call leaves the stack as it was, so NOP stands in for destroy and create.
            hs.instructions.set(
                mi,
                mi.name.equals("setCursorPosition")
                    ? new InsnNode(Opcodes.POP2)
                    : new InsnNode(Opcodes.NOP)
            );
        }
        Log.info(
            "InventoryTweaks: removed Mouse.destroy/create/"
                + "setCursorPosition in handleShortcut"
        );
        return true;
    }

    /**
     * In the static initializer, replaces the null loader passed to ScriptEngineManager with this
     * class's own loader.
     */
    private static boolean inpure(ClassNode cn) {
        // When there is no static initializer, sites stays empty and control falls to the warning
        // below.
        MethodNode clinit = method(cn, "<clinit>", "()V");
        List<AbstractInsnNode> sites = new ArrayList<>();
        if (clinit != null) {
            for (
                AbstractInsnNode i = clinit.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                if (i instanceof MethodInsnNode
                    && ((MethodInsnNode) i).owner
                        .equals(
                            "javax/script/ScriptEngineManager"
                        )
                    && ((MethodInsnNode) i).name
                        .equals("<init>")
                    && ((MethodInsnNode) i).desc
                        .equals(
                            "(Ljava/lang/ClassLoader;)V"
                        )) {
                    // A constructor call qualifies only when ACONST_NULL pushed its argument
                    // immediately before it; the recorded node is the null, not the call.
                    AbstractInsnNode p = real(i, false);
                    if (p != null
                        && p.getOpcode() == Opcodes.ACONST_NULL) {
                        sites.add(p);
                    }
                }
            }
        }
        if (sites.size() != 1) {
            Log.warn(
                "INpureCore: expected 1 'new "
                    + "ScriptEngineManager(null)', found "
                    + sites.size()
                    + " - not patched"
            );
            return false;
        }
        // Builds this class's Class object from cn.name and calls getClassLoader on it, so the
        // result is the loader that defined this class.
        InsnList replacement = new InsnList();
        replacement.add(
            new LdcInsnNode(Type.getObjectType(cn.name))
        );
        replacement.add(
            new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "java/lang/Class",
                "getClassLoader",
                "()Ljava/lang/ClassLoader;",
                false
            )
        );
        // Inserting before the null and then removing it puts the two new instructions where the
        // null was. Like the null, they push one reference, although the stack peaks one slot
        // higher.
        clinit.instructions.insertBefore(sites.get(0), replacement);
        clinit.instructions.remove(sites.get(0));
        Log.info(
            "INpureCore: ScriptEngineManager now uses the mod"
                + " class loader"
        );
        return true;
    }

    /**
     * Removes the Logger.addFilter call inside setup.
     */
    private static boolean inpureLogFilter(ClassNode cn) {
        // When several methods are named setup, the loop keeps the last one; the descriptor is not
        // checked.
        MethodNode setup = null;
        for (MethodNode m : cn.methods) {
            if (m.name.equals("setup")) {
                setup = m;
            }
        }
        List<MethodInsnNode> sites = new ArrayList<>();
        if (setup != null) {
            for (
                AbstractInsnNode i = setup.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                if (i instanceof MethodInsnNode
                    && ((MethodInsnNode) i).owner.equals(
                    "org/apache/logging/log4j/core/Logger")
                    && ((MethodInsnNode) i).name
                        .equals("addFilter")
                    && ((MethodInsnNode) i).desc
                        .equals(
                            "(Lorg/apache/logging/log4j/core"
                                + "/Filter;)V"
                        )) {
                    sites.add((MethodInsnNode) i);
                }
            }
        }
        if (sites.size() != 1) {
            Log.warn(
                "INpureCore: expected 1 Logger.addFilter in "
                    + "FMLLogInterceptor.setup, found "
                    + sites.size()
                    + " - not patched"
            );
            return false;
        }
        // POP2 removes the Logger receiver and the Filter argument, one slot each, leaving the
        // stack as the void call would have left it.
        setup.instructions.set(
            sites.get(0),
            new InsnNode(Opcodes.POP2)
        );
        Log.info(
            "INpureCore: FML log filter not attached (keeps the FML event"
                + " bus unloaded until mixins are ready)"
        );
        return true;
    }

    /**
     * Passes the List argument of the single matching constructor through Hooks.mutableList before
     * any other constructor code runs.
     */
    private static boolean guiConfigMutableList(ClassNode cn) {
        List<MethodNode> ctors = new ArrayList<>();
        for (MethodNode n : cn.methods) {
            if (!n.name.equals("<init>")) {
                continue;
            }
            // The first argument's type is not checked; the other seven must be List, String,
            // String, boolean, boolean, String and String.
            Type[] args = Type.getArgumentTypes(n.desc);
            if (args.length == 8
                    && args[1].getDescriptor().equals("Ljava/util/List;")
                    && args[2].equals(Type.getType(String.class))
                    && args[3].equals(Type.getType(String.class))
                    && args[4] == Type.BOOLEAN_TYPE
                    && args[5] == Type.BOOLEAN_TYPE
                    && args[6].equals(Type.getType(String.class))
                    && args[7].equals(Type.getType(String.class))) {
                ctors.add(n);
            }
        }
        // Zero matches or several matches both leave the class unchanged.
        if (ctors.size() != 1) {
            Log.warn(
                "GuiConfig: expected 1 main constructor, found "
                    + ctors.size() + " - not patched"
            );
            return false;
        }
        InsnList entry = new InsnList();
        // Slot 0 holds this and slot 1 the first argument, so slot 2 holds the List whenever that
        // first argument takes a single slot.
        entry.add(new VarInsnNode(Opcodes.ALOAD, 2));
        entry.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "mutableList",
                "(Ljava/util/List;)Ljava/util/List;",
                false
            )
        );
        entry.add(new VarInsnNode(Opcodes.ASTORE, 2));
        // insert places the block at the very start, ahead of the superclass constructor call.
        // That is allowed because the block only reads and writes a parameter slot and never
        // touches this; later reads of slot 2 then see the returned list.
        ctors.get(0).instructions.insert(entry);
        Log.info(
            "GuiConfig: immutable config element lists are copied"
                + " before GTNHLib sorts them"
        );
        return true;
    }

    /**
     * Redirects every static Display.setTitle(String) call in the class to Hooks.setWindowTitle.
     */
    private static boolean mctitle(ClassNode cn) {
        List<Object[]> sites = new ArrayList<>();
        for (MethodNode m : cn.methods) {
            if (m.instructions == null) {
                continue;
            }
            for (
                AbstractInsnNode i = m.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                if (i instanceof MethodInsnNode
                    && i.getOpcode() == Opcodes.INVOKESTATIC
                    && isDisplay(
                    ((MethodInsnNode) i).owner)
                    && ((MethodInsnNode) i).name
                        .equals("setTitle")
                    && ((MethodInsnNode) i).desc
                        .equals(
                            "(Ljava/lang/String;)V"
                        )) {
                    sites.add(new Object[] {m, i});
                }
            }
        }
        // There is no upper bound: every match is redirected, and only an empty result counts as
        // failure.
        if (sites.isEmpty()) {
            Log.warn(
                "mctitle: no Display.setTitle calls in MCTitle"
                    + " - not patched"
            );
            return false;
        }
        // The replacement has the same static kind and descriptor, so the String already on the
        // stack passes to setWindowTitle unchanged.
        for (Object[] s : sites) {
            ((MethodNode) s[0]).instructions.set(
                (AbstractInsnNode) s[1],
                new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    HOOKS,
                    "setWindowTitle",
                    "(Ljava/lang/String;)V",
                    false
                )
            );
        }
        Log.info(
            "mctitle: "
                + sites.size()
                + " Display.setTitle call(s) go to the real"
                + " lwjgl3ify window"
        );
        return true;
    }

    private static boolean isDisplay(String owner) {
        return owner.equals(
            "org/lwjgl/opengl/Display"
        )
            || owner.equals(
            "org/lwjglx/opengl/Display"
        );
    }

    /**
     * Adds a static factory that forwards its arguments to the constructor described by
     * GOLEM_DESC.
     */
    private static boolean golemFactory(ClassNode cn) {
        // When the constructor is missing, nothing is added and the class is left unchanged.
        if (method(cn, "<init>", GOLEM_DESC) == null) {
            Log.warn(
                "EnumGolemType: constructor "
                    + GOLEM_DESC
                    + " not found"
                    + " - factory not added (Gadomancy patch will be skipped)"
            );
            return false;
        }
        String factoryDesc =
            "(Ljava/lang/String;IIIFZIIII)L" + GOLEM + ";";
        // If the factory already exists, there is nothing to add, so false is returned and no
        // maxima are recomputed.
        if (method(cn, GOLEM_FACTORY, factoryDesc)
            != null) {
            return false;
        }
        // Public and static so that other classes can call it. Because it lives in GOLEM itself,
        // it can invoke the constructor whatever that constructor's access. maxStack and maxLocals
        // stay at zero here and are filled by the computeMaxs call that the true return triggers.
        MethodNode f = new MethodNode(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC
                | Opcodes.ACC_SYNTHETIC,
            GOLEM_FACTORY,
            factoryDesc,
            null,
            null
        );
        InsnList b = f.instructions;
        // NEW followed by DUP leaves two references: the constructor call consumes one and ARETURN
        // returns the other.
        b.add(new TypeInsnNode(Opcodes.NEW, GOLEM));
        b.add(new InsnNode(Opcodes.DUP));
        // As a static method, the factory's parameters start at slot 0. String takes slot 0, the
        // ints slots 1 to 3, the float slot 4, the boolean slot 5 and the last four ints slots 6
        // to 9; getSize would also keep two-slot types right.
        int slot = 0;
        for (Type t : Type.getArgumentTypes(GOLEM_DESC)) {
            // getOpcode(ILOAD) gives each type its load instruction: ALOAD for the String, FLOAD
            // for the float, and ILOAD for the ints and the boolean.
            b.add(
                new VarInsnNode(
                    t.getOpcode(Opcodes.ILOAD),
                    slot
                )
            );
            slot += t.getSize();
        }
        b.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                GOLEM,
                "<init>",
                GOLEM_DESC,
                false
            )
        );
        b.add(new InsnNode(Opcodes.ARETURN));
        cn.methods.add(f);
        Log.info(
            "EnumGolemType: added factory "
                + GOLEM_FACTORY
        );
        return true;
    }

    /**
     * Rewrites createEnum to build its result through the factory, then adds an enum cache reset
     * before every return in four helper methods.
     */
    private static boolean gadomancy(ClassNode cn) {
        String additional =
            "makeo/gadomancy/api/golems/AdditionalGolemType";

        MethodNode create = method(
            cn,
            "createEnum",
            "(Ljava/lang/String;IL"
                + additional
                + ";)L" + GOLEM + ";"
        );
        if (create == null) {
            Log.warn(
                "Gadomancy: GolemEnumHelper.createEnum not found"
                    + " - not patched"
            );
            return false;
        }

        // The new body treats createEnum as static, with slot 0 holding the String, slot 1 the int
        // and slot 2 the object whose fields are read.
        InsnList b = new InsnList();
        b.add(new VarInsnNode(Opcodes.ALOAD, 0));
        b.add(new VarInsnNode(Opcodes.ILOAD, 1));
        // The field order must match the constructor's parameters after the String and the int
        // (int, int, float, boolean, int, int, int, int); reordering would feed values to the
        // wrong parameters or fail verification.
        for (String[] f : new String[][] {
            {"maxHealth", "I"},
            {"armor", "I"},
            {"movementSpeed", "F"},
            {"fireResist", "Z"},
            {"upgradeAmount", "I"},
            {"carryLimit", "I"},
            {"regenDelay", "I"},
            {"strength", "I"}
        }) {
            // The object is loaded again for each field because GETFIELD consumes its reference.
            b.add(new VarInsnNode(Opcodes.ALOAD, 2));
            b.add(
                new FieldInsnNode(
                    Opcodes.GETFIELD,
                    additional,
                    f[0],
                    f[1]
                )
            );
        }
        b.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                GOLEM,
                GOLEM_FACTORY,
                "(Ljava/lang/String;IIIFZIIII)L"
                    + GOLEM
                    + ";",
                false
            )
        );
        b.add(new InsnNode(Opcodes.ARETURN));
        // The old body's try-catch entries and debug locals are cleared along with it, since they
        // point to labels that clear removes.
        create.instructions.clear();
        create.tryCatchBlocks.clear();
        if (create.localVariables != null) {
            create.localVariables.clear();
        }
        create.instructions.add(b);

        int resets = 0;
        // The loop also visits the createEnum that was just rewritten, so its single ARETURN gets
        // a reset as well.
        for (MethodNode m : cn.methods) {
            if (!m.name.equals("createEnum")
                && !m.name.equals("addEnum")
                && !m.name.equals("resizeValues")
                && !m.name.equals("setValues")) {
                continue;
            }
            for (
                AbstractInsnNode i = m.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                int op = i.getOpcode();
                // The range from IRETURN to RETURN covers all six return opcodes, whatever the
                // return type.
                if (op >= Opcodes.IRETURN
                    && op <= Opcodes.RETURN) {
                    // The reset pushes GOLEM's Class and resetEnumCache consumes it, so the stack
                    // is unchanged and any return value on top stays there for the return.
                    InsnList reset = new InsnList();
                    reset.add(
                        new LdcInsnNode(
                            Type.getObjectType(GOLEM)
                        )
                    );
                    reset.add(
                        new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            HOOKS,
                            "resetEnumCache",
                            "(Ljava/lang/Class;)V",
                            false
                        )
                    );
                    // The new nodes go before i, so the forward walk continues with i's original
                    // successor and never revisits them.
                    m.instructions.insertBefore(i, reset);
                    resets++;
                }
            }
        }
        Log.info(
            "Gadomancy: createEnum uses EnumGolemType."
                + GOLEM_FACTORY
                + ", enum cache reset at "
                + resets
                + " return(s)"
        );
        return true;
    }

    /**
     * A null method yields an empty list, so callers can count matches first and check for null
     * afterwards.
     */
    private static List<AbstractInsnNode> realInsns(MethodNode m) {
        List<AbstractInsnNode> r = new ArrayList<>();
        if (m == null) {
            return r;
        }
        for (
            AbstractInsnNode i = m.instructions.getFirst();
            i != null;
            i = i.getNext()
        ) {
            if (i.getOpcode() >= 0) {
                r.add(i);
            }
        }
        return r;
    }

    /**
     * Routes the list that getMixins returns through Hooks.opticubesMixins.
     */
    private static boolean opticubesPlugin(ClassNode cn) {
        MethodNode m = method(
            cn,
            "getMixins",
            "()Ljava/util/List;"
        );
        // m may still be null at this point, in which case the count is zero.
        List<AbstractInsnNode> returns = new ArrayList<>();
        for (AbstractInsnNode i : realInsns(m)) {
            if (i.getOpcode() == Opcodes.ARETURN) {
                returns.add(i);
            }
        }
        // An instance method with exactly one return is required, so a single insertion covers
        // every exit.
        if (m == null
            || (m.access & Opcodes.ACC_STATIC) != 0
            || returns.size() != 1) {
            Log.warn(
                "Opticubes: MixinPlugin.getMixins has "
                    + returns.size()
                    + " return(s), expected 1 - not patched"
            );
            return false;
        }
        // Placed directly before ARETURN, the hook receives the list about to be returned, and its
        // own result is returned instead.
        m.instructions.insertBefore(
            returns.get(0),
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "opticubesMixins",
                "(Ljava/util/List;)Ljava/util/List;",
                false
            )
        );
        Log.info(
            "Opticubes: MixinPlugin.getMixins goes through"
                + " Hooks.opticubesMixins"
                + " (RenderingRegistryMixin off with Angelica 2.x)"
        );
        return true;
    }

    /**
     * Inserts, at the start of renderWorldBlock, a check that returns false before the handler
     * runs when skipBlockRender says so.
     */
    private static boolean opticubesIsbrh(ClassNode cn) {
        // As a static method its slots are: 0 handler, 1 RenderBlocks, 2 IBlockAccess, 3 to 5 the
        // three ints, 6 the Block and 7 the last int.
        MethodNode m = method(
            cn,
            "renderWorldBlock",
            "(Lcpw/mods/fml/client/registry/ISimpleBlockRenderingHandler"
                + ";Lnet/minecraft/client/renderer"
                + "/RenderBlocks;Lnet/minecraft/world/IBlockAccess;IIILnet"
                + "/minecraft/block/Block;I)Z"
        );
        int calls = 0;
        // expanded records whether any frame is in F_NEW form, and earlyFrame whether a frame
        // comes before any real instruction.
        boolean expanded = false;
        boolean earlyFrame = false;
        if (m != null && (m.access & Opcodes.ACC_STATIC) != 0) {
            boolean prevInsn = false;
            for (
                AbstractInsnNode i = m.instructions.getFirst();
                i != null;
                i = i.getNext()
            ) {
                // ASM does not allow expanded and compressed frames to be mixed in one method, so
                // the frame added below follows the form found here.
                if (i instanceof FrameNode) {
                    if (((FrameNode) i).type
                        == Opcodes.F_NEW) {
                        expanded = true;
                    }
                    // A frame with no real instruction before it sits at offset 0. The injected
                    // label and frame would then land directly in front of it, giving two frames
                    // at one offset, so that shape is refused.
                    if (!prevInsn) {
                        earlyFrame = true;
                    }
                }
                if (i.getOpcode() >= 0) {
                    prevInsn = true;
                }
                // Counts interface calls to the handler's renderWorldBlock, which takes its
                // arguments in a different order from the dispatch method; exactly one is
                // required.
                if (i instanceof MethodInsnNode
                    && i.getOpcode()
                        == Opcodes.INVOKEINTERFACE
                    && ((MethodInsnNode) i).owner.equals(
                    "cpw/mods/fml/client/registry"
                        + "/ISimpleBlockRenderingHandler"
                )
                    && ((MethodInsnNode) i).name
                        .equals("renderWorldBlock")
                    && ((MethodInsnNode) i).desc.equals(
                    "(Lnet/minecraft/world/IBlockAccess;"
                        + "IIILnet/minecraft/block/Block;"
                        + "ILnet/minecraft/client/renderer"
                        + "/RenderBlocks;)Z"
                )) {
                    calls++;
                }
            }
        }
        // This also fails when the method is missing or not static, because calls then stays at 0.
        if (calls != 1 || earlyFrame) {
            Log.warn(
                "Opticubes: IsbrhDispatch.renderWorldBlock has an"
                    + " unexpected shape (handler calls " + calls
                    + ", frame at start " + earlyFrame
                    + ") - Opticubes will not hide model blocks"
                    + " in opti cubes"
            );
            return false;
        }

        // The block computes getOptiService().skipBlockRender(block, new BlockPos(x, y, z)). If
        // the result is true it returns false; otherwise it continues at keep into the original
        // body.
        String service = "io/socol/opticubes/service/opti/OptiService";
        String pos = "io/socol/opticubes/utils/pos/BlockPos";
        LabelNode keep = new LabelNode();
        InsnList b = new InsnList();
        b.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "io/socol/opticubes/OptiCubes",
                "getOptiService",
                "()L" + service + ";",
                false
            )
        );
        // Before the virtual call, the stack holds service, block and position, in that order; DUP
        // keeps one BlockPos reference after its constructor consumes the other.
        b.add(new VarInsnNode(Opcodes.ALOAD, 6));
        b.add(new TypeInsnNode(Opcodes.NEW, pos));
        b.add(new InsnNode(Opcodes.DUP));
        b.add(new VarInsnNode(Opcodes.ILOAD, 3));
        b.add(new VarInsnNode(Opcodes.ILOAD, 4));
        b.add(new VarInsnNode(Opcodes.ILOAD, 5));
        b.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                pos,
                "<init>",
                "(III)V",
                false
            )
        );
        b.add(
            new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                service,
                "skipBlockRender",
                "(Lnet/minecraft/block/Block;L" + pos + ";)Z",
                false
            )
        );
        // IFEQ jumps to keep when skipBlockRender returned false. When it returned true, ICONST_0
        // with IRETURN returns false.
        b.add(new JumpInsnNode(Opcodes.IFEQ, keep));
        b.add(new InsnNode(Opcodes.ICONST_0));
        b.add(new InsnNode(Opcodes.IRETURN));
        b.add(keep);
        // the frame the injected label opens: every local is
        // definitely assigned at that point (true of
        // renderWorldBlock) and the operand stack is empty
        b.add(
            expanded
                ? new FrameNode(
                Opcodes.F_NEW,
                8,
                new Object[] {
                    "cpw/mods/fml/client/registry"
                        + "/ISimpleBlockRenderingHandler",
                    "net/minecraft/client/renderer"
                        + "/RenderBlocks",
                    "net/minecraft/world/IBlockAccess",
                    Opcodes.INTEGER,
                    Opcodes.INTEGER,
                    Opcodes.INTEGER,
                    "net/minecraft/block/Block",
                    Opcodes.INTEGER
                },
                0,
                new Object[0]
            )
                : new FrameNode(
                Opcodes.F_SAME,
                0,
                null,
                0,
                null
            )
        );
        // insert without an anchor places the whole block before all the original code.
        m.instructions.insert(b);
        Log.info(
            "Opticubes: opti-cube check added to Angelica"
                + " IsbrhDispatch.renderWorldBlock"
                + (expanded ? " (expanded frames)" : "")
        );
        return true;
    }

    /**
     * Redirects the SDL buffer swap in swapBuffers to Hooks.swapWindowIfCurrent.
     */
    private static boolean sdlSwap(ClassNode cn) {
        MethodNode m = method(cn, "swapBuffers", "()V");
        // A missing swapBuffers gives an empty list, so the size check below catches that case
        // before m is used.
        List<MethodInsnNode> calls = new ArrayList<>();
        for (AbstractInsnNode i : realInsns(m)) {
            if (i instanceof MethodInsnNode
                && i.getOpcode() == Opcodes.INVOKESTATIC
                && ((MethodInsnNode) i).owner.equals(
                    "org/lwjgl/sdl/SDLVideo")
                && ((MethodInsnNode) i).name.equals(
                    "SDL_GL_SwapWindow")
                && ((MethodInsnNode) i).desc.equals("(J)Z")) {
                calls.add((MethodInsnNode) i);
            }
        }
        if (calls.size() != 1) {
            Log.warn(
                "lwjglx Display: expected 1"
                    + " SDL_GL_SwapWindow in swapBuffers, found "
                    + calls.size()
                    + " - not patched"
            );
            return false;
        }
        // The replacement has the same static kind and (J)Z descriptor, so the long argument and
        // the boolean result stay as they were.
        m.instructions.set(
            calls.get(0),
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "swapWindowIfCurrent",
                "(J)Z",
                false
            )
        );
        Log.info(
            "lwjglx Display: swapBuffers swaps only when the"
                + " window's context is current on the calling"
                + " thread (LWJGL2 behaviour)"
        );
        return true;
    }

    /**
     * Replaces the single matching virtual call in drawVanillaScreen with Hooks.vanillaLoadScreen.
     */
    private static boolean vanillaLoadScreen(ClassNode cn) {
        MethodNode m = method(
            cn, "drawVanillaScreen", "()V");
        List<MethodInsnNode> calls = new ArrayList<>();
        // Every virtual ()V call is recorded. A call that does not match is stored as null, so it
        // still counts toward the size.
        for (AbstractInsnNode i : realInsns(m)) {
            if (i instanceof MethodInsnNode
                && i.getOpcode() == Opcodes.INVOKEVIRTUAL
                && ((MethodInsnNode) i).desc.equals("()V")) {
                MethodInsnNode mi = (MethodInsnNode) i;
                if ((mi.owner.equals("bao")
                        && mi.name.equals("aj"))
                    || (mi.owner.equals(
                        "net/minecraft/client/Minecraft")
                        && mi.name.equals("func_71357_I"))) {
                    calls.add(mi);
                } else {
                    calls.add(null);
                }
            }
        }
        // The method must be static, and its only virtual ()V call must be one of the two accepted
        // owner and name pairs.
        if (m == null
            || (m.access & Opcodes.ACC_STATIC) == 0
            || calls.size() != 1
            || calls.get(0) == null) {
            Log.warn(
                "SplashProgress: drawVanillaScreen has an"
                    + " unexpected shape - not patched"
            );
            return false;
        }
        // The virtual call consumed its receiver; the static replacement takes that same reference
        // as its Object argument, so the stack is unchanged.
        m.instructions.set(
            calls.get(0),
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "vanillaLoadScreen",
                "(Ljava/lang/Object;)V",
                false
            )
        );
        Log.info(
            "SplashProgress: vanilla loadScreen is skipped"
                + " while another thread owns the window (loading screen mod)"
        );
        return true;
    }

    /**
     * Redirects the class lookups in both classOrNull overloads to Hooks.
     */
    private static boolean rhinoKit(ClassNode cn) {
        MethodNode withLoader = method(
            cn,
            "classOrNull",
            "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;"
        );
        MethodNode noLoader = method(
            cn,
            "classOrNull",
            "(Ljava/lang/String;)Ljava/lang/Class;"
        );

        List<MethodInsnNode> loadClass = new ArrayList<>();
        List<MethodInsnNode> forName = new ArrayList<>();
        for (AbstractInsnNode i : realInsns(withLoader)) {
            if (i instanceof MethodInsnNode
                && i.getOpcode() == Opcodes.INVOKEVIRTUAL
                && ((MethodInsnNode) i).owner.equals(
                    "java/lang/ClassLoader")
                && ((MethodInsnNode) i).name.equals("loadClass")
                && ((MethodInsnNode) i).desc.equals(
                    "(Ljava/lang/String;)Ljava/lang/Class;")) {
                loadClass.add((MethodInsnNode) i);
            }
        }
        for (AbstractInsnNode i : realInsns(noLoader)) {
            if (i instanceof MethodInsnNode
                && i.getOpcode() == Opcodes.INVOKESTATIC
                && ((MethodInsnNode) i).owner.equals(
                    "java/lang/Class")
                && ((MethodInsnNode) i).name.equals("forName")
                && ((MethodInsnNode) i).desc.equals(
                    "(Ljava/lang/String;)Ljava/lang/Class;")) {
                forName.add((MethodInsnNode) i);
            }
        }

        // Each call must appear exactly once. A missing overload yields a count of 0 and stops
        // here.
        if (loadClass.size() != 1
            || forName.size() != 1) {
            Log.warn(
                "Rhino Kit: expected 1 loadClass + 1 forName"
                    + " in classOrNull, found "
                    + loadClass.size() + " + " + forName.size()
                    + " - not patched"
            );
            return false;
        }

        // The ClassLoader receiver becomes jsLoadClass's first argument and the String its second,
        // matching the stack the virtual call used.
        withLoader.instructions.set(
            loadClass.get(0),
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "jsLoadClass",
                "(Ljava/lang/ClassLoader;Ljava/lang/String;)"
                    + "Ljava/lang/Class;",
                false
            )
        );
        // The LDC goes after the String already on the stack, so jsForName receives the name and
        // then this class's Class object. The insert must come before set, because set removes the
        // node used as the anchor.
        noLoader.instructions.insertBefore(
            forName.get(0),
            new LdcInsnNode(Type.getObjectType(cn.name))
        );
        noLoader.instructions.set(
            forName.get(0),
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                HOOKS,
                "jsForName",
                "(Ljava/lang/String;Ljava/lang/Class;)"
                    + "Ljava/lang/Class;",
                false
            )
        );
        Log.info(
            "Rhino Kit: class lookups go through"
                + " Hooks.jsLoadClass/jsForName"
                + " (org.lwjgl.opengl.GL11 -> GL11Js)"
        );
        return true;
    }
}
