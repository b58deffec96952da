/*
 * Drives the viewer that Mng.main starts through Gui and follows the window title while it opens a
 * zip, a bare file name, a missing path and dropped files. It also pages with Page Down and Page
 * Up. One folder, built once, holds a three-page zip and a jpg beside it.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Opening and paging through the viewer that Mng.main starts.
 */
class PagingTest {

    /**
     * Shared by all tests and created once in pages().
     */
    private static File dir;

    @BeforeAll
    static void pages() throws Exception {
        dir = Gui.folder("paging");
        final byte[] png = Gui.bytes(Gui.page(300, 400, Color.BLACK), "png");
        // Entries are stored as p10, p2, p1 but shown in natural order: p1, p2, p10.
        Gui.zip(new File(dir, "book.zip"), "p10.png", png, "p2.png", png, "p1.png", png);
        Gui.write(new File(dir, "z.jpg"), Gui.bytes(Gui.page(300, 400, Color.BLUE), "jpg"));
    }

    @Test
    void pagesThroughTheEntriesAndOnIntoTheFileBeside() throws Exception {
        Gui.open(new File(dir, "book.zip").getPath());
        Gui.awaitTitle("p1.png << book.zip");

        // Past p10.png the walk leaves the zip for z.jpg in the same folder.
        for (final String page : Arrays.asList("p2.png << book.zip", "p10.png << book.zip", "z.jpg < " + dir.getName())) {
            Gui.key(KeyEvent.VK_PAGE_DOWN);
            Gui.awaitTitle(page);
        }
        for (final String page : Arrays.asList("p10.png << book.zip", "p2.png << book.zip", "p1.png << book.zip")) {
            Gui.key(KeyEvent.VK_PAGE_UP);
            Gui.awaitTitle(page);
        }
    }

    @Test
    void aBareNameIsOpenedFromTheWorkingDirectory() throws Exception {
        // Made in the working directory so Gui.open can pass just its name.
        final File page = File.createTempFile("bare", ".jpg", new File("").getAbsoluteFile());
        Gui.write(page, Gui.bytes(Gui.page(300, 400, Color.BLUE), "jpg"));
        Gui.open(page.getName());
        Gui.awaitTitle(page.getName());
        page.delete();
    }

    @Test
    void aMissingPathLeavesTheHelpScreen() throws Exception {
        Gui.open(new File(dir, "missing/book.zip").getPath());
        Gui.awaitTitle("DeManga!");
        // No page was decoded into slot 0.
        assertEquals(null, Gui.image(0));
    }

    @Test
    void droppedFilesAreOpenedAndTheFirstPageKeepsABackStep() throws Exception {
        Gui.open();
        new OpenListTask(Gui.viewer(), Arrays.asList(new File(dir, "z.jpg"))).run();
        Gui.awaitTitle("z.jpg");

        new OpenFileTask(Gui.viewer(), new File(dir, "book.zip")).run();
        Gui.awaitTitle("p1.png << book.zip");
        // Page Up on the first entry stays on p1.png.
        Gui.key(KeyEvent.VK_PAGE_UP);
        Gui.awaitTitle("p1.png << book.zip");
    }
}
