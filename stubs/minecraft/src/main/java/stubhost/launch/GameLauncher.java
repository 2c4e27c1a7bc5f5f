/*
 * Stand-in host: not a mod loader's code. Starts a run the way a real loader does: builds the
 * weaving class loader over the class path, boots the Mixin library with the mods' mixin configs,
 * then hands over to a start class loaded through that loader.
 */
package stubhost.launch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class GameLauncher {
    private static WeavingClassLoader loader;

    private GameLauncher() {
    }

    /**
     * Builds the weaving loader once per JVM over the class path entries that {@code hidden} does
     * not reject (a NeoForge run hides the Fabric stand-in), and applies the given mixin configs.
     */
    public static synchronized ClassLoader start(Predicate<String> hidden, List<String> mixinConfigs) {
        if (loader != null) {
            return loader;
        }
        // The game draws nothing through AWT; image work must not need a display.
        System.setProperty("java.awt.headless", "true");
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isBlank() || hidden.test(entry)) {
                continue;
            }
            try {
                urls.add(Path.of(entry).toUri().toURL());
            } catch (MalformedURLException exception) {
                throw new IllegalStateException(exception);
            }
        }
        WeavingClassLoader weaving = new WeavingClassLoader(urls.toArray(new URL[0]), GameLauncher.class.getClassLoader());
        StubMixinService.loader = weaving;
        Thread.currentThread().setContextClassLoader(weaving);
        MixinBootstrap.init();
        for (String config : mixinConfigs) {
            Mixins.addConfiguration(config);
        }
        StubMixinService service = (StubMixinService) MixinService.getService();
        weaving.setTransformer(service.transformerFactory().createTransformer());
        loader = weaving;
        return weaving;
    }

    /** Runs {@code className.main(String[])} as loaded through the weaving loader. */
    public static void run(ClassLoader weaving, String className, String[] args) throws Exception {
        Class<?> start = Class.forName(className, true, weaving);
        start.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
