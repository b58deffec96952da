import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: makes pages and archives in temporary folders and drives the viewer that Mng.main
 * starts, through the listeners that Mng and MangaViewer register.
 */
final class Gui {

    private Gui() {
    }

    /**
     * A new folder named relative to the working directory (target/); an ArchiveBrowser that opens
     * a file in it by that name stops at the folder's ends.
     */
    static File folder(final String prefix) throws IOException {
        // Paths.get("") keeps the path relative rather than absolute.
        return Files.createTempDirectory(Paths.get(""), prefix).toFile();
    }

    /**
     * A white page with one colored block in its upper left quarter.
     */
    static BufferedImage page(final int width, final int height, final Color block) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(block);
        // The block spans width/8 to 3*width/8 across and height/8 to 3*height/8 down. For a 300 x
        // 400 page that is x 37..111 and y 50..149.
        g.fillRect(width / 8, height / 8, width / 4, height / 4);
        g.dispose();
        return image;
    }

    static byte[] bytes(final BufferedImage image, final String format) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static File write(final File file, final byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Writes a zip of name, bytes pairs.
     */
    static File zip(final File file, final Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate name and bytes. An odd count fails after the last entry has been
            // opened.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Starts the viewer as the launcher does, after closing the one a test before left.
     */
    static void open(final String... args) throws Exception {
        // Mng.main opens absolute paths, and paging past a folder's end walks on through the disk:
        // a last page in the working directory ends every read-ahead there.
        final File last = new File("zzz.png");
        // Written once and kept for all later tests.
        if (!last.exists()) {
            write(last, bytes(page(30, 40, Color.WHITE), "png"));
        }
        // The earlier frame is disposed only after its decoders and queued events finish, and on
        // the event thread.
        if (Mng.viewer != null) {
            idle();
            SwingUtilities.invokeAndWait(() -> frame().dispose());
        }
        Mng.main(args);
        idle();
    }

    static MangaViewer viewer() {
        return Mng.viewer;
    }

    static Mng frame() {
        return (Mng) Mng.viewer.getParent();
    }

    static Object field(final String name) throws Exception {
        final Field field = MangaViewer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(viewer());
    }

    static int integer(final String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static BufferedImage image(final int slot) throws Exception {
        return ((BufferedImage[]) field("image"))[slot];
    }

    /**
     * Waits for the decoder threads and for the event queue.
     */
    static void idle() throws Exception {
        // Two rounds, so that work one side starts while the other is being waited for is waited
        // for as well.
        for (int round = 0; round < 2; round++) {
            for (final Thread thread : (Thread[]) field("imageRT")) {
                if (thread != null) {
                    // A decoder still running after 20 s is left running, and the wait goes on.
                    thread.join(20000);
                }
            }
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    /**
     * Waits until the frame's title, which names the page shown, contains the text.
     */
    static void awaitTitle(final String text) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s. The assertion after the loop reports the title
        // actually shown.
        while (!frame().getTitle().contains(text) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(frame().getTitle().contains(text), "title '" + frame().getTitle() + "' lacks '" + text + "'");
    }

    /**
     * Releases a key on the frame, whose key listener is the viewer.
     */
    static void key(final int code) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final Frame frame = frame();
            for (final KeyListener listener : frame.getKeyListeners()) {
                // Only a release is sent: the viewer acts on key release.
                listener.keyReleased(new KeyEvent(frame, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
        idle();
    }

    /**
     * Sends one mouse event of the given id to the viewer's listeners.
     */
    static void mouse(final int id, final int x, final int y, final int button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final MangaViewer viewer = viewer();
            // One click, no modifiers.
            final MouseEvent event = new MouseEvent(viewer, id, System.currentTimeMillis(), 0, x, y, 1, false, button);
            // Calls the viewer's handler directly rather than posting to the event queue.
            if (id == MouseEvent.MOUSE_PRESSED) {
                viewer.mousePressed(event);
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                viewer.mouseReleased(event);
            } else if (id == MouseEvent.MOUSE_DRAGGED) {
                viewer.mouseDragged(event);
            } else {
                viewer.mouseMoved(event);
            }
        });
        idle();
    }

    static void click(final int x, final int y, final int button) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
    }

    /**
     * Hovers the menu and clicks the item drawn at the given row (one font height a row).
     */
    static void menu(final int row, final int button) throws Exception {
        // Aims at the middle of the row. With lineHeight 16 and descent 4, row 9 gives 144 + 4 - 8
        // = 140.
        final int y = row * integer("lineHeight") + integer("descent") - integer("lineHeight") / 2;
        // The pointer hovers first, so the menu is shown before it is clicked.
        mouse(MouseEvent.MOUSE_MOVED, 2, y, 0);
        click(2, y, button);
        // The pointer moves off the menu to the bottom middle, so the next step starts without it.
        mouse(MouseEvent.MOUSE_MOVED, viewer().getWidth() / 2, viewer().getHeight() - 2, 0);
    }

    /**
     * Answers the next modal option dialogs, one value each, from another thread.
     */
    static Thread answer(final Object... values) {
        final Thread thread = new Thread(() -> {
            for (final Object value : values) {
                JOptionPane pane = null;
                // Looks for up to 600 tries of 50 ms, about 30 s, per value.
                for (int tries = 0; pane == null && tries < 600; tries++) {
                    for (final Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()
                                && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                            pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        }
                    }
                    sleep();
                }
                // If no dialog shows in time, that value is dropped and the next is tried.
                if (pane != null) {
                    final JOptionPane answered = pane;
                    // The value is set on the event thread. The loop waits for the dialog to close
                    // so the same pane is not answered twice.
                    SwingUtilities.invokeLater(() -> answered.setValue(value));
                    while (answered.isShowing()) {
                        sleep();
                    }
                }
            }
        });
        thread.start();
        return thread;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (final InterruptedException e) {
            // Once the flag is set, every later sleep throws at once, so an interrupted answering
            // thread runs out its tries without waiting.
            Thread.currentThread().interrupt();
        }
    }
}
