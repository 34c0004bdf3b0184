package net.minecraft.launchwrapper;

import com.gtnewhorizons.retrofuturabootstrap.api.ClassNodeHandle;
import com.gtnewhorizons.retrofuturabootstrap.api.ExtensibleClassLoader;
import com.gtnewhorizons.retrofuturabootstrap.api.RfbClassTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for LaunchWrapper's class loader as RetroFuturaBootstrap runs it: classes on its class path
 * are defined here, after every registered transformer has seen them; excluded prefixes, and classes
 * it does not hold, come from the parent loader.
 */
public class LaunchClassLoader extends URLClassLoader implements ExtensibleClassLoader {

    private final RfbClassTransformer.Context context;
    private final List<String> exclusions = new CopyOnWriteArrayList<>();
    private final List<RfbClassTransformer> transformers = new CopyOnWriteArrayList<>();

    public LaunchClassLoader(URL[] classPath, ClassLoader parent, RfbClassTransformer.Context context) {
        // This stub starts with no exclusions, while LaunchWrapper's constructor adds defaults
        // such as java., sun. and org.lwjgl.
        super(classPath, parent);
        this.context = context;
    }

    @Override
    public URLClassLoader asURLClassLoader() {
        return this;
    }

    @Override
    public void addClassLoaderExclusion(String prefix) {
        exclusions.add(prefix);
    }

    /**
     * Takes a transformer instance; LaunchWrapper's registerTransformer takes a class name and
     * instantiates it.
     */
    public void registerTransformer(RfbClassTransformer transformer) {
        transformers.add(transformer);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = exclusions.stream().anyMatch(name::startsWith)
                    ? null : findResource(name.replace('.', '/') + ".class");
                loaded = url == null ? getParent().loadClass(name) : define(name, url);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        ClassNodeHandle handle = new ClassNodeHandle(bytes);
        for (RfbClassTransformer transformer : transformers) {
            if (transformer.shouldTransformClass(this, context, null, name, handle)) {
                transformer.transformClass(this, context, null, name, handle);
            }
        }
        bytes = handle.getBytes();
        return defineClass(name, bytes, 0, bytes.length);
    }
}
