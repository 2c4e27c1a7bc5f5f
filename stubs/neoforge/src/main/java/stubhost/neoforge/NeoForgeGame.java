/*
 * Stand-in host: not NeoForge's code. A NeoForge client run inside the weaving class loader:
 * creates the game, finds the mods as FML does (the [[mods]] of each neoforge.mods.toml, the @Mod
 * and @EventBusSubscriber classes of the same class path entry, read with ASM without loading
 * them), builds each mod with its own event bus, registers its client subscribers on the game's
 * event bus, then posts the events where the game posts them and gives the console the game.
 */
package stubhost.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import stubhost.Console;
import stubhost.HostHooks;
import stubhost.launch.GameSession;

public final class NeoForgeGame {
    private static final String MOD = Type.getDescriptor(Mod.class);
    private static final String SUBSCRIBER = Type.getDescriptor(EventBusSubscriber.class);

    /** The game's event bus (NeoForge.EVENT_BUS in a real install). */
    static final IEventBus GAME_BUS = BusBuilder.builder().build();

    private NeoForgeGame() {
    }

    public static void main(String[] args) throws Exception {
        ((Console) start(args)).runInteractive(System.in, System.out);
    }

    public static GameSession start(String[] args) throws IOException {
        Path gameDir = Path.of(option(args, "--gameDir", "run"));
        Path configDir = Path.of(option(args, "--configDir", gameDir.resolve("config").toString()));
        Files.createDirectories(configDir);
        FMLPaths.hostSet(gameDir, configDir);
        Minecraft client = new Minecraft(gameDir);
        bridgeEvents();

        // Mod construction happens while the game starts: each mod class is built with its own
        // mod bus, then its client @EventBusSubscriber classes join the game bus.
        List<IEventBus> modBuses = new ArrayList<>();
        ClassLoader loader = NeoForgeGame.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(ModsToml.PATH))) {
            ModsToml toml = ModsToml.read(url);
            List<String> modIds = toml.mods.stream().map(ModsToml.ModEntry::modId).toList();
            Scan scan = scan(url);
            for (ModsToml.ModEntry mod : toml.mods) {
                IEventBus modBus = BusBuilder.builder().build();
                modBuses.add(modBus);
                ModContainer container = new ModContainer(modInfo(mod));
                for (ModClass modClass : scan.mods) {
                    if (modClass.modId().equals(mod.modId())) {
                        construct(load(modClass.className(), loader), modBus, container);
                    }
                }
            }
            for (String name : scan.subscribers) {
                Class<?> subscriber = load(name, loader);
                EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
                boolean ours = annotation.modid().isEmpty() || modIds.contains(annotation.modid());
                if (ours && Arrays.asList(annotation.value()).contains(Dist.CLIENT)) {
                    GAME_BUS.register(subscriber);
                }
            }
        }

        // The game's options gather the key mappings (RegisterKeyMappingsEvent), then the first
        // resource load runs the mods' client setup (FMLClientSetupEvent).
        List<KeyMapping> keyMappings = new ArrayList<>();
        // Only two mod-bus events are posted here. NeoForge posts more while the game starts, such
        // as FMLCommonSetupEvent before the client setup.
        postToMods(modBuses, new RegisterKeyMappingsEvent(keyMappings));
        // Each mod bus receives FMLClientSetupEvent in turn, in class path order, on this thread,
        // whereas NeoForge dispatches this event to the mods in parallel.
        postToMods(modBuses, new FMLClientSetupEvent());
        return new Console(client);
    }

    /** The game's hooks post NeoForge's game-bus events. */
    static void bridgeEvents() {
        HostHooks.CLIENT_TICK_END.add(client -> GAME_BUS.post(new ClientTickEvent.Post()));
        HostHooks.CLIENT_JOIN.add(client -> GAME_BUS.post(new ClientPlayerNetworkEvent.LoggingIn()));
        HostHooks.CLIENT_DISCONNECT.add(client -> GAME_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()));
    }

    private static void postToMods(List<IEventBus> modBuses, Event event) {
        for (IEventBus modBus : modBuses) {
            modBus.post(event);
        }
    }

    private static IModInfo modInfo(ModsToml.ModEntry mod) {
        ArtifactVersion version = new DefaultArtifactVersion(mod.version());
        return new IModInfo() {
            @Override
            public String getModId() {
                return mod.modId();
            }

            @Override
            public ArtifactVersion getVersion() {
                return version;
            }
        };
    }

    /** Builds a mod class with the public constructor whose parameters are among (IEventBus, ModContainer, Dist). */
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        // The first fitting public constructor in getConstructors order is used. NeoForge also
        // accepts an FMLModContainer parameter, which is never supplied here, and Dist is always
        // CLIENT because this host runs only a client.
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                if (types[i] == IEventBus.class) {
                    values[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    values[i] = container;
                } else if (types[i] == Dist.class) {
                    values[i] = Dist.CLIENT;
                } else {
                    fits = false;
                }
            }
            if (fits) {
                try {
                    constructor.newInstance(values);
                    return;
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("could not build mod class " + modClass.getName(), exception);
                }
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor taking (IEventBus, ModContainer)");
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A class annotated @Mod(modId). */
    private record ModClass(String className, String modId) {
    }

    /** The annotated classes of one class path entry: @Mod classes and @EventBusSubscriber classes. */
    private record Scan(List<ModClass> mods, List<String> subscribers) {
    }

    /** Reads every class file of the class path entry (folder or jar) that holds the given neoforge.mods.toml. */
    private static Scan scan(URL toml) throws IOException {
        Scan scan = new Scan(new ArrayList<>(), new ArrayList<>());
        String text = toml.toString();
        try {
            if (text.startsWith("jar:")) {
                Path jar = Path.of(URI.create(text.substring(4, text.indexOf("!/"))));
                try (FileSystem files = FileSystems.newFileSystem(jar)) {
                    scanTree(files.getPath("/"), scan);
                }
            } else {
                scanTree(Path.of(toml.toURI()).getParent().getParent(), scan);
            }
        } catch (java.net.URISyntaxException exception) {
            throw new IOException(exception);
        }
        return scan;
    }

    private static void scanTree(Path root, Scan scan) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(path -> path.toString().endsWith(".class") && !path.getFileName().toString().contains("-info"))
                    .forEach(path -> scanClass(path, scan));
        } catch (UncheckedIOException exception) {
            throw exception.getCause();
        }
    }

    private static void scanClass(Path path, Scan scan) {
        try (InputStream in = Files.newInputStream(path)) {
            ClassReader reader = new ClassReader(in);
            String className = reader.getClassName().replace('/', '.');
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (SUBSCRIBER.equals(descriptor)) {
                        scan.subscribers.add(className);
                    } else if (MOD.equals(descriptor)) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("value".equals(name)) {
                                    scan.mods.add(new ModClass(className, (String) value));
                                }
                            }
                        };
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
