/*
 * Builds comic folders and archives on disk and checks how the viewer walks them. Two tests start
 * the viewer through Gui on a .cbr made by the external 7z tool. They page from its extracted
 * pages into the folder beside it, then pick the menu's repack item and check one success and two
 * failures. A third test drives an ArchiveBrowser directly and compares its forward walk with its
 * backward walk. Titles read "page < folder" for plain files and "page << archive < folder" for
 * zip entries.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Walking folders and archives.
 */
class ArchiveBrowserTest {

    /**
     * A new folder with comic.cbr, packed by 7z with the pages r1.png and r2.png.
     */
    private static File cbr(final String prefix) throws Exception {
        final File dir = Gui.folder(prefix);
        final File sources = Gui.folder(prefix + "sources");
        final byte[] png = Gui.bytes(Gui.page(300, 400, Color.BLACK), "png");
        Gui.write(new File(sources, "r1.png"), png);
        Gui.write(new File(sources, "r2.png"), png);
        final File cbr = new File(dir, "comic.cbr");
        // 7z runs inside the sources folder with bare names, so the entries are stored as r1.png
        // and r2.png, the names the zip check expects later.
        final Process sevenZip = new ProcessBuilder("7z", "a", cbr.getAbsolutePath(), "r1.png", "r2.png").directory(sources).start();
        // The output is copied out before waiting, so a full pipe can't stall the process; any
        // exit code but 0 fails the setup.
        sevenZip.getInputStream().transferTo(System.out);
        assertEquals(0, sevenZip.waitFor());
        return cbr;
    }

    @Test
    void aCbrIsExtractedWithSevenZipShownAndRepackedToZip() throws Exception {
        final File cbr = cbr("cbr");
        final File dir = cbr.getParentFile();
        // zz.png sorts after comic.cbr, so it is the page reached by paging past the archive's
        // last page.
        Gui.write(new File(dir, "zz.png"), Gui.bytes(Gui.page(300, 400, Color.BLACK), "png"));

        Gui.open(cbr.getPath());
        // Pages of the cbr are shown from a folder named uncompress, with a single "<" rather than
        // the "<<" of a zip entry.
        Gui.awaitTitle("r1.png < uncompress");
        Gui.key(KeyEvent.VK_PAGE_DOWN);
        Gui.awaitTitle("r2.png < uncompress");
        Gui.key(KeyEvent.VK_PAGE_DOWN);
        Gui.awaitTitle("zz.png < " + dir.getName());
        Gui.key(KeyEvent.VK_PAGE_UP);
        Gui.awaitTitle("r2.png < uncompress");

        // The menu's ninth row: "convert this archive to zip".
        Gui.menu(9, MouseEvent.BUTTON1);
        assertFalse(cbr.exists());
        try (ZipFile zip = new ZipFile(new File(dir, "comic.zip"))) {
            final List<String> names = new ArrayList<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            Collections.sort(names);
            assertEquals(List.of("r1.png", "r2.png"), names);
        }
    }

    @Test
    void aRepackThatFailsKeepsTheCbrAndItsExtractedPages() throws Exception {
        final File cbr = cbr("badcbr");
        final File zip = new File(cbr.getParentFile(), "comic.zip");
        Gui.open(cbr.getPath());
        Gui.awaitTitle("r1.png < uncompress");
        // The viewer's private archiver array is read by reflection; the parent of its first
        // browser's current page is the folder the cbr was extracted into.
        final File pages = ((ArchiveBrowser[]) Gui.field("archiver"))[0].currentFile.getParentFile();

        // The zip's name is taken by a folder, so the zip can't be made.
        zip.mkdir();
        Gui.menu(9, MouseEvent.BUTTON1);
        assertTrue(cbr.exists());
        assertTrue(new File(pages, "r1.png").exists());

        // An extracted page can't be read: the zip made so far is dropped.
        zip.delete();
        Files.createSymbolicLink(new File(pages, "r3.png").toPath(), Paths.get("missing.png"));
        Gui.menu(9, MouseEvent.BUTTON1);
        assertTrue(cbr.exists());
        assertFalse(zip.exists());
        assertTrue(new File(pages, "r1.png").exists());
    }

    @Test
    void pagingSkipsWhatIsNoImageGoesThroughNestedFoldersAndStopsAtTheEnds() throws Exception {
        final File dir = Gui.folder("walk");
        final byte[] png = Gui.bytes(Gui.page(30, 40, Color.BLACK), "png");
        new File(dir, "ch1").mkdir();
        new File(dir, "ch2/sub").mkdirs();
        Gui.write(new File(dir, "ch1/b.png"), png);
        Gui.write(new File(dir, "ch2/c.png"), png);
        Gui.write(new File(dir, "ch2/sub/d.png"), png);
        Gui.write(new File(dir, "ch2/notes.txt"), new byte[1]);
        Gui.zip(new File(dir, "a.zip"), "2.png", png, "readme.txt", new byte[1], "1.png", png);
        Gui.write(new File(dir, "z.jpg"), Gui.bytes(Gui.page(30, 40, Color.BLUE), "jpg"));

        final ArchiveBrowser browser = new ArchiveBrowser();
        browser.setExtractedDirs(new File[10]);
        browser.openFile(new File(dir, "ch1/b.png"));
        final List<String> forward = new ArrayList<>(List.of(browser.describe()));
        while (browser.nextPage()) {
            forward.add(browser.describe());
        }
        final String name = dir.getName();
        // Folders come before files, so d.png in sub precedes c.png, and ch1 and ch2 precede
        // a.zip; notes.txt and readme.txt are skipped, and a.zip's entries come in name order.
        assertEquals(List.of(" - b.png < ch1", " - d.png < sub", " - c.png < ch2", " - 1.png << a.zip < " + name,
                " - 2.png << a.zip < " + name, " - z.jpg < " + name), forward);

        final List<String> backward = new ArrayList<>(List.of(browser.describe()));
        while (browser.previousPage()) {
            backward.add(browser.describe());
        }
        Collections.reverse(backward);
        assertEquals(forward, backward);
    }
}
