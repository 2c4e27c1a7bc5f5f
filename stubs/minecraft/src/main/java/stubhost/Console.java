/*
 * Stand-in host: not Minecraft code. Plays the game's part of a run from text commands, one a line
 * (the README lists them): it joins worlds, presses keys, clicks and types into screens, ticks the
 * client and prints what the game would show.
 */
package stubhost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.WingsLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import stubhost.launch.GameSession;
import stubhost.net.GameClient;
import stubhost.net.GameServer;

public final class Console implements GameSession {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_F1 = 290;

    private final Minecraft client;
    private final StringBuilder out = new StringBuilder();
    private GameServer integratedServer;

    public Console(Minecraft client) {
        this.client = client;
    }

    /** Reads commands from {@code in} until "quit" or its end, printing each answer. */
    public void runInteractive(InputStream in, PrintStream print) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        print.println("> pronto; digite comandos (help para a lista)");
        String line;
        while ((line = reader.readLine()) != null) {
            print.print(command(line));
            print.flush();
            if (!client.isRunning()) {
                return;
            }
        }
        command("quit");
    }

    @Override
    public synchronized String command(String line) {
        out.setLength(0);
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return "";
        }
        String[] words = trimmed.split("\\s+");
        String rest = trimmed.substring(words[0].length()).trim();
        try {
            run(words, rest);
        } catch (RuntimeException | IOException exception) {
            println("erro: " + exception);
        }
        return out.toString();
    }

    private void run(String[] words, String rest) throws IOException {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                // Singleplayer: an integrated server in this process, joined over loopback.
                if (integratedServer == null) {
                    integratedServer = GameServer.start(0);
                }
                GameClient.connect(client, "127.0.0.1", integratedServer.port(), words.length > 1 ? words[1] : "Steve");
                waitForServer();
                println("entrou no mundo como " + client.player.getName().getString() + " (" + client.player.getUUID() + ")");
            }
            case "connect" -> {
                int colon = words[1].lastIndexOf(':');
                GameClient.connect(client, words[1].substring(0, colon), Integer.parseInt(words[1].substring(colon + 1)),
                        words.length > 2 ? words[2] : "Steve");
                waitForServer();
                println("conectado a " + words[1]);
            }
            case "leave" -> {
                if (client.getConnection() instanceof GameClient connection) {
                    connection.close();
                }
                client.hostLeave();
                step();
                println("saiu do mundo");
            }
            case "key" -> key(words[1]);
            case "command" -> {
                String commandLine = rest.startsWith("/") ? rest.substring(1) : rest;
                boolean handled = false;
                for (Predicate<String> dispatcher : HostHooks.CLIENT_COMMANDS) {
                    handled |= dispatcher.test(commandLine);
                }
                step();
                println(handled ? "comando executado: /" + commandLine : "comando desconhecido: /" + commandLine);
            }
            case "screen" -> describeScreen();
            case "click" -> click(words);
            case "type" -> type(Integer.parseInt(words[1]), rest.substring(words[1].length()).trim());
            case "esc" -> {
                requireScreen().keyPressed(new KeyEvent(KEY_ESCAPE, 0, 0));
                step();
                println("esc -> " + screenName(client.screen));
            }
            case "title" -> open(new TitleScreen());
            case "pause" -> open(new PauseScreen(true));
            case "modmenu" -> {
                if (HostHooks.MOD_CONFIG_SCREENS.isEmpty()) {
                    println("nenhum mod oferece tela de configuracao");
                }
                for (Function<Screen, Screen> factory : HostHooks.MOD_CONFIG_SCREENS) {
                    open(factory.apply(client.screen));
                }
            }
            case "tab" -> tab();
            case "render" -> render();
            case "elytra" -> {
                boolean on = "on".equals(words[1]);
                client.player.setItemSlot(EquipmentSlot.CHEST, on ? new ItemStack(Items.ELYTRA) : ItemStack.EMPTY);
                step();
                println("elytra " + (on ? "equipada" : "removida"));
            }
            case "chat" -> {
                client.gui.chatLines().forEach(text -> println("[chat] " + text));
                client.gui.actionBarLines().forEach(text -> println("[action bar] " + text));
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    step();
                }
                println(count + " tick(s)");
            }
            case "wait" -> {
                long until = System.currentTimeMillis() + Long.parseLong(words[1]);
                do {
                    step();
                    sleep(50L);
                } while (System.currentTimeMillis() < until);
                println("esperou " + words[1] + " ms");
            }
            case "quit" -> {
                client.hostStop();
                println("jogo encerrado");
            }
            case "window" -> window(words);
            case "textures" -> textures(rest);
            case "help" -> println("comandos: join [nome], connect host:port [nome], leave, key F9, command <linha>, screen, "
                    + "click <indice|rotulo|x y>, type <indice> <texto>, esc, title, pause, modmenu, tab, render, "
                    + "elytra on|off, chat, tick [n], wait <ms>, quit");
            default -> println("comando desconhecido: " + words[0]);
        }
    }

    /** Lets the server's answers to a join (player list, payload replay) arrive before going on. */
    private void waitForServer() {
        for (int i = 0; i < 4; i++) {
            step();
            sleep(50L);
        }
    }

    /** One client tick followed by one frame, as the game loop does. */
    private void step() {
        client.hostTick();
        client.hostRenderFrame();
    }

    private void open(Screen screen) {
        client.setScreen(screen);
        step();
        println("tela aberta: " + screenName(client.screen));
    }

    private void key(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        int code = switch (upper) {
            case "ESC", "ESCAPE" -> KEY_ESCAPE;
            case "ENTER" -> KEY_ENTER;
            case "BACKSPACE" -> KEY_BACKSPACE;
            default -> upper.matches("F([1-9]|1[0-2])") ? KEY_F1 + Integer.parseInt(upper.substring(1)) - 1
                    : upper.length() == 1 ? upper.charAt(0) : -1;
        };
        if (code < 0) {
            println("tecla desconhecida: " + name);
            return;
        }
        if (client.screen != null) {
            // With a screen open the key goes to the screen, as in the game.
            client.screen.keyPressed(new KeyEvent(code, 0, 0));
        } else {
            KeyMapping mapping = KeyMapping.byDefaultKey(code);
            if (mapping == null) {
                println("nenhuma tecla de atalho em " + name);
            } else {
                mapping.click();
            }
        }
        step();
        println("tecla " + name + " -> " + screenName(client.screen));
    }

    private Screen requireScreen() {
        if (client.screen == null) {
            throw new IllegalStateException("nenhuma tela aberta");
        }
        return client.screen;
    }

    private List<AbstractWidget> widgets() {
        return requireScreen().children().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    private void click(String[] words) {
        Screen screen = requireScreen();
        double x;
        double y;
        if (words.length == 3 && words[1].matches("-?\\d+") && words[2].matches("-?\\d+")) {
            x = Integer.parseInt(words[1]);
            y = Integer.parseInt(words[2]);
        } else {
            String target = String.join(" ", List.of(words).subList(1, words.length));
            AbstractWidget widget = findWidget(target);
            if (widget != null) {
                x = widget.getX() + widget.getWidth() / 2.0;
                y = widget.getY() + widget.getHeight() / 2.0;
            } else {
                // Screens that draw their own buttons: click the middle of the drawn label.
                GuiGraphicsExtractor.DrawnText text = findText(target);
                x = text.x() + client.font.width(text.text()) / 2.0;
                y = text.y() + client.font.lineHeight / 2.0;
            }
        }
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        client.mouseX = (int) x;
        client.mouseY = (int) y;
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        step();
        println("clique em " + (int) x + "," + (int) y + " -> " + screenName(client.screen));
    }

    private AbstractWidget findWidget(String target) {
        List<AbstractWidget> widgets = widgets();
        if (target.matches("\\d+")) {
            return widgets.get(Integer.parseInt(target));
        }
        for (AbstractWidget widget : widgets) {
            if (widget.visible && widget.getMessage().getString().equalsIgnoreCase(target)) {
                return widget;
            }
        }
        for (AbstractWidget widget : widgets) {
            if (widget.visible && widget.getMessage().getString().toLowerCase(Locale.ROOT).contains(target.toLowerCase(Locale.ROOT))) {
                return widget;
            }
        }
        return null;
    }

    private GuiGraphicsExtractor.DrawnText findText(String target) {
        List<GuiGraphicsExtractor.DrawnText> drawn = client.lastFrame == null ? List.of() : client.lastFrame.drawnText();
        for (GuiGraphicsExtractor.DrawnText text : drawn) {
            if (text.text().equalsIgnoreCase(target)) {
                return text;
            }
        }
        for (GuiGraphicsExtractor.DrawnText text : drawn) {
            if (text.text().toLowerCase(Locale.ROOT).contains(target.toLowerCase(Locale.ROOT))) {
                return text;
            }
        }
        throw new IllegalArgumentException("nenhum widget ou texto \"" + target + "\"");
    }

    private void type(int index, String text) {
        Screen screen = requireScreen();
        AbstractWidget widget = widgets().get(index);
        screen.setFocused(widget);
        text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint, 0)));
        step();
        println("digitado em [" + index + "]" + (widget instanceof EditBox box ? ": \"" + box.getValue() + "\"" : ""));
    }

    private void describeScreen() {
        Screen screen = client.screen;
        if (screen == null) {
            println("nenhuma tela aberta" + (client.player != null ? " (no jogo)" : ""));
            return;
        }
        step();
        println("tela: " + screenName(screen) + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
        List<AbstractWidget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            if (!widget.visible) {
                continue;
            }
            StringBuilder row = new StringBuilder("  [" + i + "] " + widget.getClass().getSimpleName()
                    + " \"" + widget.getMessage().getString() + "\" at " + widget.getX() + "," + widget.getY()
                    + " " + widget.getWidth() + "x" + widget.getHeight() + (widget.isActive() ? "" : " inactive"));
            if (widget instanceof EditBox box) {
                row.append(" value=\"").append(box.getValue()).append('"');
            }
            if (widget.getTooltip() != null) {
                row.append(" tooltip=\"").append(widget.getTooltip().message().getString()).append('"');
            }
            println(row.toString());
        }
        GuiGraphicsExtractor frame = client.lastFrame;
        if (frame != null) {
            println("  texto:");
            for (GuiGraphicsExtractor.DrawnText text : frame.drawnText()) {
                println("    \"" + text.text() + "\" @" + text.x() + "," + text.y());
            }
            frame.entityPreviews().forEach(preview -> println("  preview: " + preview));
        }
    }

    private void tab() {
        if (client.getConnection() == null) {
            println("fora de um mundo");
            return;
        }
        for (PlayerInfo info : client.getConnection().getOnlinePlayers()) {
            println("  " + client.gui.getTabList().getNameForDisplay(info).getString());
        }
    }

    /** The user resizes the window: the open screen is laid out again at the new GUI size, as the game does. */
    private void window(String[] words) {
        Window window = client.getWindow();
        window.hostResize(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                words.length > 3 ? Integer.parseInt(words[3]) : window.getGuiScale());
        if (client.screen != null) {
            client.screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        step();
        println("janela " + window.getWidth() + "x" + window.getHeight() + " escala " + window.getGuiScale()
                + " (GUI " + window.getGuiScaledWidth() + "x" + window.getGuiScaledHeight() + ")");
    }

    /** The registered textures whose id contains the filter: size, uploads and a hash of their pixels. */
    private void textures(String filter) {
        client.getTextureManager().textures().forEach((id, texture) -> {
            if (!id.toString().contains(filter)) {
                return;
            }
            if (texture instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
                NativeImage image = dynamic.getPixels();
                int hash = 1;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        hash = 31 * hash + image.getPixel(x, y);
                    }
                }
                println("  " + id + " " + image.getWidth() + "x" + image.getHeight() + " uploads=" + dynamic.uploadCount()
                        + " pixels=" + String.format("%08x", hash));
            } else {
                println("  " + id + " " + texture.getClass().getSimpleName());
            }
        });
    }

    private void render() {
        if (client.level == null) {
            println("fora de um mundo");
            return;
        }
        AvatarRenderer renderer = new AvatarRenderer();
        WingsLayer wings = new WingsLayer();
        for (AbstractClientPlayer player : client.level.players()) {
            AvatarRenderState state = renderer.createRenderState();
            renderer.extractRenderState(player, state, 0.0F);
            PoseStack poseStack = new PoseStack();
            wings.submit(poseStack, new SubmitNodeCollector.Recording(), 0, state, 0.0F, 0.0F);
            Vector3f scale = poseStack.lastScale();
            println("  " + player.getName().getString() + ": cape=" + texture(state.skin.cape())
                    + " elytra=" + texture(state.skin.elytra()) + " showCape=" + state.showCape
                    + " chest=" + (state.chestEquipment.isEmpty() ? "-" : state.chestEquipment)
                    + " elytraScaleZ=" + (scale == null ? "1.0" : scale.z));
        }
    }

    private static String texture(ClientAsset.Texture texture) {
        return texture == null ? "-" : String.valueOf(texture.texturePath());
    }

    private static String screenName(Screen screen) {
        return screen == null ? "(nenhuma tela)" : screen.getClass().getSimpleName();
    }

    private void println(String text) {
        out.append(text).append('\n');
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
