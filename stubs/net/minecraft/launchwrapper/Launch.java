package net.minecraft.launchwrapper;

import com.gtnewhorizons.retrofuturabootstrap.api.PluginContext;
import com.gtnewhorizons.retrofuturabootstrap.api.RetroFuturaBootstrap;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the host's start (RetroFuturaBootstrap with LaunchWrapper's Launch): builds the compat
 * loader and the launch loader over the class path, registers every rfb-plugin found there, then runs
 * the main class named by the first argument through the launch loader.
 */
public class Launch {

    public static LaunchClassLoader classLoader;

    /**
     * Host packages on the class path, shared by the host, the plug-in and the game, so both loaders
     * leave them to the JVM's loader; the JDK is not on the class path and comes from there anyway.
     * LWJGL's natives can only be loaded once.
     */
    private static final String[] SHARED = {
        "com.gtnewhorizons.retrofuturabootstrap.api.", "net.minecraft.launchwrapper.", "org.objectweb.asm.",
        "org.apache.logging.log4j.", "org.lwjgl."
    };

    public static void main(String[] args) throws Throwable {
        List<URL> urls = new ArrayList<>();
        List<Path> pluginFiles = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry).toAbsolutePath();
            urls.add(path.toUri().toURL());
            Path root = Files.isDirectory(path) ? path
                : Files.isRegularFile(path) ? FileSystems.newFileSystem(path).getPath("/") : null;
            Path dir = root == null ? null : root.resolve("META-INF/rfb-plugin");
            if (dir != null && Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    files.filter(f -> f.toString().endsWith(".properties")).forEach(pluginFiles::add);
                }
            }
        }
        URL[] classPath = urls.toArray(new URL[0]);
        LaunchClassLoader compat = new LaunchClassLoader(classPath, Launch.class.getClassLoader(),
            RfbClassTransformer.Context.SYSTEM);
        classLoader = new LaunchClassLoader(classPath, compat, RfbClassTransformer.Context.LAUNCH);
        for (String prefix : SHARED) {
            compat.addClassLoaderExclusion(prefix);
            classLoader.addClassLoaderExclusion(prefix);
        }
        // lwjgl3ify sits with the system classes: one Display, defined by the compat loader, for all.
        classLoader.addClassLoaderExclusion("org.lwjglx.");
        RetroFuturaBootstrap.API = new RetroFuturaBootstrap(compat);

        for (Path file : pluginFiles) {
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
            String id = file.getFileName().toString().replace(".properties", "");
            RfbPlugin plugin = (RfbPlugin) Class.forName(props.getProperty("className"), true, compat)
                .getConstructor().newInstance();
            plugin.onConstruction(new PluginContext());
            for (RfbClassTransformer transformer : plugin.makeTransformers()) {
                compat.registerTransformer(transformer);
                classLoader.registerTransformer(transformer);
                System.out.println("[host] plug-in " + id + " (" + props.getProperty("name") + " "
                    + props.getProperty("version") + "): transformer " + transformer.id() + " registered");
            }
        }

        // Here the first argument names the class whose main runs; LaunchWrapper's Launch instead
        // parses options such as --tweakClass and runs the target its tweakers name.
        if (args.length > 0) {
            Class.forName(args[0], true, classLoader).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
