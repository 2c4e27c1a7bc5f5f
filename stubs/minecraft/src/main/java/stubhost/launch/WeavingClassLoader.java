/*
 * Stand-in host: not a mod loader's code. The class loader of a run: it loads the game, the loader
 * stand-in and the mods itself (child first) and passes every class through the Mixin transformer,
 * as a real loader does. Libraries that must stay shared (the JDK, Mixin, ASM, logging, LWJGL with
 * its natives, the test framework, this package) come from the parent.
 */
package stubhost.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class WeavingClassLoader extends URLClassLoader {
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.",
            "org.xml.", "org.spongepowered.", "org.objectweb.asm.", "org.slf4j.", "org.lwjgl.", "org.junit.",
            "org.opentest4j.", "org.apiguardian.", "com.google.gson.", "stubhost.launch.");

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    WeavingClassLoader(URL[] urls, ClassLoader parent) {
        super("stubhost-weaving", urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    private static boolean shared(String name) {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (shared(name)) {
            return super.loadClass(name, resolve);
        }
        // Unlike ClassLoader's default, a non-shared class is never sought in the parent; if it is
        // absent here, loading throws.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        IMixinTransformer weaver = transformer;
        if (weaver != null) {
            bytes = weaver.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Resources of the run come from its own class path only, so none is seen twice through the parent. */
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // ClassLoader.getResources also lists the parent's matches; this lists only this loader's
        // own.
        return findResources(name);
    }

    /** The class file as it is on the class path, before any transformation; null when absent. */
    byte[] classBytes(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }
}
