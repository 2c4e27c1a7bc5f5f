/*
 * Drives the cape editor through PanelGame's clicks and key events, reading colours back with the
 * eyedropper into the hex field, then saves and returns to the panel. Canvas and colour-picker
 * spots are given in the editor's 960x540 design space, and clickVirtual turns them into GUI
 * coordinates with SCALE and the offsets. A second test checks CapeData's portrait mapping
 * directly, without a screen.
 */
package com.zenvevio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.zenvevio.cape.CapeData;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cape editor opened from the panel's "Edit cape", at the window PanelGame sets (virtual 1019x539). */
class CapeEditorJobsTest {
    // The editor's design scale at a 1920x1017 window and GUI scale 2, and where its rectangles land.
    private static final double SCALE = Math.min(1920 / 960.0, 1017 / 540.0) / 2;
    /**
     * Centres what rounding leaves over: 960 / SCALE rounds to 1019, and 1019 * SCALE ≈ 959.56, so
     * the offset is about 0.22; the 508 height gives the same.
     */
    private static final double OFFSET_X = (960 - Math.round(960 / SCALE) * SCALE) / 2;
    private static final double OFFSET_Y = (508 - Math.round(508 / SCALE) * SCALE) / 2;
    /**
     * Design-space top left of canvas cell (0,0); each cell is CELL units wide, so cell (5,5)
     * starts at (394,134).
     */
    private static final int CANVAS_X = 369;
    private static final int CANVAS_Y = 109;
    private static final int CELL = 5;

    @TempDir
    Path dir;
    private PanelGame game;

    @Test
    void toolsUndoRedoHexAndHsvChangeThePixelsThenSaveAndDone() throws Exception {
        game = new PanelGame(dir, "");
        CapeConfigScreen panel = game.openPanel(null);
        game.click("Edit cape");
        assertInstanceOf(CapeEditorScreen.class, game.client.screen);
        Thread.sleep(150L);
        game.step();
        int blank = game.cape();
        paint("Brush", 0, 0);
        assertEquals("#FF000000", pick(0, 0));
        assertEquals("#FFFFFFFF", pick(0, 1));
        paint("Eraser", 2, 0);
        assertEquals("#00000000", pick(2, 0));

        EditBox hex = (EditBox) game.client.screen.children().get(0);
        game.client.screen.setFocused(hex);
        // Key 259 is Backspace; nine presses clear a nine-character value such as "#FF000000".
        for (int i = 0; i < 9; i++) {
            game.client.screen.keyPressed(new KeyEvent(259, 0, 0));
        }
        // As on a keyboard, each character comes as a key press and then the typed character.
        "#00FF00".codePoints().forEach(codepoint -> {
            game.client.screen.keyPressed(new KeyEvent(codepoint, 0, 0));
            game.client.screen.charTyped(new CharacterEvent(codepoint, 0));
        });
        assertEquals("#00FF00", hex());
        paint("Fill", 5, 5);
        // The fill began at (5,5) yet reached (10,30), which pick(0,1) showed as white like the
        // rest of the blank cape.
        assertEquals("#FF00FF00", pick(10, 30));
        game.click("Undo");
        assertEquals("#FFFFFFFF", pick(10, 30));
        game.click("Redo");
        assertEquals("#FF00FF00", pick(10, 30));
        Thread.sleep(150L);
        game.step();
        assertNotEquals(blank, game.cape());

        // The HSV square keeps the picked hue when it writes the hex field.
        clickVirtual(861, 253); // hue bar, middle: hue 0.5
        clickVirtual(761, 192); // square, left top: saturation 0, value 1
        assertEquals("#FFFFFFFF", hex());
        clickVirtual(961, 192); // square, right top: saturation 1, value 1
        assertEquals("#FF00FFFF", hex());
        // Picked colours leave favourite 1, which the typed colour set, as it was.
        game.client.screen.setFocused(null);
        // Key 49 is '1', the shortcut for favourite 1.
        game.client.screen.keyPressed(new KeyEvent(49, 0, 0));
        assertEquals("#FF00FF00", hex());

        game.click("Save");
        assertTrue(game.client.gui.actionBarLines().contains("AdaptiveCaps: Cape saved."));
        game.io();
        Path data = game.files().resolve("data/capes/" + game.uuid);
        assertTrue(Files.exists(data.resolve("original.png")) && Files.exists(game.files().resolve("capes/" + game.uuid + ".png")));
        assertTrue(Files.readString(data.resolve("metadata.json")).contains("\"source\":\"editor\""));
        game.click("Done");
        assertSame(panel, game.client.screen);
    }

    @Test
    void aPortraitCellPaintsItsTwoDataColumnsOfOneRow() {
        CapeData data = new CapeData();
        data.clear(0);
        // Portrait cell (63,41) lands on data columns 126 and 127 (2 * 63 and 2 * 63 + 1) of row
        // 20, while row 21 stays clear.
        data.setPortraitPixel(63, 41, 0xFFFF0000);
        assertEquals(0xFFFF0000, data.getPixel(126, 20));
        assertEquals(0xFFFF0000, data.getPixel(127, 20));
        assertEquals(0, data.getPixel(127, 21));
    }

    private void paint(String tool, int x, int y) {
        game.click(tool);
        // The +2 aims inside the cell, so (5,5) is clicked at design point (396,136).
        clickVirtual(CANVAS_X + CELL * x + 2, CANVAS_Y + CELL * y + 2);
        // The editor's "x:.. y:.." status text proves the click hit the intended cell; the
        // trailing space stops x:1 from also matching x:10.
        assertTrue(game.texts().stream().anyMatch(text -> text.contains("x:" + x + " y:" + y + " ")), game.texts().toString());
    }

    private String pick(int x, int y) {
        paint("Eyedropper", x, y);
        return hex();
    }

    private String hex() {
        return ((EditBox) game.client.screen.children().get(0)).getValue();
    }

    private void clickVirtual(int x, int y) {
        // For example the hue-bar point (861,253) becomes about (811.0,238.5) in GUI coordinates.
        game.click(x * SCALE + OFFSET_X, y * SCALE + OFFSET_Y);
    }
}
