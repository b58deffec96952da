/*
 * Exercises the viewer window by pressing keys on one generated 3000 by 2000 black PNG and reading
 * the layout fields back by name; it also calls the private static scrollStep through reflection.
 * The page is written once before any test, and each window test opens it and waits for its title
 * before pressing keys.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The view keys and the window keys.
 */
class ViewTest {

    /**
     * Written once in pages() and opened by both window tests.
     */
    private static File wide;

    @BeforeAll
    static void pages() throws Exception {
        final File dir = Gui.folder("view");
        wide = Gui.write(new File(dir, "wide.png"), Gui.bytes(Gui.page(3000, 2000, Color.BLACK), "png"));
    }

    @Test
    void keysChangeWhatTheViewLaysOut() throws Exception {
        Gui.open(wide.getPath());
        Gui.awaitTitle("wide.png");

        // A wide page taller than the window is shown half by half, from the right.
        assertEquals(1, Gui.integer("zoomFit"));
        final int width = Gui.viewer().getWidth();
        // The start offset is width minus 3000, so a 1000 pixel viewer gives minus 2000, with the
        // page's right edge at the viewer's right edge.
        assertEquals(width - 3000, Gui.integer("r_scroll"));

        Gui.key(KeyEvent.VK_ADD);
        // Add scales the 3000 pixel width by one and a half to 4500, and subtract brings it back.
        assertEquals(4500, Gui.integer("c_imgW"));
        Gui.key(KeyEvent.VK_SUBTRACT);
        assertEquals(3000, Gui.integer("c_imgW"));

        Gui.key(KeyEvent.VK_MULTIPLY);
        assertEquals(-1, Gui.integer("align_dx"));
        assertEquals(0, Gui.integer("r_scroll"));

        final int top = Gui.integer("c_scroll");
        Gui.key(KeyEvent.VK_DOWN);
        // A down step is one eighth of the viewer's smaller side: for 1000 by 800 it is 100, so
        // c_scroll drops by 100.
        assertEquals(top - Math.min(width, Gui.viewer().getHeight()) / 8, Gui.integer("c_scroll"));
        Gui.key(KeyEvent.VK_LEFT);
        // Left at offset 0 leaves it at 0, while right moves it by minus one step.
        assertEquals(0, Gui.integer("r_scroll"));
        Gui.key(KeyEvent.VK_RIGHT);
        assertEquals(-Math.min(width, Gui.viewer().getHeight()) / 8, Gui.integer("r_scroll"));

        // Left clicks scroll on to the bottom of the first half, then show the second half.
        for (int i = 0; i < 20 && Gui.integer("zoomFit") == 1; i++) {
            Gui.key(KeyEvent.VK_NUMPAD0);
        }
        // The loop stops after 20 presses so a stuck view fails here instead of hanging. Minus
        // 1500 is half the page width.
        assertEquals(2, Gui.integer("zoomFit"));
        assertEquals(-1500, Gui.integer("r_scroll"));
        Gui.awaitTitle("wide.png");
    }

    @Test
    void scrollingSplitsTheRestIntoNearlyEqualSteps() throws Exception {
        // scrollStep is static, so it is invoked with a null receiver.
        final Method scrollStep = MangaViewer.class.getDeclaredMethod("scrollStep", int.class, int.class);
        scrollStep.setAccessible(true);
        // With a limit of 100, a distance of 120 comes back whole, and the larger distances give
        // 101.
        final int[][] distanceAndStep = { { 120, 120 }, { 200, 101 }, { 300, 101 }, { 400, 101 }, { 1000, 101 } };
        for (final int[] pair : distanceAndStep) {
            assertEquals(pair[1], scrollStep.invoke(null, pair[0], 100), "distance " + pair[0]);
        }
    }

    @Test
    void dTogglesTheBorderAndEnterTheFullScreen() throws Exception {
        Gui.open(wide.getPath());
        Gui.awaitTitle("wide.png");

        Gui.key(KeyEvent.VK_D);
        assertTrue(Gui.frame().isUndecorated());
        Gui.key(KeyEvent.VK_D);
        assertFalse(Gui.frame().isUndecorated());

        Gui.key(KeyEvent.VK_ENTER);
        // Full screen also removes the border, and a second Enter restores both.
        assertTrue(Gui.frame().fullScreen);
        assertTrue(Gui.frame().isUndecorated());
        Gui.key(KeyEvent.VK_ENTER);
        assertFalse(Gui.frame().fullScreen);
        assertFalse(Gui.frame().isUndecorated());
    }
}
