/*
 * Checks language versions of a zipped book using pairs of zips named book[en] and book[fr], built
 * with Gui, and diffs written in the layout that writeDiff produces and pageSizes checks. Most
 * tests start the viewer with Gui.open, then press keys and menu rows. They read the viewer's
 * private fields by reflection (zoom, scroll offsets, image slots, selections) to compare pixels
 * and state. Compression dialogs are modal, so they are answered from a helper thread started
 * before the key press.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Language versions: the .diff overlay, scanlator mode (F8) and compression (F4).
 */
class LanguageTest {

    /**
     * Plain RGB values; readings are masked with 0xffffff to drop alpha before comparing.
     */
    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;

    /**
     * book[en].zip and book[fr].zip, two pages each: the same page with a black block in English
     * and a blue one in French.
     */
    private static File versions() throws Exception {
        final File dir = Gui.folder("language");
        final byte[] en = Gui.bytes(Gui.page(300, 400, Color.BLACK), "png");
        final byte[] fr = Gui.bytes(Gui.page(300, 400, Color.BLUE), "png");
        // Only the English zip is returned and opened; the French one lies beside it with the same
        // page names.
        Gui.zip(new File(dir, "book[fr].zip"), "p1.png", fr, "p2.png", fr);
        return Gui.zip(new File(dir, "book[en].zip"), "p1.png", en, "p2.png", en);
    }

    /**
     * An overlay with a red block over the upper left quarter of a 300 x 400 page, as png.
     */
    private static byte[] redOverlay() throws Exception {
        // ARGB, so everything but the square stays transparent. Gui.page puts the black block at x
        // 37..112, y 50..150 (300/8, 400/8, width 75, height 100); this red square covers x
        // 60..100, y 80..120, inside it.
        final BufferedImage overlay = new BufferedImage(300, 400, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = overlay.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(60, 80, 40, 40);
        return Gui.bytes(overlay, "png");
    }

    /**
     * Layout: two header strings, then for each page i a ">>>>>i" line and an "l <byte count>"
     * line, then "IMAGES", then the page bytes back to back; each string carries writeUTF's
     * two-byte length prefix.
     */
    private static File writeDiff(final File file, final byte[]... pages) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF("viewer.example 0.1");
            out.writeUTF("");
            for (int i = 0; i < pages.length; i++) {
                out.writeUTF(">>>>>" + i);
                out.writeUTF("l " + pages[i].length);
            }
            out.writeUTF("IMAGES");
            for (final byte[] page : pages) {
                out.write(page);
            }
        }
        return file;
    }

    /**
     * The page sizes that a diff lists, after checking its layout.
     */
    private static List<Long> pageSizes(final File diff) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(diff))) {
            assertEquals("viewer.example 0.1", in.readUTF());
            assertEquals("", in.readUTF());
            final List<Long> sizes = new ArrayList<>();
            // Markers must count up from 0; substring(2) drops the "l " before the size.
            for (String line = in.readUTF(); !line.equals("IMAGES"); line = in.readUTF()) {
                assertEquals(">>>>>" + sizes.size(), line);
                sizes.add(Long.parseLong(in.readUTF().substring(2)));
            }
            // The bytes left after IMAGES must add up exactly to the listed sizes, so no page is
            // missing or extra.
            assertEquals(sizes.stream().mapToLong(Long::longValue).sum(), in.available());
            return sizes;
        }
    }

    /**
     * Opens the English version and pages to page 2 and back, so read-ahead carries a slot over
     * into the French version.
     */
    private static void openAndPageBack(final File book) throws Exception {
        Gui.open(book.getPath());
        Gui.awaitTitle("p1.png << book[en].zip");
        Gui.key(KeyEvent.VK_PAGE_DOWN);
        Gui.awaitTitle("p2.png << book[en].zip");
        Gui.key(KeyEvent.VK_PAGE_UP);
        Gui.awaitTitle("p1.png << book[en].zip");
    }

    @Test
    void aDiffBesideTheZipIsDrawnOverItsPageAndTheLanguageItemSwitchesBack() throws Exception {
        final File book = versions();
        writeDiff(new File(book.getParentFile(), "book[fr].diff"), redOverlay());

        Gui.open(book.getPath());
        Gui.awaitTitle("p1.png << book[en].zip");
        // (75,100) lies in the red square and (40,100) in the black block left of it, so the
        // overlay is drawn over the English page rather than replacing it.
        assertEquals(RED, drawn(75, 100));
        assertEquals(0, drawn(40, 100));

        // Opened again as a drop opens it: the page is decoded anew and the overlay drawn on it.
        SwingUtilities.invokeAndWait(new OpenFileTask(Gui.viewer(), book));
        Gui.idle();
        assertEquals(RED, drawn(75, 100));

        // The menu's ninth row: "language: [fr]".
        Gui.menu(9, MouseEvent.BUTTON1);
        assertEquals(0, drawn(75, 100));
    }

    @Test
    void aDiffInsideTheZipIsDrawnOverItsPage() throws Exception {
        final File dir = Gui.folder("inside");
        final byte[] en = Gui.bytes(Gui.page(300, 400, Color.BLACK), "png");
        final File diff = writeDiff(new File(dir, "book[fr].diff"), redOverlay());
        // The diff bytes become a zip entry and the file is deleted, so the overlay can only come
        // from inside the zip.
        final File book = Gui.zip(new File(dir, "book[en].zip"), "1.png", en, "2.png", en, "book[fr].diff", Files.readAllBytes(diff.toPath()));
        diff.delete();

        Gui.open(book.getPath());
        Gui.awaitTitle("1.png << book[en].zip");
        assertEquals(RED, drawn(75, 100));
    }

    /**
     * The pixel on screen, in the buffer that render() composes, at a point of the page shown.
     */
    private static int drawn(final int x, final int y) throws Exception {
        final float zoom = (Float) Gui.field("zoom");
        final BufferedImage buffer = (BufferedImage) Gui.field("buffer");
        // Page points are scaled by zoom and truncated, then offset by the scroll; at zoom 1.5 the
        // point (75,100) lands at r_scroll + 112, c_scroll + 150.
        return buffer.getRGB(Gui.integer("r_scroll") + (int) (x * zoom), Gui.integer("c_scroll") + (int) (y * zoom)) & 0xffffff;
    }

    @Test
    void aDiffPageIsFoundPastTheEarlierPagesCountingOnlyImageEntries() throws Exception {
        final File dir = Gui.folder("layout");
        final byte[] png = Gui.bytes(Gui.page(30, 40, Color.BLACK), "png");
        // Entry 0 is a.txt, so the images b, c and d are entries 1 to 3 but diff pages 0 to 2; the
        // three diff pages are told apart by width: 3, 7 and an empty one.
        final File zip = Gui.zip(new File(dir, "rules.zip"), "a.txt", new byte[1], "b.png", png, "c.png", png, "d.png", png);
        final File diff = new File(dir, "rules.diff");
        writeDiff(diff, Gui.bytes(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), "png"),
                Gui.bytes(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png"), new byte[0]);
        final ArchiveBrowser browser = new ArchiveBrowser();
        browser.openFile(zip);
        // diffStream is private and static, so it is called by reflection with a null target; each
        // call gets a fresh stream.
        final Method diffStream = MangaViewer.class.getDeclaredMethod("diffStream", InputStream.class, ArchiveBrowser.class);
        diffStream.setAccessible(true);

        browser.entryIndex = 2;
        // entryIndex 2 is c.png, the second image, so the second diff page, 7 pixels wide, is
        // returned.
        final BufferedImage second = ImageIO.read((ImageInputStream) diffStream.invoke(null, new FileInputStream(diff), browser));
        assertEquals(7, second.getWidth());
        browser.entryIndex = 1;
        assertEquals(3, ImageIO.read((ImageInputStream) diffStream.invoke(null, new FileInputStream(diff), browser)).getWidth());
        browser.entryIndex = 3;
        // d.png maps to the empty third page, which yields null rather than an image.
        assertEquals(null, diffStream.invoke(null, new FileInputStream(diff), browser));
    }

    @Test
    void scanlatorModeShowsTheOtherVersionInASelectionAndKeepsIt() throws Exception {
        final File book = versions();
        openAndPageBack(book);

        Gui.key(KeyEvent.VK_F8);
        assertTrue((Boolean) Gui.field("scanlatorMode"));
        // Slot 1 now holds the French page, whose block is blue at (75,100).
        assertEquals(BLUE, Gui.image(1).getRGB(75, 100) & 0xffffff);

        // The seventh row, "baloon: shape: auto", right clicked turns to rectangles.
        Gui.menu(7, MouseEvent.BUTTON3);
        assertEquals(0, Gui.integer("balloonShape"));
        final int left = Gui.integer("r_scroll");
        final int top = Gui.integer("c_scroll");
        // Points are the scroll offset plus page points; the saved line below reads 30,40,150,200,
        // the page corners of this drag.
        Gui.mouse(MouseEvent.MOUSE_PRESSED, left + 30, top + 40, MouseEvent.BUTTON3);
        Gui.mouse(MouseEvent.MOUSE_DRAGGED, left + 150, top + 200, MouseEvent.BUTTON3);
        Gui.mouse(MouseEvent.MOUSE_RELEASED, left + 150, top + 200, MouseEvent.BUTTON3);
        assertEquals(BLUE, drawn(75, 100));

        Gui.key(KeyEvent.VK_F8);
        assertFalse((Boolean) Gui.field("scanlatorMode"));
        final File source = new File(book.getPath() + ".source.txt");
        final List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
        // Leaving scanlator mode writes the selections beside the zip; the third and fourth lines
        // hold page 0's marker and the rectangle.
        assertEquals(List.of(">>>>>0<=", "P 30,40,150,200"), lines.subList(2, 4));

        Gui.key(KeyEvent.VK_F8);
        // Turning the mode on again brings back the same rectangle as selection 0.
        assertEquals(0, Gui.integer("lastSelection"));
        assertEquals("P 30,40,150,200", ((String[]) Gui.field("selections"))[0]);
    }

    @Test
    void selectionsAtAZoomStayInsideThePage() throws Exception {
        openAndPageBack(versions());
        Gui.key(KeyEvent.VK_ADD);
        Gui.key(KeyEvent.VK_F8);
        assertEquals(1.5f, (Float) Gui.field("zoom"));
        final int left = Gui.integer("r_scroll");
        final int top = Gui.integer("c_scroll");

        // A right click on the paper fills it out to the page's edges.
        Gui.click(left + 15, top + 15, MouseEvent.BUTTON3);
        assertEquals("A 10,10,0,0,299,399", ((String[]) Gui.field("selections"))[0]);

        // A rectangle dragged out past the page ends at its corner.
        Gui.menu(7, MouseEvent.BUTTON3);
        Gui.mouse(MouseEvent.MOUSE_PRESSED, left + 45, top + 60, MouseEvent.BUTTON3);
        // The start (45,60) maps to (30,40); the far corner is clamped to 300,400.
        Gui.mouse(MouseEvent.MOUSE_DRAGGED, left + 2000, top + 2000, MouseEvent.BUTTON3);
        Gui.mouse(MouseEvent.MOUSE_RELEASED, left + 2000, top + 2000, MouseEvent.BUTTON3);
        assertEquals("P 30,40,300,400", ((String[]) Gui.field("selections"))[1]);
    }

    @Test
    void aDiffBesideBothZipsIsAVersionAndIsMadeAgainFromItsZip() throws Exception {
        final File book = versions();
        final File dir = book.getParentFile();
        // The French diff of the first page: its blue block alone.
        final BufferedImage overlay = new BufferedImage(300, 400, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = overlay.createGraphics();
        g.setColor(Color.BLUE);
        // This square is exactly the block Gui.page draws on the French page (37,50,75,100), so
        // the diff alone stands for the French page there.
        g.fillRect(37, 50, 75, 100);
        writeDiff(new File(dir, "book[fr].diff"), Gui.bytes(overlay, "png"));
        openAndPageBack(book);

        Gui.key(KeyEvent.VK_F8);
        assertEquals(BLUE, Gui.image(1).getRGB(75, 100) & 0xffffff);
        // (200,300) lies outside the block and reads 0, fully transparent, so slot 1 holds the
        // overlay itself; the mask is left off so the alpha is compared too.
        assertEquals(0, Gui.image(1).getRGB(200, 300));
        assertEquals(BLUE, Gui.image(2).getRGB(75, 100) & 0xffffff);
        Gui.key(KeyEvent.VK_F8);

        // The English page is compared without the French overlay that it shows.
        Gui.answer(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        Gui.key(KeyEvent.VK_F4);
        final List<Long> sizes = pageSizes(new File(dir, "book[fr].diff"));
        assertEquals(2, sizes.size());
        assertTrue(sizes.get(0) > 0 && sizes.get(1) > 0);
        final String[] files = dir.list();
        Arrays.sort(files);
        // The folder ends with the two zips, the rewritten two-page diff and the source text that
        // leaving scanlator mode wrote.
        assertEquals(List.of("book[en].zip", "book[en].zip.source.txt", "book[fr].diff", "book[fr].zip"), List.of(files));
    }

    @Test
    void scanlatorModeOffersTheNextPageOnTheFirst() throws Exception {
        openAndPageBack(versions());
        Gui.key(KeyEvent.VK_F8);

        // The eighth row on the first page: "save and open next".
        Gui.menu(8, MouseEvent.BUTTON1);
        Gui.awaitTitle("p2.png << book[en].zip");
        assertTrue((Boolean) Gui.field("scanlatorMode"));
    }

    @Test
    void compressionPacksEachPageOfTheOtherVersionIntoADiff() throws Exception {
        final File book = versions();
        final File diff = new File(book.getParentFile(), "book[fr].diff");
        openAndPageBack(book);

        // Started on the second page, the diff still begins with the first.
        Gui.key(KeyEvent.VK_PAGE_DOWN);
        Gui.awaitTitle("p2.png << book[en].zip");
        Gui.answer(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        Gui.key(KeyEvent.VK_F4);

        final List<Long> sizes = pageSizes(diff);
        assertEquals(2, sizes.size());
        assertTrue(sizes.get(0) > 0 && sizes.get(1) > 0);
        // No per-page image file is left behind once the diff is packed.
        assertFalse(new File(book.getParentFile(), "book[fr].zip.0.diff.png").exists());

        // The new diff is found beside the zip: page 1 now shows the French block.
        Gui.key(KeyEvent.VK_PAGE_UP);
        Gui.awaitTitle("p1.png << book[en].zip");
        // Slot 0 holds page 1 again, now with the French block from the new diff.
        assertEquals(BLUE, Gui.image(0).getRGB(75, 100) & 0xffffff);
    }

    @Test
    void aCancelledOrClosedCompressionWritesNothing() throws Exception {
        final File book = versions();
        openAndPageBack(book);

        for (final int answer : new int[] { JOptionPane.CANCEL_OPTION, JOptionPane.CLOSED_OPTION }) {
            // A compression that ran on would show a second dialog: answered, it packs the diffs.
            final Thread answers = Gui.answer(answer, JOptionPane.OK_OPTION);
            Gui.key(KeyEvent.VK_F4);
            // Interrupting cuts short the answerer's 50 ms pauses, so its search for the second
            // dialog, which should not appear, runs out at once and join returns.
            answers.interrupt();
            answers.join();
            // Two entries means only the two zips: no diff, source text or other output.
            assertEquals(2, book.getParentFile().list().length);
        }
    }
}
