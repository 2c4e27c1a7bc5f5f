/*
 * Drives the cape panel of a PanelGame client and checks what each job leaves behind. The jobs
 * covered are imports, the two visibility toggles, reload, favourites, quick slots, save and done.
 * Each test reads the drawn texts, the properties file, the files under the mod's folder and a
 * pixel hash of the local cape texture. Each test builds a fresh PanelGame, usually imports images
 * with importFromPath and then calls io(), opens the panel, and clicks labels found in the last
 * rendered frame. Since every click also renders a frame, each texts() check reads the frame drawn
 * after the latest click.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the panel's Actions card, footer and Favourites/Slots rows, clicked by their drawn labels. */
class CapePanelJobsTest {
    /**
     * JUnit makes a new directory for each test method, so config, library and cape files never
     * carry from one test into the next.
     */
    @TempDir
    Path dir;

    @Test
    void artVanillaCapeAndGifEachBecomeTheCape() throws Exception {
        // An empty string adds nothing to the properties file beyond the hasSeenTutorial line that
        // PanelGame always writes.
        PanelGame game = new PanelGame(dir, "");
        // This is the player's data folder, where the source file is kept as "original" plus its
        // extension, next to metadata.json.
        Path data = game.files().resolve("data/capes/" + game.uuid);
        // There are three kinds of input: a wide 512x256 art PNG, a 64x32 PNG the size of a
        // vanilla cape texture, and a three-frame GIF.
        List<Path> imports = List.of(PanelGame.png(dir.resolve("art.png"), 512, 256, 0xFF3366CC),
                PanelGame.png(dir.resolve("cape.png"), 64, 32, 0xFFCC2222), PanelGame.gif(dir.resolve("anim.gif")));
        // After its dialog, Import ends in the same preparation and apply as importFromPath
        // (the dialog itself, with cancel, oversize and not-an-image, is ImportDialogTest's).
        for (Path file : imports) {
            // Each apply registers a new texture identifier, so a changed identifier shows the
            // cape really was replaced.
            Identifier before = game.textures.textureFor(game.uuid);
            assertTrue(game.textures.importFromPath(file, game.client), file.toString());
            // Files are written on the IO thread, so the checks below must wait for it.
            game.io();
            assertNotEquals(before, game.textures.textureFor(game.uuid));
            // Both the cape texture and its elytra texture must now be registered with the
            // client's texture manager.
            assertTrue(game.client.getTextureManager().textures().keySet()
                    .containsAll(List.of(game.textures.textureFor(game.uuid), game.textures.elytraTextureFor(game.uuid))));
            String name = file.getFileName().toString();
            // The saved original keeps the imported file's extension: for "anim.gif"
            // lastIndexOf('.') is 4, which gives ".gif" and "original.gif".
            assertTrue(Files.exists(data.resolve("original" + name.substring(name.lastIndexOf('.')))));
        }
        assertTrue(Files.exists(data.resolve("metadata.json")));
        // After the last import, which was the GIF, both the .png and the .gif exported forms must
        // be present.
        assertTrue(Files.exists(game.files().resolve("capes/" + game.uuid + ".png")));
        assertTrue(Files.exists(game.files().resolve("capes/" + game.uuid + ".gif")));
        game.openPanel(null);
        // The panel reports the GIF's type and its frame count of 3.
        assertTrue(game.texts().containsAll(List.of("Animated GIF", "3")), game.texts().toString());
        int frame = game.cape();
        // Sleeping lets wall-clock time pass, so the next tick moves the animation to another
        // frame and the pixel hash changes.
        Thread.sleep(120L);
        game.step();
        assertNotEquals(frame, game.cape());
    }

    @Test
    void hideShowMyCapeAndHideOthersFollowEachClick() throws Exception {
        PanelGame game = new PanelGame(dir, "");
        game.openPanel(null);
        // Both toggles are drawn as "Show / hide ...": the first is my cape, the second the others'.
        game.click("Show / hide ...", 0);
        // The toggle writes the properties file at once, with no Save click needed.
        assertTrue(game.texts().contains("Cape disabled.") && game.properties().contains("capeVisible=false"));
        // The texture manager follows the capeVisible setting for the local player.
        assertFalse(game.textures.hasVisibleCape(game.uuid));
        game.click("Show / hide ...", 1);
        assertTrue(game.texts().contains("Other players' capes disabled.") && game.properties().contains("otherCapesVisible=false"));
        // A second click on the same toggle reverses it.
        game.click("Show / hide ...", 0);
        assertTrue(game.texts().contains("Cape enabled.") && game.properties().contains("capeVisible=true"));
        assertTrue(game.textures.hasVisibleCape(game.uuid));
        game.click("Show / hide ...", 1);
        assertTrue(game.texts().contains("Other players' capes enabled.") && game.properties().contains("otherCapesVisible=true"));
    }

    @Test
    void reloadRebuildsTheCapeFromItsFiles() throws Exception {
        PanelGame game = new PanelGame(dir, "");
        assertTrue(game.textures.importFromPath(PanelGame.png(dir.resolve("art.png"), 512, 256, 0xFF3366CC), game.client));
        game.io();
        // This is a sorted list of every regular file, taken before the reload, to show that
        // reloading adds or removes no file.
        List<Path> files = files(game.files());
        int pixels = game.cape();
        Identifier before = game.textures.textureFor(game.uuid);
        game.openPanel(null);
        game.click("Reload cape");
        assertTrue(game.texts().contains("Cape reloaded successfully."));
        // Reload registers a new identifier, yet the pixels it rebuilds from the files must hash
        // the same.
        assertNotEquals(before, game.textures.textureFor(game.uuid));
        assertEquals(pixels, game.cape());
        assertEquals(files, files(game.files()));
    }

    @Test
    void favouriteCurrentThenApplyAndDeleteAFavourite() throws Exception {
        PanelGame game = new PanelGame(dir, "");
        Path library = game.files().resolve("library");
        assertTrue(game.textures.importFromPath(PanelGame.png(dir.resolve("art.png"), 512, 256, 0xFF3366CC), game.client));
        game.io();
        int art = game.cape();
        game.openPanel(null);
        game.click("Copy by nick");
        // The favourite button is matched exactly as drawn, ellipsis included.
        game.click("Favor...");
        assertTrue(game.texts().contains("Capa salva nos favoritos."));
        assertTrue(game.textures.importFromPath(PanelGame.gif(dir.resolve("anim.gif")), game.client));
        game.io();
        game.click("AI");
        game.click("Favorite current");
        // The entries are read back from library/index.json in their stored order.
        List<String> favourites = favourites(library);
        assertEquals(2, favourites.size());
        // The GIF, favourited second, is listed first, and every listed path must exist under the
        // library folder.
        assertTrue(favourites.get(0).endsWith(".gif") && favourites.stream().allMatch(path -> Files.exists(library.resolve(path))));

        game.click("Copy by nick");
        game.click("...", 1); // Apply, second row: the art
        assertTrue(game.texts().contains("Library cape applied."));
        // Applying the second row brings back the art's exact pixels.
        assertEquals(art, game.cape());
        game.click("D...", 0); // Delete, first row: the GIF
        assertTrue(game.texts().contains("Item removido da biblioteca."));
        // subList(1, 2) is the one remaining entry, the art.
        assertEquals(favourites.subList(1, 2), favourites(library));
        // Deleting a favourite also deletes its file from the library.
        assertFalse(Files.exists(library.resolve(favourites.get(0))));

        // The first nick suggestion is drawn over the Apply button's lower edge; a click there chooses the nick.
        game.library.rememberNick("Alice");
        // The nick field is the first EditBox among the screen's children; focusing it and
        // stepping a frame draws its suggestions.
        EditBox nick = (EditBox) game.client.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        game.client.screen.setFocused(nick);
        game.step();
        GuiGraphicsExtractor.DrawnText row = game.client.lastFrame.drawnText().stream().filter(text -> text.text().equals("Alice")).findFirst().orElseThrow();
        // The click lands 4 pixels right of and 2 pixels above the suggestion text's top left.
        // This checks that the suggestion, not the button beneath it, takes the click.
        game.click(row.x() + 4, row.y() - 2);
        assertEquals("Alice", nick.getValue());
    }

    @Test
    void replaceSlotTwoWithTheCurrentCapeAndApplyItBackLater() throws Exception {
        PanelGame game = new PanelGame(dir, "");
        Path library = game.files().resolve("library");
        assertTrue(game.textures.importFromPath(PanelGame.png(dir.resolve("art.png"), 512, 256, 0xFF3366CC), game.client));
        game.io();
        int art = game.cape();
        game.openPanel(null);
        // Switches the rows to the quick slots.
        game.click("Slots");
        // The second drawn "R..." belongs to slot 2, because matches are zero-based in drawing
        // order.
        game.click("R...", 1);
        assertTrue(game.texts().containsAll(List.of("Slot 2 atualizado.", "Slot 2: Slot 2")));
        // Index 1 of quickSlots is slot 2; its entry's relativePath is resolved against the
        // library folder.
        JsonObject slot = index(library).getAsJsonArray("quickSlots").get(1).getAsJsonObject().getAsJsonObject("entry");
        assertTrue(Files.exists(library.resolve(slot.get("relativePath").getAsString())));

        assertTrue(game.textures.importFromPath(PanelGame.gif(dir.resolve("anim.gif")), game.client));
        game.io();
        // The GIF import has replaced the art as the current cape.
        assertNotEquals(art, game.cape());
        // The second "A..." applies slot 2, which must restore the art saved there earlier.
        game.click("A...", 1);
        assertTrue(game.texts().contains("Library cape applied."));
        assertEquals(art, game.cape());
    }

    @Test
    void saveWritesTheSettingsAndDoneReturnsWhereThePanelCameFrom() throws Exception {
        PanelGame game = new PanelGame(dir, "");
        // A real parent screen, so the test can show Done returns to it.
        PauseScreen pause = new PauseScreen(true);
        game.openPanel(pause);
        // The link goes through ConfirmLinkScreen, which records each link it opens.
        game.click("Support ZenveVio");
        assertTrue(ConfirmLinkScreen.openedLinks().contains("https://homepage.example/"));
        // With the file deleted, the assertion below can only pass if Save writes it anew.
        Files.delete(game.configDir.resolve("adaptivecapes.properties"));
        game.click("Save");
        assertTrue(game.texts().contains("Settings saved.") && game.properties().contains("hasSeenTutorial=true"));
        game.click("Done");
        // Done must return the very parent instance, not a new pause screen.
        assertSame(pause, game.client.screen);
    }

    /**
     * Sorting makes two walks compare equal as lists; try-with-resources closes the directory
     * handles that Files.walk holds open.
     */
    private static List<Path> files(Path root) throws Exception {
        try (Stream<Path> stream = Files.walk(root)) {
            return stream.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static JsonObject index(Path library) throws Exception {
        return JsonParser.parseString(Files.readString(library.resolve("index.json"))).getAsJsonObject();
    }

    /**
     * Maps each entry of the favorites array to its relativePath, keeping the index order.
     */
    private static List<String> favourites(Path library) throws Exception {
        return index(library).getAsJsonArray("favorites").asList().stream()
                .map(entry -> entry.getAsJsonObject().get("relativePath").getAsString()).toList();
    }
}
