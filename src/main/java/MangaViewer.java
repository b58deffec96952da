import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;

/**
 * The canvas is its own listener for input, drag-and-drop and decode-progress events, and its run
 * method is the body of every decoder thread, so all of them work on the same instance fields.
 */
final class MangaViewer extends Canvas implements Transferable, DragGestureListener, DragSourceListener, DropTargetListener,
        ActionListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, Runnable, IIOReadProgressListener {

    private static final long serialVersionUID = 0L;

    private Font font;

    private boolean decoding;

    private boolean ready;

    private DropTarget dropTarget;

    /**
     * Drag source created in the constructor with a default gesture recognizer on this canvas;
     * dragGestureRecognized does nothing with the gestures it receives.
     */
    private DragSource source;

    private DragGestureRecognizer projector;

    /**
     * One browser per slot, each holding a file, its zip entries and a current entry index; the
     * browser of slot n decides which page slot n decodes.
     */
    private ArchiveBrowser[] archiver;

    /**
     * Graphics of the off-screen buffer; page, selections and menu are drawn here before paintView
     * copies the buffer onto the strategy's graphics.
     */
    private Graphics2D graphics;

    /**
     * True at start and whenever the canvas grows beyond the last measured screen size; paintView
     * then rebuilds the buffer if its size differs and remeasures font and menu.
     */
    boolean topologyChanged = true;

    private boolean onLine;

    /**
     * Decoded page per slot. Two slots can hold the same object when loadImage finds both on the
     * same file entry, so pixels written through one slot show in the other.
     */
    private BufferedImage[] image;

    /**
     * Screen-sized ARGB back buffer; its size follows s_w and s_h, not the canvas, so resizing the
     * window within the screen keeps the same buffer.
     */
    private BufferedImage buffer;

    /**
     * Two-buffer strategy, created by render once the canvas is displayable and recreated when its
     * contents are lost.
     */
    BufferStrategy strategy;

    // 0 none, 1 laid out, 2 decoded, 4 partly decoded, 5 loading
    private volatile int[] imgStat;

    /**
     * Percentage decoded per slot, 0 to 100; paintView draws only this fraction of slot 0's rows,
     * at least one row.
     */
    private volatile float[] imgPro;

    /**
     * Control state of each slot's decoder: 3 after loadImage started a read that has not yet
     * reported progress, 2 after its first progress report, 0 once the thread has finished, and -2
     * while loadImage wants the running read aborted at its next progress report.
     */
    private volatile int[] comStat;

    /**
     * Frame title: texts[0] followed by the browser's description of the current page.
     */
    private String title;

    private ByteArrayInputStream[] st;

    /**
     * The same array is handed to every slot's browser as extractedDirs, so all slots see the same
     * entries.
     */
    private File[] dirs;

    /**
     * Whether showPage prefetches the following page into another slot; toggled from the menu and
     * switched off by compress.
     */
    private boolean c_ahead = true;

    /**
     * r_scroll and c_scroll place the page's top-left corner on the canvas; t_scroll and c_p are
     * pending horizontal and vertical moves that updateLayout adds once and then zeroes; topHole
     * and c_bottR are the blank rows at the page's top and bottom in zoomed pixels; c_w and c_h
     * are the canvas size, s_w and s_h the screen size; c_imgW and c_imgH are the zoomed page
     * size, c_imgWC and c_imgHC the decoded size.
     */
    private int r_scroll, c_scroll, t_scroll, c_p, topHole, c_bottR, c_w, c_h, c_imgW, c_imgH, s_w = 600, s_h = 400, c_imgHC = 0, c_imgWC = 0;

    /**
     * Drawing scale of the page, changed in steps of 0.5 between 0.5 and 2.0 by zoomIn and
     * zoomOut.
     */
    private float zoom = 1f;

    /**
     * Placement updateLayout applies: 1 or -1 puts a page at its top against the right or left
     * side, 10 or -10 at its bottom, and 0 keeps the current offsets so scrolling moves freely.
     */
    int align_dy = 1;

    /**
     * Reading direction, 1 from the right and -1 from the left; align_dy is reset to it whenever a
     * fresh page or a zoom needs placing, and pageUp uses ten times it to land at a page's bottom.
     */
    int align_dx = 1;

    /**
     * Calls actionPerformed, which hides the cursor; mouseMoved restarts it with a three-second
     * delay so the cursor shows again while the mouse moves.
     */
    private Timer cursorTimer = new Timer(3000, this);

    private boolean fill;

    /**
     * Set after each drag step and cleared when paintView has drawn a page frame; mouseDragged
     * ignores drag events while it is set, so the page moves at most once per painted frame.
     */
    private boolean repaint = true;

    /**
     * History of mouse button events, newest first: a press is stored as the button number, a
     * release as its negative, and a wheel turn while a button is held adds 10 to the newest
     * entry. Gesture checks read the first few entries.
     */
    private int button[];

    /**
     * True once a drag has moved the page or started a rectangle, so the release that ends it is
     * not handled as a click.
     */
    private boolean dragged = false;

    private boolean scroll;

    /**
     * Last pointer position in canvas pixels, with c_y below; drags measure their deltas from it
     * and the menu hit tests read c_y.
     */
    private int c_x;

    private int c_y;

    private int draw_line_x[];

    /**
     * Half-page state for pages wider than tall and taller than the canvas: 0 shows the page
     * normally, 1 and 2 stand for its two halves; pageDown and pageUp switch between the halves
     * before changing page.
     */
    private int zoomFit = 0;

    /**
     * While set, updateLayout recomputes zoomFit for every newly laid-out page; the divide key
     * toggles it.
     */
    private boolean zoomFix = true;

    private int pageMark;

    /**
     * Reader in use per slot; imageProgress and imageComplete find the reporting slot by comparing
     * the reader against these.
     */
    private ImageReader[] imageReader;

    /**
     * Number of slots, set to five by the constructor; each per-slot array has this length, and
     * showPage reads ids from c_num upward as going back a page.
     */
    private int c_num;

    /**
     * Decoder thread per slot, named after its slot so run can find its id; its monitor also
     * carries the wait and notify between the decoder and waitForImage.
     */
    private Thread imageRT[];

    /**
     * Input of the slot's next decode; run closes it and sets it to null in its finally block.
     */
    private ImageInputStream[] imageSt;

    /**
     * Overlay inputs that scanDiffs prepares for loadImage: index 0 the chosen language diff,
     * index 1 the retouch diff; loadImage decodes each in the last slot and then clears it.
     */
    private ImageInputStream[] imageDiffSt;

    private String[] texts;

    /**
     * Width of the menu area: the widest menu text plus half a line and two pixels; mouseMoved
     * opens the menu left of it.
     */
    private int menuWidth;

    /**
     * Line height of the buffer's font, the vertical distance between menu items.
     */
    private int lineHeight;

    /**
     * Measured pixel width per texts index, used for the highlight box drawItem draws around an
     * item.
     */
    private int[] textWidths;

    private int descent;

    /**
     * Whether the menu is drawn and takes clicks; drawToolbar returns -1 while it is false, except
     * when only measuring.
     */
    private boolean showMenu;

    /**
     * Zip detached from a slot's browser by loadImage before it opens the entry stream; the
     * decoder thread closes it in its finally block once reading ends.
     */
    private ZipFile[] detachedZips;

    /**
     * File that the next showPage opens; showPage clears it whether or not opening succeeds.
     */
    File dropFile;

    /**
     * When set, a left press scrolls at once instead of waiting for the release; toggled from the
     * menu.
     */
    private boolean halfClick;

    /**
     * True until the first page frame is painted; while true with no page, paintView shows the
     * help text, and F8 and F4 are ignored.
     */
    private boolean updated;

    /**
     * Log of flood fills: each takes seven values, 21, the seed x and y, then left, top, right and
     * bottom of the filled box; editPos is the next free index.
     */
    private int edits[];

    private int editPos;

    /**
     * Editing mode: page keys, the wheel and opening dropped files are off, left clicks pick
     * pixels and right clicks or drags create selections.
     */
    private boolean scanlatorMode;

    /**
     * Image coordinates of the last picked point, with pickY below, or -1 when none;
     * drawSelections selects the first selection containing it.
     */
    private int pickX;

    private int pickY;

    private int balloonShape;

    private boolean marked;

    /**
     * Selection entries of the current page in "P " or "A " form at indexes 0 to lastSelection;
     * saveSource writes them and drawSelections numbers them in this order.
     */
    private String[] selections;

    /**
     * Index of the last selection in use, -1 when there is none.
     */
    private int lastSelection;

    /**
     * Files loaded by loadRelatedArchives, slot by slot: index 0 the current archive, then other
     * versions and diff files; the first null ends the list.
     */
    private File[] relatedFiles;

    /**
     * Selection under the pick point found by the last drawSelections, or -1; the menu moves it
     * within the list.
     */
    private int selected;

    private int[] areaLine;

    /**
     * Size of the current entry in each related archive, so compress can keep the original page
     * when its difference png is larger.
     */
    private long[] entrySizes;

    /**
     * Tags shown in the menu: tags[0] is the archive's own language tag, then the tags of the
     * diffs found, ended by null.
     */
    private String[] tags;

    /**
     * Index into tags of the chosen language overlay: -1 until scanDiffs finds a diff, 0 for the
     * archive's own pages with no overlay.
     */
    private int languageIndex;

    private int retouchIndex;

    /**
     * Prefetches the page after slot 0 into another slot, so that the next showPage(0) finds it in
     * that slot and shares its image; returns whether that load produced a first result. Only slot
     * 0 prefetches, and only while read ahead is on.
     */
    private boolean readAhead(final int id) {

        if (id == 0 && this.c_ahead) {

            int n = 1;

            // When slot 1 already shares slot 0's image, the prefetch goes to slot 2: loading slot
            // 1 again would abort its decoder, which may still be filling the image on screen.
            if (this.image[id + 1] == this.image[0]) {
                n++;
            }

            if (id + n >= this.c_num) {
                return false;
            }

            // The target browser starts from slot 0's position and moves on one page, so loadImage
            // decodes the following page there.
            this.archiver[id + n].copyFrom(this.archiver[id]);
            this.archiver[id + n].nextPage();

            if (this.loadImage(id + n)) {
                return true;
            }

            // A failed prefetch marks the slot empty, so waitForImage reports no image for it.
            this.imgStat[id + n] = 0;

            return false;
        }

        return false;
    }

    /**
     * Opens the dropped file or moves to the next page; ids from c_num on mean the previous page of slot id - c_num.
     */
    final boolean showPage(final int id) {

        // Each branch skips pages that fail to decode, moving in its own direction until one
        // decodes or the browser has no further page; the result is false only when every page
        // tried failed.
        boolean failed;

        // A pending drop opens a new file in the slot; its first readable page is painted at once.
        if (this.dropFile != null) {

            if (!this.archiver[id].openFile(this.dropFile)) {
                this.dropFile = null;
                return false;
            }

            this.dropFile = null;

            // Only slot 0 is on screen, so only it resets the placement to the reading direction.
            if (id == 0) {
                this.align_dy = this.align_dx;
            }

            while ((failed = !this.loadImage(id)) && this.archiver[id].nextPage()) {
            }

            if (!failed) {
                this.render();
                this.readAhead(id);
            }

        } else if (id < this.c_num) {

            // Moves on one page first, then keeps moving forward past pages that fail to decode.
            this.archiver[id].nextPage();

            if (id == 0) {
                this.align_dy = this.align_dx;
            }

            while ((failed = !this.loadImage(id)) && this.archiver[id].nextPage()) {
            }

            if (!failed) {
                this.readAhead(id);
            }

        } else {

            final int back = id - this.c_num;

            this.archiver[back].previousPage();

            if (back == 0) {
                this.align_dy = this.align_dx;
            }

            // Skips backward over pages that fail to decode; no prefetch follows in this
            // direction.
            while ((failed = !this.loadImage(back)) && this.archiver[back].previousPage()) {
            }

        }

        return !failed;
    }

    /**
     * Starts decoding the current page of slot id's browser, or reuses another slot's image of the
     * same entry, and returns true once the image is at least partly decoded. Holding the image
     * array's monitor keeps two loadImage calls from overlapping.
     */
    private boolean loadImage(final int id) {

        synchronized (this.image) {

            int j = 0;

            try {

                for (; j < this.archiver.length; j++) {

                    if (id != j) {

                        final ArchiveBrowser current = this.archiver[id];
                        final ArchiveBrowser other = this.archiver[j];

                        boolean same;

                        // Two slots show the same page when they have the same file and are either
                        // both single files (no zipFile) or both archive entries with the same index.
                        if (current.currentFile != null && other != null) {

                            if (current.currentFile.equals(other.currentFile)) {

                                if (current.zipFile == null && other.zipFile == null) {
                                    same = true;
                                } else if (current.zipFile != null && other.zipFile != null && current.entryIndex == other.entryIndex) {
                                    same = true;
                                } else {
                                    same = false;
                                }

                            } else {
                                same = false;
                            }

                        } else {
                            same = false;
                        }

                        // waitForImage also blocks until slot j has decoded something; a slot
                        // whose decode failed is emptied and the search goes on.
                        if (same && this.waitForImage(j)) {

                            // Sharing the object means slot id shows whatever slot j's decoder
                            // still writes into it.
                            this.image[id] = this.image[j];

                            // Copies slot j's status and progress onto every slot holding the same
                            // image, slot id included.
                            this.syncImages(j);

                            // An image already laid out for slot j counts as freshly decoded for
                            // slot id, so updateLayout recomputes the page margins and title.
                            if (this.imgStat[id] == 1) {
                                this.imgStat[id] = 2;
                            }

                            if (id == 0) {
                                this.updateLayout();
                                this.render();
                            }

                            return true;
                        }
                    }
                }

                // Asks a decode still running in this slot to abort at its next progress report,
                // then waits for that thread to end before its arrays are reused.
                this.comStat[id] = -2;

                if (this.imageRT[id] != null) {
                    try {
                        this.imageRT[id].join();
                    } catch (final InterruptedException e) {
                        /**/
                    }
                }

                // The zip is taken from the browser before the entry stream is opened and stays
                // open until the decoder's finally block closes it.
                this.detachedZips[id] = this.archiver[id].detachZipFile();

                final InputStream stream = this.archiver[id].openStream();

                if (stream == null) {
                    return false;
                }

                // Marks the slot as reading and loading with nothing decoded; waitForImage blocks
                // on these values until the first progress report.
                this.comStat[id] = 3;
                this.imgStat[id] = 5;
                this.imgPro[id] = 0.0f;

                try {
                    this.imageSt[id] = ImageIO.createImageInputStream(stream);
                } catch (final IOException e) {
                    /**/
                }

                // scanDiffs runs before the thread starts and fills imageDiffSt with this page's
                // overlays.
                this.scanDiffs(id);

                // The name carries the slot number, which run reads back to pick its arrays.
                this.imageRT[id] = new Thread(this, "read" + id);
                this.imageRT[id].start();

                // the last slot decodes the diff overlays, which are then painted over the page
                if (this.imageDiffSt[0] != null) {
                    // Both joins on the page's thread make the overlay land on a fully decoded
                    // page; the last slot's image is replaced by the decoded overlay in the
                    // process.
                    this.imageRT[id].join();
                    this.imageSt[this.c_num - 1] = this.imageDiffSt[0];
                    this.imageRT[this.c_num - 1] = new Thread(this, "read" + (this.c_num - 1));
                    this.imageRT[this.c_num - 1].start();
                    this.imageRT[this.c_num - 1].join();
                    this.imageRT[id].join();
                    this.imageDiffSt[0] = null;
                    this.image[id].getGraphics().drawImage(this.image[this.c_num - 1], 0, 0, null);
                }

                // The retouch overlay is applied the same way after the language overlay, so it is
                // painted on top of it.
                if (this.imageDiffSt[1] != null) {
                    this.imageRT[id].join();
                    this.imageSt[this.c_num - 1] = this.imageDiffSt[1];
                    this.imageRT[this.c_num - 1] = new Thread(this, "read" + (this.c_num - 1));
                    this.imageRT[this.c_num - 1].start();
                    this.imageRT[this.c_num - 1].join();
                    this.imageRT[id].join();
                    this.imageDiffSt[1] = null;
                    this.image[id].getGraphics().drawImage(this.image[this.c_num - 1], 0, 0, null);
                }

                // True once the first progress report arrives or the decode ends with an image;
                // the decode itself may go on in the background.
                if (this.waitForImage(id)) {
                    this.image.notify();
                    return true;
                }

            } catch (final Exception e) {
                // Any failure on the way, including an interrupted join, reports the page as not
                // loadable.
                this.image.notify();
                return false;
            }

            this.image.notify();

            return false;
        }
    }

    /**
     * Collects the language tags of the diff files that belong to the opened zip and opens the selected ones.
     */
    private void scanDiffs(final int id) {

        // Only zip archives get diff overlays; the path without ".zip" is also the prefix loose
        // diff files must start with.
        final String path = this.archiver[id].currentFile.getAbsolutePath();

        if (!path.endsWith(".zip")) {
            return;
        }

        // For /m/Vol1[en].zip, base is /m/Vol1[en] here and becomes /m/Vol1 once the tag is
        // recognised below.
        String base = path.substring(0, path.length() - 4);

        final int open = base.lastIndexOf("[");
        final int close = base.lastIndexOf("]");

        this.tags[0] = "";

        if (open >= 0 && close >= 0) {

            // The text between the last brackets counts as a language tag when it starts with an
            // ISO 639 code from Locale.getISOLanguages; the first matching code in that list's
            // order wins.
            final String tag = base.substring(open + 1, close).toLowerCase();
            final String[] languages = Locale.getISOLanguages();

            for (int i = 0; i < languages.length; i++) {

                if (tag.startsWith(languages[i])) {
                    this.tags[0] = "[" + languages[i] + "]";
                    // Cuts the brackets and the tag, two characters plus the tag length, from the
                    // end of base.
                    base = base.substring(0, base.length() - 2 - tag.length());
                    logLine("prim=" + this.tags[0]);
                    break;
                }
            }
        }

        // count numbers the language diffs found inside the zip from 1, as tags[0] is the
        // archive's own tag.
        int count = 1;

        // Retouch stays unavailable unless a retouch diff is found.
        this.tags[29] = "";

        try {

            for (int i = 0; i < this.archiver[id].entryCount; i++) {

                final String name = this.archiver[id].zipEntries[i].getName();

                // Language diffs are the .diff entries other than the retouch one; the tag is the
                // text from the last [ up to .diff.
                if (name.endsWith(".diff") && !name.endsWith("[re].diff")) {

                    this.tags[count] = name.substring(name.lastIndexOf("["), name.length() - 5);

                    // With no selection yet (languageIndex == -1), the first diff found becomes the
                    // selection.
                    if (this.imageDiffSt[0] == null && this.languageIndex == -1) {
                        this.imageDiffSt[0] = diffStream(this.archiver[id].openEntryStream(i), this.archiver[id]);
                        this.languageIndex = count;
                    }

                    // Later passes with a language already chosen pick the diff whose index
                    // matches languageIndex.
                    if (this.imageDiffSt[0] == null && this.languageIndex == count) {
                        this.imageDiffSt[0] = diffStream(this.archiver[id].openEntryStream(i), this.archiver[id]);
                        this.languageIndex = count;
                    }

                    logLine(this.tags[count] + "+" + this.languageIndex + " " + this.retouchIndex);

                    count++;
                }

                // A retouch entry inside the zip is opened only while retouch is enabled.
                if (name.endsWith("[re].diff")) {

                    this.tags[29] = "[re]";

                    if (this.retouchIndex == 29) {
                        this.imageDiffSt[1] = diffStream(this.archiver[id].openEntryStream(i), this.archiver[id]);
                    }

                    logLine(this.tags[count] + "-" + this.languageIndex + " " + this.retouchIndex);
                }

                // Keeps the tag list ended by null after each entry; the menu's language cycling
                // stops at that null.
                this.tags[count] = null;
            }

        } catch (final Exception e) {
            /**/
        }

        if (this.imageDiffSt[0] != null) {
            logLine("INT");
        }

        // Diffs inside the zip take precedence: when any were found, loose diff files beside it
        // are not looked at.
        if (count > 1) {
            return;
        }

        File diff = null;

        int n = 1;

        // Loose diffs are sibling files starting with base and ending in .diff, each tagged with
        // the text between, for example [fr] for base followed by [fr].diff.
        for (int i = 0; i < this.archiver[id].siblingFiles.length; i++) {

            final String p = this.archiver[id].siblingFiles[i].getAbsolutePath();

            if (p.endsWith(".diff") && !p.endsWith("[re].diff") && p.startsWith(base)) {

                this.tags[n] = p.substring(base.length(), p.length() - 5);

                if (diff == null && this.languageIndex == -1) {
                    diff = this.archiver[id].siblingFiles[i];
                    this.languageIndex = n;
                }

                if (diff == null && this.languageIndex == n) {
                    diff = this.archiver[id].siblingFiles[i];
                    this.languageIndex = n;
                }

                logLine(this.tags[n] + " " + this.languageIndex + " " + this.retouchIndex);

                n++;
            }

            // Keeps tags ended by null after each sibling, as above.
            this.tags[n] = null;
        }

        if (diff != null && diff.exists()) {
            try {
                this.imageDiffSt[0] = diffStream(new FileInputStream(diff), this.archiver[id]);
            } catch (final FileNotFoundException e) {
                /**/
            }
        }

        // The retouch diff is a loose file named base + "[re].diff". retouchIndex == 29 means retouch is
        // enabled.
        final File retouch = new File(base + "[re].diff");

        // The loose retouch file decides the retouch tag last: without it the tag is cleared, also
        // when a retouch entry was found inside the zip.
        if (retouch.exists()) {

            this.tags[29] = "[re]";

            if (this.retouchIndex == 29) {
                try {
                    this.imageDiffSt[1] = diffStream(new FileInputStream(retouch), this.archiver[id]);
                } catch (final FileNotFoundException e) {
                    /**/
                }
            }

        } else {
            this.tags[29] = "";
        }
    }

    /**
     * Positions a diff file on the png of the current page: a header of ">>>>>page" and "l length" lines, ended by "IMAGES".
     */
    private static ImageInputStream diffStream(final InputStream stream, final ArchiveBrowser browser) {

        // page counts only image entries before the current one, as pages are numbered that way in
        // diff files: with entries a.txt, 1.jpg and 2.png and entryIndex 2, one non-image entry is
        // subtracted and page is 1.
        int page = browser.entryIndex;

        for (int i = 0; i < browser.entryIndex; i++) {

            final String name = browser.zipEntries[i].getName().toLowerCase();

            if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png")) {
                page--;
            }
        }

        long skip = 0L;
        int index = 0;

        try {

            logLine("pg" + page);

            int length = 0;

            final DataInputStream in = new DataInputStream(stream);

            String line;

            // Header lines are read as modified UTF-8 strings, as compress writes them with
            // writeUTF; a stream ending before IMAGES throws and yields null.
            while ((line = in.readUTF()) != null && !line.startsWith("IMAGES")) {

                // A >>>>>N line sets the page that the following l line describes.
                if (line.startsWith(">>>>>")) {
                    index = Integer.parseInt(line.substring(5, line.length()));
                }

                if (line.startsWith("l ")) {

                    // Lengths of all earlier pages add up to the offset of this page's png after
                    // the header: with lengths 100, 0 and 250 for pages 0 to 2 and page 2 wanted,
                    // skip is 100 and length 250.
                    if (index < page) {
                        skip += Integer.parseInt(line.substring(2, line.length()));
                    }

                    if (index == page) {
                        length = Integer.parseInt(line.substring(2, line.length()));
                    }
                }
            }

            // Moves to the start of this page's png among the concatenated images.
            in.skip(skip);

            // A zero length means compress stored no png for this page, so there is no overlay.
            if (length == 0) {
                return null;
            }

            return ImageIO.createImageInputStream(in);

        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Called from the decoder's finally block: marks the read done and wakes callers waiting in
     * waitForImage.
     */
    private void signalReadDone(final int id) {

        synchronized (this.imageRT[id]) {
            this.comStat[id] = 0;
            this.imageRT[id].notifyAll();
        }
    }

    /**
     * Runs on each progress report but acts only on the first one of a read, while comStat is 3:
     * it marks the image partly decoded, shares that status with other slots, and wakes
     * waitForImage so the caller can show the page while decoding goes on.
     */
    private void pauseRead(final int id) {

        synchronized (this.imageRT[id]) {

            if (this.comStat[id] == 3) {

                if (this.imgStat[id] > 4) {
                    this.imgStat[id] = 4;
                }

                this.syncImages(id);

                this.comStat[id] = 2;
                this.imageRT[id].notifyAll();
            }
        }
    }

    /**
     * Blocks while slot id's thread is alive, the slot is still loading with nothing decoded and
     * its read has neither progressed nor ended; returns true when the slot holds a laid-out,
     * decoded or partly decoded image, and otherwise empties the slot.
     */
    private boolean waitForImage(final int id) {

        synchronized (this.imageRT[id]) {

            while (this.imageRT[id] != null && this.imageRT[id].isAlive() && this.imgStat[id] == 5 && this.comStat[id] > 0) {
                try {
                    this.imageRT[id].wait();
                } catch (final InterruptedException e) {
                    /**/
                }
            }
        }

        // Status 1, 2 or 4 counts as usable; 0, or a load still at 5 after its thread ended, does
        // not.
        if (this.imgStat[id] < 5 && this.imgStat[id] > 0) {
            return true;
        }

        if (this.image[id] != null) {
            this.image[id].flush();
        }

        this.image[id] = null;
        this.imgStat[id] = 0;

        return false;
    }

    /**
     * Counts the blank rows at the top of the page.
     */
    private void findTopHole(final BufferedImage img) {

        // The reference is row 1; rows that equal it or differ only slightly count as blank, and
        // the unbroken blank run from row 1 down, less two rows, becomes topHole in zoomed pixels,
        // with c_p set to scroll it out of view.
        try {

            if (img != null) {

                this.topHole = 1;

                int y = 1;

                final int[] first = img.getRGB(0, 1, this.c_imgWC, 1, null, 0, this.c_imgWC);

                int sum = 0;

                for (int i = 1; i < first.length; i++) {
                    sum += first[i] & 0xff;
                }

                // avg is the mean blue level of the reference row; only the blue byte of each
                // pixel enters the sums.
                final int avg = sum / first.length;

                for (; y < this.c_imgHC; y++) {

                    final int[] row = img.getRGB(0, y, this.c_imgWC, 1, null, 0, this.c_imgWC);

                    boolean blank = Arrays.equals(row, first);

                    int ow = 0;

                    if (!blank) {

                        for (int x = 1; x < this.c_imgWC; x++) {
                            if (row[x] != first[x]) {
                                // Each differing pixel scores its blue difference from the
                                // reference plus its distance from avg, less 20 with a floor of
                                // zero; for example differences of 15 and 10 add 5.
                                ow += Math.max(Math.abs((row[x] & 0xff) - (first[x] & 0xff)) + Math.abs(avg - (row[x] & 0xff)), 20) - 20;
                            }
                        }

                        // A row still counts as blank while its total stays under twice the width,
                        // under 1600 for an 800-pixel-wide page.
                        if (ow < this.c_imgWC << 1) {
                            blank = true;
                        }
                    }

                    // topHole holds the next row expected to be blank, so only an unbroken run
                    // counts; the first row that is not blank ends the scan.
                    if (this.topHole == y) {

                        if (blank) {
                            this.topHole++;
                        } else {
                            y = this.c_imgHC;
                        }
                    }
                }

                // Example: rows 1 to 10 blank and row 11 not leave topHole at 11; less two gives
                // 9, and at zoom 1.5 that becomes 13 screen pixels.
                this.topHole -= 2;

                this.topHole = (int) (this.topHole * this.zoom);

                this.c_p = -this.topHole;
            }

        } catch (final Exception e) {
            // Any failure while reading rows leaves no top margin.
            this.topHole = 0;
        }
    }

    /**
     * Counts the blank rows at the bottom of the page.
     */
    private void findBottomHole(final BufferedImage img) {

        // Same test as findTopHole, but against the last row and with the image's own size: it
        // scans upward from the second-to-last row and counts blank rows until the first that is
        // not blank.
        try {

            if (img != null) {

                this.c_bottR = 0;

                final int width = img.getWidth();
                final int height = img.getHeight();

                int y = height - 2;

                final int[] last = img.getRGB(0, height - 1, width, 1, null, 0, width);

                int sum = 0;

                for (int i = 1; i < last.length; i++) {
                    sum += last[i] & 0xff;
                }

                final int avg = sum / last.length;

                for (; y > 0; y--) {

                    final int[] row = img.getRGB(0, y, width, 1, null, 0, width);

                    boolean blank = Arrays.equals(row, last);

                    int ow = 0;

                    if (!blank) {

                        for (int x = 1; x < width; x++) {
                            if (row[x] != last[x]) {
                                ow += Math.max(Math.abs((row[x] & 0xff) - (last[x] & 0xff)) + Math.abs(avg - (row[x] & 0xff)), 20) - 20;
                            }
                        }

                        if (ow < width << 1) {
                            blank = true;
                        }
                    }

                    if (blank) {
                        this.c_bottR++;
                    } else {
                        y = 0;
                    }
                }

                // Scaled to screen pixels; pageDown, the bottom placement and the end markers
                // treat that many bottom pixels as already seen.
                this.c_bottR = (int) (this.c_bottR * this.zoom);
            }

        } catch (final Exception e) {
            this.c_bottR = 0;
        }
    }

    /**
     * Creates the slots with their browsers, the UI strings and the listeners, and handles install
     * arguments: a first argument starting with :i installs into the folder named by the second,
     * starts the installed copy and exits, while :u only installs and goes on.
     */
    public MangaViewer(final String[] args) {

        // Slot 0 is the page on screen; the other slots hold prefetched pages or related versions,
        // and the last one also decodes diff overlays.
        this.c_num = 5;
        this.texts = new String[100];
        this.textWidths = new int[100];
        this.updated = true;
        this.editPos = 0;
        this.pickX = -1;
        this.pickY = -1;
        this.balloonShape = 1;
        this.selections = new String[300];
        this.lastSelection = -1;
        this.selected = -1;
        // areaLine[0] is the selected area index (-1 when none). areaLine[1..4] are the two points of a line
        // drawn in scanlator mode.
        this.areaLine = new int[] { -1, -1, -1, -1, -1 };
        // tags[28] and tags[29] are reserved for the retouch suffix. retouchIndex == 29 shows "[re]" and
        // retouchIndex == 28 shows the empty string.
        this.tags = new String[30];
        // No language chosen until scanDiffs takes the first diff it finds.
        this.languageIndex = -1;
        // Retouch overlays are on until switched off from the menu.
        this.retouchIndex = 29;

        // Image streams are cached in memory instead of temporary files.
        ImageIO.setUseCache(false);

        this.edits = new int[1000];
        this.dirs = new File[10];

        this.detachedZips = new ZipFile[this.c_num];
        this.image = new BufferedImage[this.c_num];
        this.imgStat = new int[this.c_num];
        this.archiver = new ArchiveBrowser[this.c_num];
        this.imageSt = new MemoryCacheImageInputStream[this.c_num];
        this.imageDiffSt = new MemoryCacheImageInputStream[this.c_num];
        this.comStat = new int[this.c_num];
        this.imageReader = new ImageReader[this.c_num];
        this.imageRT = new Thread[this.c_num];
        this.imgPro = new float[this.c_num];
        this.entrySizes = new long[this.c_num];
        this.tags[28] = "";
        this.tags[29] = "";

        // Each browser gets its slot number as openCount and the shared extractedDirs array.
        for (int i = 0; i < this.c_num; i++) {
            this.archiver[i] = new ArchiveBrowser();
            this.archiver[i].extractedDirs = this.dirs;
            this.imgPro[i] = 0f;
            this.archiver[i].openCount = i;
        }

        // texts holds the UI strings by index. Entries 1 to 9 are the help text drawn until a page is
        // open, and the toolbar draws items by these indexes.
        this.texts[0] = "DeManga";
        this.title = this.texts[0] + "!";

        this.texts[1] = "DeManga version 0.1";
        this.texts[2] = "drag and drop here the directory or file you want to view";
        this.texts[3] = "press center mouse button for fullscreen =>enter";
        this.texts[4] = "to view next image mouse wheel (or click+wheel)=>pgdown";
        this.texts[5] = "to scroll use left/right click => 0.";
        this.texts[6] = "to zoom click and release twice holding the other mouse button => +-";
        this.texts[7] = "to change alignment(right/left) => *";
        this.texts[8] = "to change language click on \"language\"";
        this.texts[9] = "to exclude [re]retouch right click on \"language\"";

        this.texts[20] = "viewer.example";
        this.texts[21] = "zoom is";
        this.texts[22] = this.texts[21] + " " + (int) this.zoom * 100 + "%";
        this.texts[23] = "convert this archive to zip";

        this.texts[25] = "reading from right";
        this.texts[26] = "reading from left";

        this.texts[27] = "using fast decoder";
        this.texts[28] = "using slow decoder";

        this.texts[29] = "half left click is enabled";
        this.texts[30] = "half left click is disabled";

        this.texts[31] = "view next image";
        this.texts[32] = "view previous image";

        this.texts[36] = "read ahead is enabled";
        this.texts[37] = "read ahead is disabled";

        this.texts[38] = "add/remove decoration";

        this.texts[40] = "fullscreen";

        this.texts[50] = "baloon: shape: rectangle";
        this.texts[51] = "baloon: shape: auto";
        this.texts[56] = "retouch: shape: rectangle";

        this.texts[60] = "selection: sort +-";
        this.texts[61] = "selection: delete";

        this.texts[62] = "insert before selection";

        this.texts[70] = "save and open next";
        this.texts[71] = "save and open previous";

        // For a first argument ending in .demanga, it is replaced by the canonical path of the
        // second argument, or by an empty string when that file does not exist.
        if (args.length > 1 && args[0].toLowerCase().endsWith(".demanga")) {
            try {
                final File ini = new File(args[1]);

                if (ini.exists()) {
                    args[0] = ini.getCanonicalPath();

                } else {
                    args[0] = "";
                }
            } catch (final IOException e1) {
                /**/
            }
        }

        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        this.addMouseWheelListener(this);

        this.button = new int[99];
        // Registers the canvas as drop target; drop handles files and text dragged onto the view.
        new DropTarget(this, this);

        this.source = new DragSource();
        this.source.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

        this.archiver[0].checkLicense();

        this.setBackground(Color.white);

        // The canvas does not take focus; with traversal keys disabled, keys such as Tab are
        // delivered to key listeners instead of moving focus.
        this.setFocusable(false);
        this.setFocusTraversalKeysEnabled(false);

        // The finally block exits in every case, after the installed copy has been started or its
        // start failed.
        if (args.length > 0 && args[0].startsWith(":i")) {
            installApplication(new File(args[1]));
            createDesktopShortcut(new File(args[1]));
            try {
                final ProcessBuilder pb = new ProcessBuilder("java", "-jar", "DeManga.jar");
                pb.directory(new File(args[1]));
                pb.start();
            } catch (final Exception e1) {
                /**/
            } finally {
                System.exit(0);
            }
        }

        if (args.length > 0 && args[0].startsWith(":u")) {
            installApplication(new File(args[1]));
        }
    }

    /**
     * On Windows the arguments are passed through environment variables of a cmd call.
     */
    private static ProcessBuilder buildCommand(final String[] cmd) {
        ProcessBuilder b = null;

        if (!System.getProperty("os.name").toLowerCase().startsWith("win")) {
            b = new ProcessBuilder(cmd);

        } else {
            final Map<String, String> env = new HashMap<String, String>();
            env.putAll(System.getenv());

            final String[] cmd2 = new String[cmd.length + 2];
            cmd2[0] = "cmd";
            cmd2[1] = "/C";
            cmd2[2] = cmd[0];

            for (int i = 1; i < cmd.length; i++) {
                final String key = "JENV_" + i;

                cmd2[i + 2] = "%" + key + "%";
                env.put(key, cmd[i]);
            }

            b = new ProcessBuilder(cmd2);
            b.environment().putAll(env);
        }

        return b;
    }

    /**
     * Draws one frame into the screen-sized buffer and copies it onto g: the help text when
     * nothing is loaded, otherwise margins, the decoded part of slot 0, end markers, selections
     * and the menu. While slot 0 has nothing decoded yet it only copies the previous buffer again,
     * so the last page stays visible during loading.
     */
    private void paintView(final Graphics g2) {
        final Graphics2D g = (Graphics2D) g2;

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g.setColor(Color.black);

        final Dimension d = this.getSize();

        // A changed canvas size relayouts before the new size is stored.
        if (this.c_w != d.width || this.c_h != d.height) {
            this.updateLayout();
        }

        this.c_w = d.width;
        this.c_h = d.height;

        Dimension dim = null;

        try {
            // The screen size bounds the buffer; in a headless environment the previous values
            // stay.
            dim = Toolkit.getDefaultToolkit().getScreenSize();
            this.s_w = dim.width;
            this.s_h = dim.height;

        } catch (final HeadlessException e) {
            /**/
        }

        // A canvas larger than the screen forces the buffer and fonts to be checked again.
        if (this.c_w > this.s_w || this.c_h > this.s_h) {
            this.topologyChanged = true;
        }

        if (this.topologyChanged) {

            if (this.buffer == null || this.buffer.getHeight() != this.s_h || this.buffer.getWidth() != this.s_w) {
                this.buffer = new BufferedImage(this.s_w, this.s_h, BufferedImage.TYPE_INT_ARGB);

                this.graphics = this.buffer.createGraphics();
                this.graphics.setColor(Color.black);
            }

            this.graphics.setStroke(new BasicStroke(3.0f));
            this.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            this.graphics.setBackground(Color.white);
            this.graphics.setColor(Color.black);
            // Font size is one fiftieth of the smaller screen side, 21.6 points for a 1920 by 1080
            // screen.
            this.graphics.setFont(this.getFont().deriveFont(Math.min(this.s_w, this.s_h) / 50.0f));

            this.lineHeight = this.graphics.getFontMetrics().getHeight();
            this.descent = this.graphics.getFontMetrics().getDescent();

            this.menuWidth = 0;

            // Menu items start at index 11. The widest one sets menuWidth.
            for (int i = 11; i < this.texts.length; i++) {
                if (this.texts[i] != null) {
                    this.textWidths[i] = this.graphics.getFontMetrics().stringWidth(this.texts[i]);
                    this.menuWidth = Math.max(this.textWidths[i], this.menuWidth);
                }
            }

            // Adds room for the left indent and the highlight box that drawItem draws.
            this.menuWidth += this.lineHeight / 2 + 2;

            this.topologyChanged = false;
        }

        // Loading with no decoded rows, or a status without an image, repeats the last frame
        // instead of drawing an empty page.
        if (this.imgStat[0] == 5 || this.image[0] == null && this.imgStat[0] > 0) {

            g.drawImage(this.buffer, null, 0, 0);
            this.buffer.flush();

        } else {

            // The help screen appears only before the first page frame, as updated is cleared
            // below.
            if (this.updated && this.image[0] == null) {
                ((Frame) this.getParent()).setTitle(this.title);

                this.graphics.clearRect(0, 0, this.c_w, this.c_h);
                this.graphics.setColor(Color.black);

                int i = 0;

                // Draws texts[1], texts[2] and so on until the first null, so the help text ends at the
                // first gap in the indexes.
                while (this.texts[++i] != null) {
                    // Help lines are spaced one thirtieth of the smaller screen side apart,
                    // indented one twentieth.
                    this.graphics.drawString(this.texts[i], Math.min(this.s_w, this.s_h) / 20, Math.min(this.s_w, this.s_h) * i / 30);
                }

                this.drawToolbar(0);

                g.drawImage(this.buffer, null, 0, 0);

            } else {
                this.graphics.setColor(Color.WHITE);

                // In scanlator mode the whole buffer is cleared; otherwise only the margins around
                // a page smaller than the canvas are painted white.
                if (this.scanlatorMode) {
                    this.graphics.fillRect(0, 0, this.c_w, this.c_h);

                } else if (this.c_imgW < this.c_w || this.c_imgH < this.c_h) {

                    if (this.c_scroll > 0) {
                        this.graphics.setColor(Color.WHITE);
                        this.graphics.fillRect(0, 0, this.c_w, this.c_scroll);
                    }

                    if (this.r_scroll > 0) {
                        this.graphics.setColor(Color.WHITE);
                        this.graphics.fillRect(0, Math.max(this.c_scroll, 0), this.r_scroll, Math.min(this.c_scroll + this.c_imgH, this.c_h));
                    }

                    if (this.r_scroll + this.c_imgW < this.c_w) {
                        this.graphics.setColor(Color.WHITE);
                        this.graphics.fillRect(this.r_scroll + this.c_imgW, Math.max(this.c_scroll, 0), this.c_w - this.r_scroll - this.c_imgW,
                                Math.min(this.c_h, this.c_scroll + this.c_imgH));
                    }

                    if (this.c_scroll + this.c_imgH < this.c_h) {
                        this.graphics.setColor(Color.WHITE);
                        this.graphics.fillRect(0, this.c_scroll + this.c_imgH, this.c_w, this.c_h - this.c_scroll + this.c_imgH);
                    }
                }

                AffineTransformOp op = null;

                // Marks that a page frame has been drawn, which keeps the help screen away from
                // now on.
                this.updated = false;

                // Any zoom other than 1 scales the page with bicubic interpolation as it is drawn.
                if (this.zoom != 1.0f) {
                    op = new AffineTransformOp(AffineTransform.getScaleInstance(this.zoom, this.zoom), new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));
                }

                if (this.image[0] != null) {
                    // only the part decoded so far
                    this.graphics.drawImage(this.image[0].getSubimage(0, 0, this.image[0].getWidth(), Math.max((int) (this.image[0].getHeight() * this.imgPro[0] / 100.0f), 1)), op, this.r_scroll, this.c_scroll);
                }

                // Markers appear once the page bottom, less its blank rows, is in view, or when
                // the page is shorter than the canvas.
                if (this.c_scroll <= this.c_h - this.c_imgH + this.c_bottR || this.c_h > this.c_imgH) {

                    // page end markers
                    final int eh = dim.height / 60;

                    // Marker size is a sixtieth of the screen height, 18 pixels on a 1080-pixel
                    // screen; blue marks a wide page in its first half, where the next pageDown
                    // switches halves, red that it changes page.
                    if (this.zoomFit == 1 && this.c_w < this.c_imgW) {
                        this.graphics.setColor(Color.blue);

                    } else {
                        this.graphics.setColor(Color.red);
                    }

                    // The squares sit just left and right of the page when there is room,
                    // otherwise in the canvas corners.
                    if (this.r_scroll > eh) {
                        this.graphics.fillRect(this.r_scroll - eh, this.c_h - eh, eh, eh);

                    } else {
                        this.graphics.fillRect(0, this.c_h - eh, eh, eh);
                    }

                    if (this.r_scroll + this.c_imgW + eh > this.c_w) {
                        this.graphics.fillRect(this.c_w - eh, this.c_h - eh, eh, eh);

                    } else {
                        this.graphics.fillRect(this.r_scroll + this.c_imgW, this.c_h - eh, eh, eh);
                    }

                    this.graphics.setColor(Color.black);
                }

                this.drawSelections();

                this.drawToolbar(0);

                g.drawImage(this.buffer, null, 0, 0);
                this.buffer.flush();
            }

            // Lets the next drag event move the page again.
            this.repaint = false;

            g.dispose();
        }
    }

    /**
     * update and paint both go straight to render, so AWT's background clear in Canvas.update is
     * bypassed and repaints come from the buffer strategy.
     */
    @Override
    public final void update(final Graphics g2) {
        this.render();
    }

    @Override
    public final void paint(final Graphics g2) {
        this.render();
    }

    /**
     * Synchronized because the event thread and the decoder threads both call it; draws a frame
     * through paintView into the buffer strategy and shows it, doing nothing until the canvas is
     * displayable.
     */
    public final synchronized void render() {

        if (this.strategy == null) {

            if (!this.isDisplayable()) {
                return;
            }

            this.createBufferStrategy(2);
            this.strategy = this.getBufferStrategy();
        }

        // Lost buffer contents recreate the strategy and re-add the canvas to its frame, which
        // lays it out again.
        if (this.strategy.contentsLost()) {
            this.createBufferStrategy(2);
            this.strategy = this.getBufferStrategy();

            final Frame f = (Frame) this.getParent();
            f.remove(this);
            f.add(this);
            f.validate();
        }

        final Graphics2D g2 = (Graphics2D) this.strategy.getDrawGraphics();

        this.paintView(g2);

        g2.dispose();

        ((Mng) this.getParent()).refresh();
        // Flushes pending drawing to the screen before the strategy shows the new frame.
        Toolkit.getDefaultToolkit().sync();

        this.strategy.show();
    }

    /**
     * Draws the scanlator rectangles ("P ") and flood-filled areas ("A ") with their numbers.
     */
    private void drawSelections() {

        // While selected is -1, the first entry containing the pick point becomes selected and is
        // drawn in red; entries are drawn in list order.
        int bx = 1;

        this.graphics.setColor(Color.BLUE);

        for (int i = 0; i <= this.lastSelection; i++) {

            if (this.selections[i].startsWith("P ")) {

                final int[] rp = parseRect(this.selections[i]);

                // Corners are sorted so a rectangle dragged up or left still gets positive width
                // and height.
                if (rp[0] > rp[2]) {
                    final int r = rp[0];
                    rp[0] = rp[2];
                    rp[2] = r;
                }

                if (rp[1] > rp[3]) {
                    final int r = rp[1];
                    rp[1] = rp[3];
                    rp[3] = r;
                }

                if (rp[0] < this.pickX && this.pickX < rp[2] && rp[1] < this.pickY && this.pickY < rp[3] && this.selected == -1) {
                    this.selected = i;
                    this.graphics.setColor(Color.RED);

                } else {
                    this.graphics.setColor(Color.BLUE);
                }

                this.graphics.drawRect((int) (rp[0] * this.zoom) + this.r_scroll, (int) (rp[1] * this.zoom) + this.c_scroll, (int) (this.zoom * (rp[2] - rp[0])), (int) (this.zoom * (rp[3] - rp[1])));

                AffineTransformOp op = null;

                if (this.zoom != 1.0f) {
                    op = new AffineTransformOp(AffineTransform.getScaleInstance(this.zoom, this.zoom), new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));
                }

                // Inside a rectangle the other version from slot 1 is drawn over the page, scaled
                // like the page.
                if (rp[2] > rp[0] && rp[3] > rp[1] && this.image[1] != null) {
                    this.graphics.drawImage(this.image[1].getSubimage(rp[0], rp[1], rp[2] - rp[0], rp[3] - rp[1]), op, (int) (rp[0] * this.zoom) + this.r_scroll, (int) (rp[1] * this.zoom) + this.c_scroll);
                }

                this.graphics.setColor(Color.RED);
                // Entries are numbered 1, 2 and so on in list order, at their top-left corner.
                this.graphics.drawString(bx++ + "", (int) (rp[0] * this.zoom) + this.r_scroll, (int) (rp[1] * this.zoom) + this.c_scroll);
            }

            if (this.selections[i].startsWith("A ")) {

                final int[] rp = parseRect(this.selections[i]);

                // Only the box values, entries 2 to 5, are sorted; entries 0 and 1 are the seed
                // point.
                if (rp[2] > rp[4]) {
                    final int r = rp[2];
                    rp[2] = rp[4];
                    rp[4] = r;
                }

                if (rp[3] > rp[5]) {
                    final int r = rp[3];
                    rp[3] = rp[5];
                    rp[5] = r;
                }

                if (rp[2] <= this.pickX && this.pickX <= rp[4] && rp[3] <= this.pickY && this.pickY <= rp[5] && this.selected == -1) {
                    this.selected = i;
                    this.graphics.setColor(Color.RED);

                    // A pick on a cleared pixel inside the area selects it for a connecting line
                    // and draws the stored line with a small circle at its first point.
                    if (this.image[0].getRGB(this.pickX, this.pickY) == 0) {
                        this.areaLine[0] = i;
                        this.graphics.drawOval(this.areaLine[1], this.areaLine[2], 5, 5);
                        this.graphics.drawLine(this.areaLine[1], this.areaLine[2], this.areaLine[3], this.areaLine[4]);
                    }

                } else {
                    this.graphics.setColor(Color.BLUE);
                }

                this.graphics.drawRect((int) (rp[2] * this.zoom) + this.r_scroll, (int) (rp[3] * this.zoom) + this.c_scroll, (int) (this.zoom * (rp[4] - rp[2])), (int) (this.zoom * (rp[5] - rp[3])));

                AffineTransformOp op = null;

                if (this.zoom != 1.0f) {
                    op = new AffineTransformOp(AffineTransform.getScaleInstance(this.zoom, this.zoom), new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC));
                }

                // The area is painted white, then slot 1's version, then slot 0's page, whose
                // pixels inside the filled balloon floodSelection made transparent, so the other
                // version shows through there.
                if (rp[4] > rp[2] && rp[5] > rp[3]) {

                    this.graphics.setColor(Color.WHITE);
                    this.graphics.fillRect((int) (rp[2] * this.zoom) + this.r_scroll, (int) (rp[3] * this.zoom) + this.c_scroll, (int) ((rp[4] - rp[2]) * this.zoom), (int) ((rp[5] - rp[3]) * this.zoom));

                    if (this.image[1] != null) {
                        this.graphics.drawImage(this.image[1].getSubimage(rp[2], rp[3], rp[4] - rp[2], rp[5] - rp[3]), op, (int) (rp[2] * this.zoom) + this.r_scroll,
                                (int) (rp[3] * this.zoom) + this.c_scroll);
                    }

                    this.graphics.drawImage(this.image[0].getSubimage(rp[2], rp[3], rp[4] - rp[2], rp[5] - rp[3]), op, (int) (rp[2] * this.zoom) + this.r_scroll,
                            (int) (rp[3] * this.zoom) + this.c_scroll);
                }

                this.graphics.setColor(Color.RED);
                this.graphics.drawString(bx++ + "", (int) (rp[2] * this.zoom) + this.r_scroll, (int) (rp[3] * this.zoom) + this.c_scroll);
            }
        }

        this.graphics.setColor(Color.BLACK);
    }

    /**
     * r == 0 draws the menu, r == -1 only measures it, r == 1 / r == 3 handles a left / right click at c_y.
     * Returns the menu height, or -1 when the menu is hidden.
     */
    private int drawToolbar(final int r) {

        if (!this.showMenu && r != -1) {
            return -1;
        }

        if (r == 0) {
            // Clears exactly the menu's area, measured by a recursive call with -1.
            this.graphics.clearRect(0, 0, this.menuWidth, this.drawToolbar(-1));
        }

        // irh is the baseline of the current item; an item is hit when c_y lies between its top
        // and its descent below the baseline.
        int irh = this.lineHeight;

        this.graphics.setColor(Color.black);

        if (r == 0) {
            this.drawItem(20, irh);

        } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent && Desktop.isDesktopSupported()) {

            try {
                Desktop.getDesktop().browse(new URI("http://viewer.example"));

            } catch (final Exception e) {
                /**/
            }
        }

        // Leaves an empty line after the first item.
        irh = irh + 2 * this.lineHeight;

        if (r == 0) {
            this.drawItem(22, irh);

        } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

            // Right click zooms out, left click zooms in.
            if (r == 3) {
                this.zoomOut();

            } else {
                this.zoomIn();
            }
        }

        irh += this.lineHeight;

        // The alignment item shows the current direction's text; a click on either text flips the
        // direction.
        if (this.align_dx > 0) {
            if (r == 0) {
                this.drawItem(25, irh);
            }

        } else if (r == 0) {
            this.drawItem(26, irh);
        }

        if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
            this.toggleAlignment();
        }

        irh += this.lineHeight;

        if (r == 0) {
            this.drawItem(38, irh);

        } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
            ((Mng) this.getParent()).toggleDecoration();
        }

        irh += this.lineHeight;

        if (r == 0) {
            this.drawItem(40, irh);

        } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

            this.showMenu = false;

            ((Mng) this.getParent()).toggleFullScreen();
        }

        irh += this.lineHeight;

        // The half-click and read-ahead switches are hidden in scanlator mode, which moves the
        // items below up by two lines.
        if (!this.scanlatorMode) {

            if (this.halfClick) {
                if (r == 0) {
                    this.drawItem(29, irh);
                }

            } else if (r == 0) {
                this.drawItem(30, irh);
            }

            if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
                this.halfClick = !this.halfClick;
            }

            irh += this.lineHeight;

            if (this.c_ahead) {
                if (r == 0) {
                    this.drawItem(36, irh);
                }

            } else if (r == 0) {
                this.drawItem(37, irh);
            }

            if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
                this.c_ahead = !this.c_ahead;
            }

            irh += this.lineHeight;
        }

        if (this.archiver[0].hasPreviousState()) {

            if (r == 0) {
                this.drawItem(23, irh);

            } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
                this.archiver[0].repackToZip();
            }

            irh += this.lineHeight;
        }

        if (this.languageIndex >= 0) {

            if (r == 0) {
                // Shows the chosen tag followed by [re] while retouch is on, as retouchIndex
                // selects either tags[29] or the empty tags[28].
                this.drawText("language: " + this.tags[this.languageIndex] + this.tags[this.retouchIndex], irh);

            } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

                if (r == 1) {
                    // Left click cycles through the tags and wraps to 0, the archive's own pages
                    // without overlay; the null after the last tag ends the cycle.
                    if (this.tags[this.languageIndex + 1] != null) {
                        this.languageIndex = this.languageIndex + 1;

                    } else {
                        this.languageIndex = 0;
                    }
                }

                if (r == 3) {
                    // Right click turns retouch off, and on again only when a retouch diff exists.
                    if (this.retouchIndex == 29) {
                        this.retouchIndex = 28;

                    } else if (this.tags[29].equals("[re]")) {
                        this.retouchIndex = 29;
                    }
                }

                if (r == 1 || r == 3) {

                    // Empties the other slots, their files included, so the reload below cannot
                    // reuse an image without the new overlays and slot 0 is decoded with the new
                    // choice.
                    for (int ki = 1; ki < this.c_num; ki++) {
                        this.imgStat[ki] = 0;
                        this.image[ki] = null;
                        this.archiver[ki].currentFile = null;
                    }

                    logLine("lex");

                    this.loadImage(0);

                    // Waits for the decode to end before relayout and paint.
                    if (this.imageRT[0] != null) {
                        try {
                            this.imageRT[0].join();
                        } catch (final InterruptedException e) {
                            /**/
                        }
                    }

                    this.updateLayout();
                    this.render();
                }
            }

            irh += this.lineHeight;
        }

        if (!this.scanlatorMode && this.image[0] != null) {

            if (r == 0) {
                this.drawItem(32, irh);

            } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
                this.showPage(this.c_num);
            }

            irh += this.lineHeight;

            if (r == 0) {
                this.drawItem(31, irh);

            } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
                this.showPage(0);
            }

            irh += this.lineHeight;
        }

        if (this.scanlatorMode) {

            if (r == 0) {
                // The balloon shape is kept to 0 (rectangle drag) or 1 (auto flood
                // fill).
                this.drawItem(50 + this.balloonShape, irh);

            } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

                if (r == 1) {
                    this.balloonShape++;
                } else if (r == 3) {
                    this.balloonShape--;
                }

                if (this.balloonShape > 1) {
                    this.balloonShape = 1;

                } else if (this.balloonShape < 0) {
                    this.balloonShape = 0;
                }
            }

            irh += this.lineHeight;

            if (this.selected >= 0) {

                if (r == 0) {
                    this.drawItem(60, irh);

                } else if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

                    // Moves the selected entry one place earlier or later in selections. Moving an entry
                    // into place 0 clears it.
                    if (r == 3) {

                        if (this.selected > 0) {
                            final String rk = this.selections[this.selected];

                            this.selections[this.selected] = this.selections[this.selected - 1];
                            this.selections[this.selected - 1] = rk;
                            this.selected--;
                        }

                        if (this.selected == 0) {
                            this.selections[this.selected] = "";
                        }

                    } else if (r == 1 && this.selected < this.lastSelection) {

                        final String rk = this.selections[this.selected];

                        this.selections[this.selected] = this.selections[this.selected + 1];
                        this.selections[this.selected + 1] = rk;
                        this.selected++;
                    }
                }

                irh += this.lineHeight;
            }

            // Offered while entries remain after the current one: saves the selections, which also
            // leaves scanlator mode, moves on one page, re-enters the mode and reads the new
            // page's selections.
            if (this.archiver[0].entryIndex < this.archiver[0].entryCount - 1) {

                if (r == 0) {
                    this.drawItem(70, irh);
                }

                if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

                    // saveSource has to come first, as it writes the current page's selections and
                    // clears them before the page changes.
                    this.saveSource();

                    this.render();

                    this.showPage(0);

                    this.enterScanlatorMode();

                    this.loadSource();
                }

                irh += this.lineHeight;
            }

            if (this.archiver[0].entryIndex > 0) {

                if (r == 0) {
                    this.drawItem(71, irh);
                }

                if (r > 0 && this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {

                    this.saveSource();

                    this.showPage(this.c_num);

                    this.enterScanlatorMode();

                    this.loadSource();
                }

                irh += this.lineHeight;
            }
        }

        // Bottom of the last item, since irh has already moved one line past it: with the last
        // baseline at 60, line height 20 and descent 4, irh is 80 and the result 64.
        return irh + this.descent - this.lineHeight;
    }

    /**
     * Draws a computed string as a menu item in red, through the spare texts[99] slot, which is
     * measured first so its highlight box fits.
     */
    private void drawText(final String text, final int irh) {

        this.graphics.setColor(Color.RED);

        this.texts[99] = text;
        this.textWidths[99] = this.graphics.getFontMetrics().stringWidth(this.texts[99]);

        this.drawItem(99, irh);

        this.graphics.setColor(Color.black);
    }

    /**
     * Draws texts[index] at baseline irh, indented a third of a line, and outlines it while c_y
     * lies within the item; the outline width comes from textWidths, so that entry needs measuring
     * beforehand.
     */
    private void drawItem(final int index, final int irh) {

        this.graphics.drawString(this.texts[index], this.lineHeight / 3, irh);

        if (this.c_y < irh + this.descent && this.c_y > irh - this.lineHeight + this.descent) {
            this.graphics.draw3DRect(0, irh - this.lineHeight + this.descent, this.textWidths[index] + 2 * this.lineHeight / 3 - 2, this.lineHeight, false);
        }
    }

    private static int min(final int a, final int b) {
        return Math.min(a, b);
    }

    private static int max(final int a, final int b) {
        return Math.max(a, b);
    }

    private static int average(final int a, final int b, final int c, final int d) {

        int r = 0;

        r = ((a & 0xFF) + (b & 0xFF) + (c & 0xFF) + (d & 0xFF)) >> 2;

        r = r | ((((a >> 8) & 0xFF) + ((b >> 8) & 0xFF) + ((c >> 8) & 0xFF) + ((d >> 8) & 0xFF)) >> 2) << 8;

        r = r | ((((a >> 8) >> 8 & 0xFF) + (((b >> 8)) >> 8 & 0xFF) + ((c >> 8) >> 8 & 0xFF) + (((d >> 8)) >> 8 & 0xFF)) >> 2) << 16;

        return r;
    }

    private static int togray(final int g) {
        return (11 * ((g & 0xFF0000) >> 16) + ((g & 0xFF00) >> 4) + 5 * (g & 0xFF)) / 32 & 0xff000000;
    }

    private static int rgbGray(final int g) {

        int c = 0;

        c = g & 0xFF;
        c = (c) << 16 | (c << 8) | (c);

        return c;
    }

    /**
     * Recomputes canvas and page sizes and the page offsets from slot 0's status, align_dy and the
     * pending moves, then clamps the offsets. Does nothing while slot 0 is empty or still loading
     * with nothing decoded.
     */
    final void updateLayout() {

        final Dimension d = this.getSize();

        this.c_w = d.width;
        this.c_h = d.height;

        if (this.image[0] != null && this.imgStat[0] > 0 && this.imgStat[0] <= 4) {

            // Status 2 or 4 re-reads the decoded size and applies zoom; a page already laid out
            // (1) keeps its sizes.
            if (this.imgStat[0] > 1) {
                this.c_imgWC = this.image[0].getWidth();
                this.c_imgHC = this.image[0].getHeight();

                this.c_imgW = this.c_imgWC;
                this.c_imgH = this.c_imgHC;

                this.c_imgH = (int) (this.c_imgH * this.zoom);
                this.c_imgW = (int) (this.c_imgW * this.zoom);

                // A freshly decoded page gets its one-time work here, margins and title, and
                // becomes laid out so it is not repeated; zoom changes set it back to 2 to redo
                // the margins.
                if (this.imgStat[0] == 2) {

                    this.imgStat[0] = 1;

                    this.findTopHole(this.image[0]);

                    this.title = this.texts[0] + this.archiver[0].describe();

                    ((Frame) this.getParent()).setTitle(this.title);

                    this.findBottomHole(this.image[0]);

                } else if (this.imgStat[0] == 4) {
                    // A partly decoded page has no reliable top rows yet, so no top margin is
                    // skipped.
                    this.topHole = 0;
                }

                if (this.zoomFix) {

                    // wide pages are shown half by half
                    if (this.c_imgWC > this.c_imgHC && this.c_imgH > this.c_h) {
                        // Example: a 2000 by 1400 page at zoom 1 in a 900-pixel-high canvas gets
                        // zoomFit 1; placed at its bottom, when arriving from the next page, it
                        // gets 2.
                        this.zoomFit = 1;

                        if (this.align_dy == -10 || this.align_dy == 10) {
                            this.zoomFit = 2;
                        }

                    } else {
                        this.zoomFit = 0;
                    }
                }
            }

            // Any placement drops pending moves, so the page starts exactly at its computed
            // position.
            if (this.align_dy != 0) {
                this.c_p = 0;

                this.t_scroll = 0;
            }

            if (this.align_dy == 1) {

                // Reading from the right, a page wider than the canvas starts with its right side
                // in view and a narrower one is centred: canvas 1000 and page 1400 give r_scroll
                // -400, canvas 1000 and page 600 give 200.
                if (this.c_w < this.c_imgW) {

                    if (this.zoomFit == 2) {
                        this.r_scroll = this.c_w - this.c_imgW / 2;

                    } else {
                        this.r_scroll = this.c_w - this.c_imgW;
                    }

                } else {
                    this.r_scroll = (this.c_w - this.c_imgW) / 2;
                }

                // The blank rows at the top are scrolled out of view.
                this.c_scroll = -this.topHole;
            }

            if (this.align_dy == -1) {

                if (this.c_w < this.c_imgW) {

                    if (this.zoomFit == 2) {
                        this.r_scroll = -this.c_imgW / 2;

                    } else {
                        this.r_scroll = 0;
                    }

                } else {
                    this.r_scroll = (this.c_w - this.c_imgW) / 2;
                }

                this.c_scroll = -this.topHole;
            }

            // Bottom placement, used when coming back from the next page: the page's bottom, less
            // its blank rows, meets the canvas bottom.
            if (this.align_dy == 10) {

                if (this.c_imgH > this.c_h) {
                    this.c_scroll = this.c_h - this.c_imgH + this.c_bottR;

                } else {
                    this.c_scroll = 0;
                }

                this.r_scroll = 0;

                if (this.c_w < this.c_imgW) {

                    if (this.zoomFit != 1) {
                        this.r_scroll = 0;

                    } else {
                        this.r_scroll = -this.c_imgW / 2;
                    }

                } else {
                    this.r_scroll = (this.c_w - this.c_imgW) / 2;
                }
            }

            if (this.align_dy == -10) {

                if (this.c_imgH > this.c_h) {
                    this.c_scroll = this.c_h - this.c_imgH + this.c_bottR;

                } else {
                    this.c_scroll = 0;
                }

                this.r_scroll = this.c_w - this.c_imgW;

                if (this.c_w < this.c_imgW) {

                    if (this.zoomFit == 1) {
                        this.r_scroll = this.c_w - this.c_imgW / 2;
                    }

                } else {
                    this.r_scroll = (this.c_w - this.c_imgW) / 2;
                }
            }

            // Pending moves from keys, drags and scroll steps are applied once and zeroed.
            this.r_scroll = this.r_scroll + this.t_scroll;
            this.t_scroll = 0;

            this.c_scroll = this.c_scroll + this.c_p;
            this.c_p = 0;

            // A page taller than the canvas keeps c_scroll between c_h - c_imgH and 0, so no gap
            // shows above or below it; canvas 800 and page 3000 allow -2200 to 0. A shorter page
            // stays fully in view.
            if (this.c_h < this.c_imgH) {

                if (this.c_scroll > 0) {
                    this.c_scroll = 0;
                }

                if (this.c_scroll < this.c_h - this.c_imgH) {
                    this.c_scroll = this.c_h - this.c_imgH;
                }

            } else {

                if (this.c_scroll < 0) {
                    this.c_scroll = 0;
                }

                if (this.c_scroll > this.c_h - this.c_imgH) {
                    this.c_scroll = this.c_h - this.c_imgH;
                }
            }

            // In scanlator mode the page may move right by the menu strip width, c_w / 50 + 2,
            // which is 22 pixels for a 1000-pixel canvas.
            int my = 0;

            if (this.scanlatorMode) {
                my = this.c_w / 50 + 2;
            }

            if (this.c_w < this.c_imgW) {

                if (this.r_scroll > my) {
                    this.r_scroll = my;
                }

                if (this.r_scroll < this.c_w - this.c_imgW) {
                    this.r_scroll = this.c_w - this.c_imgW;
                }

            } else {

                if (this.r_scroll < 0) {
                    this.r_scroll = 0;
                }

                if (this.r_scroll > Math.max(this.c_w - this.c_imgW, my)) {
                    this.r_scroll = Math.max(this.c_w - this.c_imgW, my);
                }
            }
        }
    }

    @Override
    public final void keyTyped(final KeyEvent e) {
    }

    @Override
    public final void keyPressed(final KeyEvent e) {
    }

    /**
     * Handles keys on release, then relayouts and repaints once.
     */
    @Override
    public final void keyReleased(final KeyEvent e) {

        int k = e.getKeyCode();

        if (k == KeyEvent.VK_D) {
            ((Mng) this.getParent()).toggleDecoration();
        }

        // F8 toggles scanlator mode once a page has been painted: entering also loads the saved
        // selections, leaving saves them.
        if (k == KeyEvent.VK_F8 && !this.updated) {

            if (!this.scanlatorMode) {
                this.enterScanlatorMode();
                this.loadSource();

            } else {
                this.saveSource();
            }

            this.title = this.texts[0] + this.archiver[0].describe();

            ((Frame) this.getParent()).setTitle(this.title);
        }

        if (k == KeyEvent.VK_F4 && !this.updated && this.image[0] != null) {
            this.compress();
        }

        // In scanlator mode the paging, zoom and layout keys below are ignored.
        if (this.scanlatorMode) {
            k = 0;
        }

        if (k == KeyEvent.VK_NUMPAD0) {
            this.scrollBackward();
        }

        if (k == KeyEvent.VK_DECIMAL) {
            this.scrollForward();
        }

        // Page Down and numpad 3 go to the next page, Page Up and numpad 9 to the previous one
        // through id c_num.
        if (k == KeyEvent.VK_PAGE_DOWN || k == KeyEvent.VK_NUMPAD3) {
            this.showPage(0);
        }

        if (k == KeyEvent.VK_PAGE_UP || k == KeyEvent.VK_NUMPAD9) {
            this.showPage(this.c_num);
        }

        if (k == KeyEvent.VK_ENTER) {
            this.align_dy = this.align_dx;

            ((Mng) this.getParent()).toggleFullScreen();
        }

        if (k == KeyEvent.VK_PLUS || k == KeyEvent.VK_ADD) {
            this.zoomIn();
        }

        if (k == KeyEvent.VK_MINUS || k == KeyEvent.VK_SUBTRACT) {
            this.zoomOut();
        }

        // Arrow keys move by an eighth of the smaller canvas side, 100 pixels for an 800-pixel
        // side, and switch to free scrolling.
        if (k == KeyEvent.VK_DOWN || k == KeyEvent.VK_NUMPAD2) {
            this.align_dy = 0;
            this.c_p -= Math.min(this.c_w, this.c_h) / 8;
        }

        if (k == KeyEvent.VK_UP || k == KeyEvent.VK_NUMPAD8) {
            this.align_dy = 0;
            this.c_p += Math.min(this.c_w, this.c_h) / 8;
        }

        if (k == KeyEvent.VK_RIGHT || k == KeyEvent.VK_NUMPAD6) {
            this.align_dy = 0;
            this.t_scroll -= Math.min(this.c_w, this.c_h) / 8;
        }

        if (k == KeyEvent.VK_LEFT || k == KeyEvent.VK_NUMPAD4) {
            this.align_dy = 0;
            this.t_scroll += Math.min(this.c_w, this.c_h) / 8;
        }

        if (k == KeyEvent.VK_MULTIPLY) {
            this.toggleAlignment();
        }

        // Toggling zoomFix marks a laid-out page as fresh, so updateLayout recomputes its
        // half-page state.
        if (k == KeyEvent.VK_DIVIDE) {
            this.zoomFix = !this.zoomFix;

            if (this.imgStat[0] == 1) {
                this.imgStat[0] = 2;
            }
        }

        if (k == KeyEvent.VK_F) {

            ((Frame) this.getParent()).validate();
            ((Frame) this.getParent()).doLayout();
            this.validate();
            this.doLayout();
        }

        if (k == KeyEvent.VK_G) {

            final Frame f = (Frame) this.getParent();
            f.remove(this);
            f.add(this);
            f.validate();
        }

        if (k == KeyEvent.VK_H) {
            ((Mng) this.getParent()).refresh();
        }

        this.updateLayout();
        this.render();
    }

    /**
     * Opens the other language versions ("name[xx].zip") and diff files of the current archive into the further slots.
     */
    private void loadRelatedArchives() {
        // Works only for a zip; relatedFiles[0] becomes the current archive, and without a bracket
        // in its path no other version can match.
        this.relatedFiles = new File[this.c_num];

        int slot = 1;

        if (this.archiver[0].zipFile != null) {

            final String path = this.archiver[0].currentFile.getAbsolutePath();
            final int bracket = path.lastIndexOf("[");

            this.relatedFiles[0] = this.archiver[0].currentFile;

            if (bracket < 0) {
                return;
            }

            // Versions share the path up to and including the last [: for Vol1[en].zip, both
            // Vol1[fr].zip and Vol1[fr].diff match.
            final String prefix = path.substring(0, bracket + 1);

            // Fills slots from 1 and stops at the last slot, so at most four related files are
            // used.
            for (int i = 0; i < this.archiver[0].siblingFiles.length && slot < this.c_num; i++) {

                final String sibling = this.archiver[0].siblingFiles[i].getAbsolutePath();

                // The length check requires at least two characters between [ and ].zip.
                if (sibling.startsWith(prefix) && sibling.endsWith("].zip") && sibling.length() >= prefix.length() + 7 && !this.archiver[0].siblingFiles[i].equals(this.relatedFiles[0])) {

                    this.relatedFiles[slot] = this.archiver[0].siblingFiles[i];
                    this.archiver[slot].openFile(this.relatedFiles[slot]);

                    if (this.archiver[slot].zipFile != null) {
                        // Each version is opened at the same entry index, so it shows the
                        // corresponding page.
                        this.archiver[slot].entryIndex = this.archiver[0].entryIndex;
                    }

                    logLine("f s " + slot + " " + this.archiver[slot].zipEntries[this.archiver[slot].entryIndex].getName() + " " + this.relatedFiles[slot].getName() + " " + this.archiver[slot].entryIndex);
                    this.entrySizes[slot] = this.archiver[slot].zipEntries[this.archiver[slot].entryIndex].getSize();

                    // Waits for the whole decode before going on, as the selections and compress
                    // read this slot's pixels.
                    this.loadImage(slot);

                    if (this.imageRT[slot] != null) {
                        try {
                            this.imageRT[slot].join();
                        } catch (final InterruptedException e) {
                            /**/
                        }
                    }

                    slot++;
                }

                if (sibling.startsWith(prefix) && sibling.endsWith("].diff") && sibling.length() >= prefix.length() + 8 && !this.archiver[0].siblingFiles[i].equals(this.relatedFiles[0])) {

                    this.relatedFiles[slot] = this.archiver[0].siblingFiles[i];

                    // The slot shows the diff's overlay of this page; a page written without a diff
                    // gets an empty one.
                    try (InputStream in = new FileInputStream(this.relatedFiles[slot])) {
                        final ImageInputStream overlay = diffStream(in, this.archiver[0]);
                        this.image[slot] = overlay != null ? ImageIO.read(overlay) : new BufferedImage(this.image[0].getWidth(), this.image[0].getHeight(), BufferedImage.TYPE_INT_ARGB);
                    } catch (final IOException e) {
                        /**/
                    }

                    slot++;
                }
            }

            // Empties the slot after the last one used, ending the image list that
            // enterScanlatorMode walks.
            if (slot < this.image.length) {
                this.image[slot] = null;
                this.imgStat[slot] = 0;
            }
        }
    }

    /**
     * Switches to scanlator mode; returns false when no other version of the page was found.
     */
    private boolean enterScanlatorMode() {

        // Leaving first resets selections and slots and decodes slot 0 again from its file, so
        // earlier changes to its pixels are dropped.
        this.leaveScanlatorMode();

        this.texts[0] = "SCANLATOR MODE";

        this.scanlatorMode = true;

        boolean found = true;

        this.loadRelatedArchives();

        // editable ARGB copies
        int i = 0;

        // Decoded images can be of any type; the ARGB copies allow the transparent pixels that
        // floodSelection and compress write.
        while (i < this.image.length && this.image[i] != null) {
            final BufferedImage old = this.image[i];
            this.image[i] = new BufferedImage(this.image[i].getWidth(), this.image[i].getHeight(), BufferedImage.TYPE_INT_ARGB);
            this.image[i++].getGraphics().drawImage(old, 0, 0, null);
        }

        int n;

        for (n = 0; n < this.image.length && this.image[n] != null; n++) {
        }

        // Only slot 0 loaded means no other version of the page was found.
        if (n <= 1) {
            found = false;
        }

        return found;
    }

    /**
     * Largest difference of the three color channels.
     */
    private static int colorDistance(final int a, final int b) {

        // Example: colors (10,200,30) and (20,180,30) differ by 10, 20 and 0, so the result is 20.
        int dr = (b >> 16 & 0xff) - (a >> 16 & 0xff);

        if (dr < 0) {
            dr = -dr;
        }

        final int gb = b >> 8 & 0xff;
        final int ga = a >> 8 & 0xff;

        int max;

        if (gb - ga < 0) {
            max = Math.max(-gb + ga, dr);
        } else {
            max = Math.max(gb - ga, dr);
        }

        final int bb = b & 0xff;
        final int ba = a & 0xff;

        int max1;

        if (bb - ba < 0) {
            max1 = Math.max(-bb + ba, max);
        } else {
            max1 = Math.max(bb - ba, max);
        }

        return max1;
    }

    /**
     * Stores the differences of the other versions to the current one as png pages and packs them into ".diff" files.
     */
    private void compress() {

        // Nothing is changed unless the dialog is confirmed.
        final int answer = JOptionPane.showConfirmDialog(this.getParent(), "Confirm images compression process?", "DeManga compressor", JOptionPane.OK_CANCEL_OPTION);

        if (answer != JOptionPane.OK_OPTION) {
            return;
        }

        final File start = this.archiver[0].currentFile;

        // pages[i] counts the pages processed for related file i, one per page of the pass; it
        // also numbers that file's png parts.
        final int[] pages = new int[this.c_num];

        // Diff pages are numbered from the archive's first image, so the pass starts there.
        if (this.archiver[0].zipFile != null) {
            this.archiver[0].entryIndex = -1;
            this.archiver[0].nextPage();
        }

        this.c_ahead = false;

        // The versions are compared with the page itself, so its language overlays stay off
        // during the pass.
        final int language = this.languageIndex;
        final int retouch = this.retouchIndex;
        this.languageIndex = 0;
        this.retouchIndex = 28;

        // One round per image page of the archive: the pass ends when the browser leaves the
        // starting file or a page has no other version.
        while (start.equals(this.archiver[0].currentFile) && this.enterScanlatorMode()) {

            for (int i = 1; this.relatedFiles[i] != null; i++) {

                // A diff beside the zips is a version already compressed.
                if (this.relatedFiles[i].getName().endsWith(".diff")) {
                    continue;
                }

                // Each page's difference goes to a numbered png beside the version, for example
                // Vol1[fr].zip.0.diff.png for the first page.
                final File file = new File(this.relatedFiles[i].getAbsolutePath() + "." + pages[i] + ".diff.png");

                logLine(file.toString() + " " + i);

                final int width = this.image[i].getWidth();
                final int height = this.image[i].getHeight();

                final BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                boolean empty = true;

                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {

                        // Pixels within the zoomed page size are compared; the rest of the version
                        // is copied unchanged.
                        if (x < this.c_imgW && y < this.c_imgH) {

                            // Where the page is smaller than the version, it counts as white.
                            int base = 0xffffff;

                            if (x < this.image[0].getWidth() && y < this.image[0].getHeight()) {
                                base = this.image[0].getRGB(x, y);
                            }

                            final int rgb = this.image[i].getRGB(x, y);

                            int dist = colorDistance(rgb, base);

                            // For a retouch version, a pixel that matches any other version counts
                            // as unchanged, so only the retouch's own changes remain.
                            if (this.relatedFiles[i].getName().endsWith("[re].zip")) {

                                for (int j = 1; this.relatedFiles[j] != null; j++) {
                                    if (j != i && x < this.image[j].getWidth() && y < this.image[j].getHeight()) {
                                        dist = Math.min(dist, colorDistance(this.image[j].getRGB(x, y), rgb));
                                    }
                                }
                            }

                            int px;

                            // A channel difference above 16 keeps the pixel, with the two low bits
                            // of each color replaced by its two high bits, for example blue 0xC0
                            // becomes 0xC3; smaller differences become transparent.
                            if (dist > 16) {
                                px = rgb & ~0x30303 | rgb >> 6 & 0x30303;
                                empty = false;

                            } else {
                                px = 0;
                            }

                            out.setRGB(x, y, px);

                        } else {
                            out.setRGB(x, y, this.image[i].getRGB(x, y));
                        }
                    }
                }

                try {
                    // A page without a changed pixel writes no png; its length is then recorded as
                    // 0 when packing.
                    if (!empty) {
                        ImageIO.write(out, "png", file);
                    }
                } catch (final IOException e) {
                    /**/
                }

                // keep the original page when the diff is larger
                if (this.entrySizes[i] < file.length()) {
                    // The original entry bytes replace the png, so diffStream later overlays the
                    // full page.
                    try {
                        ArchiveBrowser.copyStream(this.archiver[i].openStream(), new FileOutputStream(file));
                    } catch (final Exception e) {
                        /**/
                    }
                }

                pages[i]++;

                // Repaints after each version, so the pass shows its progress.
                this.updateLayout();
                this.render();
            }

            if (this.archiver[0].entryIndex < this.archiver[0].entryCount) {
                this.archiver[0].nextPage();
            }
        }

        // Restores the overlay choice, reopens the starting archive and shows its page again.
        this.languageIndex = language;
        this.retouchIndex = retouch;

        this.archiver[0].openFile(start);

        this.leaveScanlatorMode();

        this.showPage(0);

        JOptionPane.showMessageDialog(this.getParent(), "Images processed are going to be packed.(you should check the images now)");

        // Each version's parts are joined into one file, its path with .zip replaced by .diff: a
        // title line and an empty line, then a >>>>>j and an l size line per page, then IMAGES and
        // the pngs in page order, the layout diffStream reads.
        for (int i = 1; this.relatedFiles[i] != null; i++) {

            if (this.relatedFiles[i].getName().endsWith(".diff")) {
                continue;
            }

            try {

                final String path = this.relatedFiles[i].getAbsolutePath();

                final File file = new File(path.substring(0, path.length() - 4) + ".diff");

                final DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));

                stream.writeUTF("viewer.example 0.1");
                stream.writeUTF("");

                for (int j = 0; j < pages[i]; j++) {

                    stream.writeUTF(">>>>>" + j);

                    final File part = new File(path + "." + j + ".diff.png");

                    long size = 0L;

                    // A part that does not exist records length 0, which diffStream reads as no
                    // overlay.
                    if (part.exists()) {
                        size = part.length();
                    }

                    stream.writeUTF("l " + size);
                }

                stream.writeUTF("IMAGES");

                for (int j = 0; j < pages[i]; j++) {

                    final File part = new File(path + "." + j + ".diff.png");

                    if (part.exists()) {
                        ArchiveBrowser.copyAndCloseInput(new FileInputStream(part), stream);
                    }
                }

                stream.close();

                // Parts that cannot be deleted now are deleted when the program exits.
                for (int j = 0; j < pages[i]; j++) {

                    final File part = new File(path + "." + j + ".diff.png");

                    if (part.exists() && !part.delete()) {
                        part.deleteOnExit();
                    }
                }

            } catch (final Exception e) {
                /**/
            }
        }

        this.archiver[0].rescan();
    }

    /**
     * Reads the selections of the current page from "archive.source.txt".
     */
    private void loadSource() {

        // Without a source file the selections stay empty apart from the area rebuilding below.
        final File file = new File(this.archiver[0].currentFile.getAbsolutePath() + ".source.txt");

        if (file.exists()) {

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"))) {

                // Skips the byte order mark written by saveSource.
                reader.read();

                String line;

                // Skips up to the header line, then past the lines up to the first empty one.
                while ((line = reader.readLine()) != null && line.indexOf("viewer.example ") < 0) {
                    logLine(line);
                }

                while ((line = reader.readLine()) != null && !line.equals("")) {
                    logLine(line);
                }

                while ((line = reader.readLine()) != null) {

                    int page;

                    if (line.startsWith(">>>>>")) {
                        final int eq = line.indexOf("=");
                        final int lt = line.indexOf("<");
                        // The page number runs up to the first = or <: >>>>>12<= gives 12 and
                        // >>>>>3=> gives 3.
                        page = Integer.parseInt(line.substring(5, eq < 0 ? lt : lt < 0 ? eq : Math.min(eq, lt)));

                    } else {
                        page = -1;
                    }

                    if (page == this.archiver[0].entryIndex) {

                        // <= restores reading from the right, => reading from the left.
                        if (line.endsWith("<=")) {
                            this.align_dx = 1;

                        } else if (line.endsWith("=>")) {
                            this.align_dx = -1;
                        }

                        String entry;

                        // Lines up to the next header are this page's selections; the header that
                        // ends them is consumed here, and the outer loop goes on after it.
                        while ((entry = reader.readLine()) != null && !entry.startsWith(">>>>>")) {
                            this.selections[++this.lastSelection] = entry;
                        }
                    }
                }

            } catch (final Exception e) {
                /**/
            }
        }

        // Area entries store only seed and box, so their transparent pixels are rebuilt by filling
        // again from the seed; floodSelection appends a new entry, which the decrement drops,
        // keeping the loaded one.
        for (int i = 0; i <= this.lastSelection; i++) {

            if (this.selections[i].startsWith("A ")) {
                final int[] rp = parseRect(this.selections[i]);
                this.floodSelection(rp[0], rp[1]);
                this.lastSelection--;
            }
        }
    }

    /**
     * Writes the selections of the current page into "archive.source.txt" and leaves scanlator mode.
     */
    private void saveSource() {

        logLine("source txt: " + this.archiver[0].currentFile.getName() + ".source.txt");

        try {

            final File file = new File(this.archiver[0].currentFile.getAbsolutePath() + ".source.txt");

            // Other pages' selections are merged through a temporary .source.new.txt that replaces
            // the file at the end; without an existing file the new one is written directly.
            File file1 = new File(this.archiver[0].currentFile.getAbsolutePath() + ".source.new.txt");

            final boolean exists = file.exists();

            BufferedReader reader = null;

            if (!exists) {
                file1 = file;
            }

            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file1), "UTF8"));

            if (exists) {

                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
                reader.read();

                String line;

                while ((line = reader.readLine()) != null && line.indexOf("viewer.example ") < 0) {
                }

                while ((line = reader.readLine()) != null && !line.equals("")) {
                    logLine(line);
                }
            }

            // Starts with a byte order mark, the header line and an empty line, which loadSource
            // skips.
            writer.write(65279);
            writer.write("viewer.example 0.1\r\n");
            writer.write("\r\n");

            boolean written = false;
            boolean skipping = false;

            if (exists) {

                String line;

                while ((line = reader.readLine()) != null) {

                    int page;

                    if (line.startsWith(">>>>>")) {
                        final int eq = line.indexOf("=");
                        final int lt = line.indexOf("<");
                        page = Integer.parseInt(line.substring(5, eq < 0 ? lt : lt < 0 ? eq : Math.min(eq, lt)));
                        skipping = false;

                    } else {
                        page = -1;
                    }

                    // The current page's block goes before the first block of an equal or later
                    // page, so blocks stay sorted by page.
                    if (page >= this.archiver[0].entryIndex && !written) {

                        written = true;

                        writer.write(">>>>>" + this.archiver[0].entryIndex);

                        if (this.align_dx > 0) {
                            writer.write("<=\r\n");

                        } else if (this.align_dx < 0) {
                            writer.write("=>\r\n");
                        }

                        for (int i = 0; i <= this.lastSelection; i++) {
                            writer.write(this.selections[i] + "\r\n");
                        }

                        // A later page's header is kept after the new block; an old block of the
                        // same page is dropped up to the next header.
                        if (page > this.archiver[0].entryIndex) {
                            writer.write(line + "\r\n");
                        }

                        if (page == this.archiver[0].entryIndex) {
                            skipping = true;
                        }

                        continue;
                    }

                    if (!skipping) {
                        writer.write(line + "\r\n");
                    }
                }
            }

            // When the file had no block of an equal or later page, the block is appended at the
            // end.
            if (!exists || !written) {

                writer.write(">>>>>" + this.archiver[0].entryIndex);

                if (this.align_dx > 0) {
                    writer.write("<=\r\n");

                } else if (this.align_dx < 0) {
                    writer.write("=>\r\n");
                }

                for (int i = 0; i <= this.lastSelection; i++) {
                    writer.write(this.selections[i] + "\r\n");
                }
            }

            writer.close();

            // The old file is replaced only after the new one is complete.
            if (exists) {
                reader.close();
                file.delete();
                file1.renameTo(file);
            }

        } catch (final Exception e) {
            /**/
        }

        // Leaving scanlator mode clears the selections, which is why callers save before moving to
        // another page.
        this.leaveScanlatorMode();
    }

    /**
     * Clears the selections and the edit log, empties slots 1 onward and decodes slot 0 again from
     * its file, waiting for it to end, then restores the normal title.
     */
    private void leaveScanlatorMode() {

        this.editPos = 0;
        this.lastSelection = -1;

        for (int i = 1; i < this.c_num; i++) {
            this.imgStat[i] = 0;
            this.image[i] = null;
        }

        this.loadImage(0);

        if (this.imageRT[0] != null) {
            try {
                this.imageRT[0].join();
            } catch (final InterruptedException e) {
                /**/
            }
        }

        this.texts[0] = "DeManga";

        this.scanlatorMode = false;

        this.title = this.texts[0] + this.archiver[0].describe();

        ((Frame) this.getParent()).setTitle(this.title);
    }

    /**
     * Parses "P x1,y1,x2,y2" and "A x,y,left,top,right,bottom".
     */
    private static int[] parseRect(final String s) {

        if (s == null) {
            return null;
        }

        if (s.startsWith("P ")) {

            final int[] rp = new int[4];

            // A comma is appended so every number, the last included, ends at a comma; a line with
            // too few numbers throws.
            String rest = s.substring(2) + ",";

            int i = 0;

            while (i < 4) {
                rp[i++] = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
                rest = rest.substring(rest.indexOf(",") + 1);
            }

            return rp;
        }

        if (s.startsWith("A ")) {

            final int[] rp = new int[6];

            String rest = s.substring(2) + ",";

            int i = 0;

            while (i < 6) {
                rp[i++] = Integer.parseInt(rest.substring(0, rest.indexOf(",")));
                rest = rest.substring(rest.indexOf(",") + 1);
            }

            return rp;
        }

        return null;
    }

    /**
     * Flips the reading direction and places the page anew for it.
     */
    private void toggleAlignment() {

        this.align_dx = -this.align_dx;

        if (this.align_dx == 10) {
            this.align_dx = 1;
        }

        if (this.align_dx == -10) {
            this.align_dx = -1;
        }

        this.align_dy = this.align_dx;
    }

    /**
     * Zooms in by 0.5 up to 2.0, for example from 1.0 to 1.5 with the label zoom is 150%, and
     * marks a laid-out page fresh so updateLayout rescales its size and margins.
     */
    private void zoomIn() {

        if (this.zoom < 2.0f) {

            this.align_dy = this.align_dx;

            this.zoom = (float) (this.zoom + 0.5);

            logLine("lc " + this.zoom);

            this.texts[22] = this.texts[21] + " " + (int) (this.zoom * 100.0f) + "%";
            // Remeasures the label so its menu highlight fits.
            this.textWidths[22] = this.graphics.getFontMetrics().stringWidth(this.texts[22]);

            if (this.imgStat[0] == 1) {
                this.imgStat[0] = 2;
            }
        }
    }

    /**
     * Zooms out by 0.5 down to 0.5, updating the label and layout as zoomIn does.
     */
    private void zoomOut() {

        if (this.zoom > 0.5) {

            this.align_dy = this.align_dx;

            this.zoom = (float) (this.zoom - 0.5);

            logLine("lc " + this.zoom);

            this.texts[22] = this.texts[21] + " " + (int) (this.zoom * 100.0f) + "%";
            this.textWidths[22] = this.graphics.getFontMetrics().stringWidth(this.texts[22]);

            if (this.imgStat[0] == 1) {
                this.imgStat[0] = 2;
            }
        }
    }

    /**
     * Moves the view down: changes page when everything is in view, switches a wide page to its
     * other half at the bottom, and otherwise scrolls by scrollStep.
     */
    private void pageDown() {

        if (this.c_h > this.c_imgH && this.c_imgW <= this.c_w) {
            this.showPage(0);
            return;
        }

        // The bottom counts as reached when the visible part plus the blank bottom rows covers the
        // page.
        if (this.c_h + this.c_bottR - this.c_scroll >= this.c_imgH) {

            if (this.zoomFit != 1 || this.c_w > this.c_imgW) {
                this.showPage(0);
                return;
            }

            if (this.zoomFit == 1) {
                this.zoomFit = 2;
                this.align_dy = this.align_dx;
                return;
            }

        } else {
            this.align_dy = 0;
            // Example: page 3000, canvas 800, c_bottR 40 and c_scroll -500 leave 1660 pixels; with
            // half 400, scrollStep returns 416.
            this.c_p = -scrollStep(this.c_imgH - this.c_h - this.c_bottR + this.c_scroll, Math.min(this.c_w, this.c_h) / 2);
        }
    }

    /**
     * Moves the view up: at the page's top it goes to the previous page, placed at its bottom by
     * align_dy = 10 * align_dx, or switches between the halves of a wide page; otherwise it
     * scrolls up by scrollStep.
     */
    private void pageUp() {

        if (this.c_h > this.c_imgH && this.c_imgW <= this.c_w) {
            this.showPage(this.c_num);
            this.align_dy = 10 * this.align_dx;
            return;
        }

        if (this.topHole + this.c_scroll >= 0) {

            // In zoomFit 2 only the half changes; otherwise the previous page is opened first.
            if (this.zoomFit != 2) {
                this.showPage(this.c_num);
            }

            if (this.zoomFit == 1) {
                this.zoomFit = 2;

            } else if (this.zoomFit == 2) {
                this.zoomFit = 1;
            }

            this.align_dy = 10 * this.align_dx;
            return;
        }

        this.align_dy = 0;
        // Scrolls toward the top blank rows by a step of the remaining distance.
        this.c_p = scrollStep(-this.topHole - this.c_scroll, Math.min(this.c_w, this.c_h) / 2);
    }

    /**
     * Left click and numpad 0 action: a click on the open menu is handled there; otherwise the
     * view moves across a wide page in reading direction and, at its far side, jumps back to the
     * start side and calls pageDown.
     */
    private void scrollBackward() {

        if (this.drawToolbar(1) > 0) {
            return;
        }

        if (this.c_w >= this.c_imgW) {
            this.pageDown();
            return;
        }

        if (this.align_dx == 1) {

            // Reading from the right, the far side is reached when the page's left side is in
            // view, or its middle in zoomFit 1.
            if (this.zoomFit != 1 && this.r_scroll >= 0 || this.zoomFit == 1 && this.r_scroll >= -this.c_imgW / 2) {

                if (this.zoomFit == 2) {
                    this.r_scroll = this.c_w - this.c_imgW / 2;
                } else {
                    this.r_scroll = this.c_w - this.c_imgW;
                }

                this.pageDown();
                return;
            }

            this.align_dy = 0;

            if (this.zoomFit != 1) {
                // Moves right by a step of the distance left to that side; 300 pixels left with
                // half 400 are covered in one step.
                this.t_scroll = scrollStep(-this.r_scroll, Math.min(this.c_w, this.c_h) / 2);
                return;
            }

            this.t_scroll = scrollStep(-this.c_imgW / 2 - this.r_scroll, Math.min(this.c_w, this.c_h) / 2);
            return;
        }

        if (this.align_dx == -1) {

            if (this.zoomFit != 1 && this.r_scroll <= this.c_w - this.c_imgW || this.zoomFit == 1 && this.r_scroll <= this.c_w - this.c_imgW / 2) {

                if (this.zoomFit == 2) {
                    this.r_scroll = -this.c_imgW / 2;
                } else {
                    this.r_scroll = 0;
                }

                this.pageDown();
                return;
            }

            this.align_dy = 0;

            if (this.zoomFit != 1) {
                this.t_scroll = -scrollStep(-(this.c_w - this.c_imgW - this.r_scroll), Math.min(this.c_w, this.c_h) / 2);
                return;
            }

            this.t_scroll = -scrollStep(-(this.c_w - this.c_imgW / 2 - this.r_scroll), Math.min(this.c_w, this.c_h) / 2);
        }
    }

    /**
     * Right click and numpad decimal action, the reverse of scrollBackward: the view moves against
     * the reading direction and, at the start side, calls pageUp.
     */
    private void scrollForward() {

        if (this.drawToolbar(3) > 0) {
            return;
        }

        if (this.c_w >= this.c_imgW) {
            this.pageUp();
            return;
        }

        if (this.align_dx == 1) {

            if (this.zoomFit != 2 && this.r_scroll <= this.c_w - this.c_imgW || this.zoomFit == 2 && this.r_scroll <= this.c_w - this.c_imgW / 2) {

                if (this.zoomFit != 1) {
                    this.r_scroll = 0;
                } else {
                    this.r_scroll = -this.c_imgW / 2;
                }

                this.pageUp();
                return;
            }

            this.align_dy = 0;

            if (this.zoomFit != 2) {
                this.t_scroll = -scrollStep(-(this.c_w - this.c_imgW - this.r_scroll), Math.min(this.c_w, this.c_h) / 2);
                return;
            }

            this.t_scroll = -scrollStep(-(this.c_w - this.c_imgW / 2 - this.r_scroll), Math.min(this.c_w, this.c_h) / 2);
            return;
        }

        if (this.align_dx == -1) {

            if (this.zoomFit != 2 && this.r_scroll >= 0 || this.zoomFit == 2 && this.r_scroll >= -this.c_imgW / 2) {

                if (this.zoomFit == 2) {
                    this.r_scroll = this.c_w - this.c_imgW;
                } else {
                    this.r_scroll = this.c_w - this.c_imgW / 2;
                }

                this.pageUp();
                return;
            }

            this.align_dy = 0;

            if (this.zoomFit != 2) {
                this.t_scroll = scrollStep(-this.r_scroll, Math.min(this.c_w, this.c_h) / 2);
                return;
            }

            this.t_scroll = scrollStep(-this.c_imgW / 2 - this.r_scroll, Math.min(this.c_w, this.c_h) / 2);
        }
    }

    /**
     * Splits the remaining distance into roughly equal steps of about half a screen.
     */
    private static int scrollStep(final int distance, final int half) {

        int r;

        // With half 300 the cut points are 360, 720, 1020 and 1260: 1000 pixels go in steps of
        // 334, and 2000 pixels, six halves, also in steps of 334.
        if (half * 6 / 5 >= distance) {
            r = distance;
        } else if (half * 12 / 5 > distance) {
            r = distance / 2 + 1;
        } else if (half * 17 / 5 > distance) {
            r = distance / 3 + 1;
        } else if (half * 21 / 5 > distance) {
            r = distance / 4 + 1;
        } else {
            r = distance / (distance / half) + 1;
        }

        return r;
    }

    @Override
    public final void mousePressed(final MouseEvent e) {
        final int b = e.getButton();

        if (b <= 0) {
            return;
        }

        // Shifts the history by one place, keeping 90 entries, so button[0] takes the new press.
        for (int i = 90; --i > 0;) {
            this.button[i] = this.button[i - 1];
        }

        this.button[0] = b;

        this.c_x = e.getX();
        this.c_y = e.getY();

        // With half click on, a plain left press scrolls at once.
        if (!this.scanlatorMode && b == 1 && this.halfClick && !this.showMenu) {

            this.scrollBackward();

            this.updateLayout();
            this.render();
        }
    }

    @Override
    public final void mouseDragged(final MouseEvent e) {

        // Half click already acted on the press, so the first drag event clears it from the
        // history and the release then matches no click.
        if (this.button[0] == 1 && this.halfClick) {
            this.button[0] = 0;
            return;
        }

        // Drag scrolling with the left button unless half click is on, or with the right one
        // outside scanlator mode; skipped while the previous step is not painted yet or the menu
        // is open.
        if ((this.button[0] == 1 && !this.halfClick || this.button[0] == 3 && !this.scanlatorMode) && !this.repaint && !this.showMenu) {

            this.dragged = true;

            // Deltas since the last drag event: moving the pointer right or down moves the page
            // the same way.
            final int x = e.getX();
            this.t_scroll = x - this.c_x;
            this.c_x = x;

            final int y = e.getY();
            this.c_p = y - this.c_y;
            this.c_y = y;

            // Speed factor 3 + smaller page side * canvas height / 1000000, at most 16: a 1200 by
            // 1800 page on a 1000-high canvas gives 4.
            int eo = 3 + Math.min(this.c_imgHC, this.c_imgWC) * this.c_h / 1000000;

            if (eo > 16) {
                eo = 16;
            }

            // button[0] is 1 or 3 here, so a right drag moves three times as far as a left one.
            this.c_p *= this.button[0] * eo;
            this.t_scroll *= this.button[0] * eo;

            this.align_dy = 0;

            this.repaint = true;

            ((Frame) this.getParent()).setCursor(new Cursor(Cursor.HAND_CURSOR));

            this.updateLayout();
            this.render();

            return;
        }

        // Rectangle mode (balloonShape 0): a right drag creates a "P " entry on its first event and updates
        // its second corner in image coordinates afterwards.
        if (this.scanlatorMode && !this.showMenu && this.button[0] == 3 && this.balloonShape == 0) {

            // Pointer position in image coordinates, kept within the page.
            int ki = Math.max(0, (int) ((e.getX() - this.r_scroll) / this.zoom));

            if (ki > this.c_imgWC) {
                ki = this.c_imgWC;
            }

            int kk = Math.max(0, (int) ((e.getY() - this.c_scroll) / this.zoom));

            if (kk > this.c_imgHC) {
                kk = this.c_imgHC;
            }

            // The first drag event opens a new rectangle at the press point and makes it the pick
            // point.
            if (!this.dragged) {
                this.dragged = true;

                this.selections[++this.lastSelection] = "P " + (int) ((this.c_x - this.r_scroll) / this.zoom) + "," + (int) ((this.c_y - this.c_scroll) / this.zoom) + ",";

                this.pickX = (int) ((this.c_x - this.r_scroll) / this.zoom);
                this.pickY = (int) ((this.c_y - this.c_scroll) / this.zoom);
            }

            final int lb = this.selections[this.lastSelection].indexOf(",") + 1;

            // Keeps P x1,y1, and writes the current corner after it: P 10,20,5,9 becomes P
            // 10,20,ki,kk.
            this.selections[this.lastSelection] = this.selections[this.lastSelection].substring(0, 1 + this.selections[this.lastSelection].indexOf(",", lb)) + ki + "," + kk;

            this.updateLayout();
            this.render();
        }
    }

    /**
     * Records the release as a negative button and acts on it: in scanlator mode as a pick, fill
     * or menu click, otherwise as a gesture, a menu click or a scroll.
     */
    @Override
    public final void mouseReleased(final MouseEvent e) {

        // Restores the normal cursor after a drag showed the hand.
        if (this.dragged) {
            ((Frame) this.getParent()).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        this.c_x = e.getX();
        this.c_y = e.getY();

        if (e.getButton() > 0) {

            for (int i = 90; --i > 0;) {
                this.button[i] = this.button[i - 1];
            }

            this.button[0] = -e.getButton();
        }

        if (this.scanlatorMode) {

            // Pointer position in image coordinates, undoing scroll and zoom: at zoom 2 with
            // r_scroll 100, canvas x 300 is image column 100.
            final int ki = (int) ((this.c_x - this.r_scroll) / this.zoom);
            final int kk = (int) ((this.c_y - this.c_scroll) / this.zoom);

            // A click in the margin beside the page reads and fills no pixel.
            final boolean inside = ki >= 0 && ki < this.c_imgWC && kk >= 0 && kk < this.c_imgHC;

            if (this.dragged && this.button[0] == -3 && this.edits[this.editPos] != 0) {
                this.updateLayout();
                this.render();
            }

            if (this.matchButton(1) && !this.dragged) {

                // A left click outside the menu picks an image point; a pick on a transparent
                // pixel, one cleared by a fill, sets the first point of the connecting line while
                // no area is selected, and the second point otherwise.
                if (this.drawToolbar(1) < 0 && inside) {

                    this.pickX = ki;
                    this.pickY = kk;

                    logLine("P " + ki + " " + kk + " " + this.image[0].getRGB(ki, kk));

                    if (this.image[0].getRGB(ki, kk) == 0) {

                        if (this.areaLine[0] < 0) {
                            this.areaLine[1] = ki;
                            this.areaLine[2] = kk;

                        } else {
                            this.areaLine[3] = ki;
                            this.areaLine[4] = kk;
                        }

                    } else {
                        logLine("RGB" + (this.image[0].getRGB(this.pickX, this.pickY) >> 24));
                    }

                } else {
                    // A click while the menu is open, or beside the page, drops the pick.
                    this.pickX = -1;
                    this.pickY = -1;
                }

                // The next drawSelections chooses the selection under the new pick.
                this.selected = -1;

                this.updateLayout();
                this.render();
            }

            if (this.matchButton(3) && !this.dragged) {

                // A right click in auto mode fills the balloon at the point.
                if (this.drawToolbar(3) < 0 && this.balloonShape == 1 && inside) {
                    this.floodSelection((int) ((this.c_x - this.r_scroll) / this.zoom), (int) ((this.c_y - this.c_scroll) / this.zoom));
                }

                this.updateLayout();
                this.render();
            }

            this.dragged = false;

            return;
        }

        // Two left clicks while the right button stays held zoom out: the history reads release,
        // press, release, press of button 1 after a press of 3.
        if (this.button[0] == -1 && this.button[1] == 1 && this.button[2] == -1 && this.button[3] == 1 && this.button[4] == 3) {

            this.zoomOut();

            // Clearing the newest entry keeps the gesture from matching again.
            this.button[0] = 0;

            this.updateLayout();
            this.render();

        } else if (this.button[0] == -3 && this.button[1] == 3 && this.button[2] == -3 && this.button[3] == 3 && this.button[4] == 1) {

            // The mirrored gesture, two right clicks while the left button is held, zooms in.
            this.zoomIn();

            this.button[0] = 0;

            this.updateLayout();
            this.render();

        } else if (this.matchButton(2) || this.button[1] == -1 && this.button[0] == -3 || this.button[1] == -3 && this.button[0] == -1) {

            // A middle click, or releasing the left and right buttons one right after the other,
            // toggles full screen.
            this.dragged = false;

            this.align_dy = this.align_dx;

            ((Mng) this.getParent()).toggleFullScreen();

        } else if (this.matchButton(3)) {

            // A click that ended a drag does not scroll.
            if (!this.dragged) {
                this.scrollForward();
            }

            this.updateLayout();
            this.render();

        } else if (this.matchButton(1)) {

            if (!this.dragged) {
                this.scrollBackward();
            }

            this.updateLayout();
            this.render();
        }

        this.dragged = false;
    }

    /**
     * Flood-fills the light area around (x, y) with transparency, keeps the enclosed dark pixels and records the area as "A ".
     */
    private void floodSelection(final int x, final int y) {

        // Logs the fill as 21 followed by seed and box, so edits accumulates the page's fills.
        this.edits[this.editPos++] = 21;

        int left = x;
        int top = y;
        int right = x;
        int bottom = y;

        this.edits[this.editPos++] = x;
        this.edits[this.editPos++] = y;

        this.selections[++this.lastSelection] = "A " + x + "," + y + ",";

        // The seed is cleared whatever its color, so the spreading starts there.
        this.image[0].setRGB(x, y, 0);

        boolean changed;

        // Grows the cleared region: each cleared pixel in the box clears its four neighbours that
        // are paper, and the box widens to include them, until a full pass changes nothing.
        do {
            changed = false;

            for (int px = left; px <= right; px++) {
                for (int py = top; py <= bottom; py++) {

                    if (this.image[0].getRGB(px, py) == 0) {

                        if (this.isPaperPixel(px - 1, py)) {
                            this.image[0].setRGB(px - 1, py, 0);
                            left = Math.min(px - 1, left);
                            changed = true;
                        }

                        if (this.isPaperPixel(px, py - 1)) {
                            this.image[0].setRGB(px, py - 1, 0);
                            top = Math.min(py - 1, top);
                            changed = true;
                        }

                        if (this.isPaperPixel(px + 1, py)) {
                            this.image[0].setRGB(px + 1, py, 0);
                            right = Math.max(px + 1, right);
                            changed = true;
                        }

                        if (this.isPaperPixel(px, py + 1)) {
                            this.image[0].setRGB(px, py + 1, 0);
                            bottom = Math.max(py + 1, bottom);
                            changed = true;
                        }
                    }
                }
            }

        } while (changed);

        this.edits[this.editPos++] = left;
        this.edits[this.editPos++] = top;
        this.edits[this.editPos++] = right;
        this.edits[this.editPos++] = bottom;

        this.selections[this.lastSelection] = this.selections[this.lastSelection] + left + "," + top + "," + right + "," + bottom;

        // mark the border pixels with alpha 0x0f
        for (int px = left; px <= right; px++) {
            // Masking the alpha to 0x0f marks an opaque border pixel and keeps its color; cleared
            // pixels stay 0.
            this.image[0].setRGB(px, top, 0x0fffffff & this.image[0].getRGB(px, top));
        }

        for (int px = left; px <= right; px++) {
            this.image[0].setRGB(px, bottom, 0x0fffffff & this.image[0].getRGB(px, bottom));
        }

        for (int py = top; py <= bottom; py++) {
            this.image[0].setRGB(left, py, 0x0fffffff & this.image[0].getRGB(left, py));
        }

        for (int py = top; py <= bottom; py++) {
            this.image[0].setRGB(right, py, 0x0fffffff & this.image[0].getRGB(right, py));
        }

        // spread the mark from the border over the connected pen pixels
        do {
            // Marks every uncleared pixel connected to the box border; isPen rejects cleared and
            // already marked pixels, so the spreading ends.
            changed = false;

            for (int px = left; px <= right; px++) {
                for (int py = top; py <= bottom; py++) {

                    if ((this.image[0].getRGB(px, py) & 0xff000000) == 0x0f000000) {

                        if (this.isPen(px - 1, py)) {
                            this.image[0].setRGB(px - 1, py, 0x0fffffff & this.image[0].getRGB(px - 1, py));
                            changed = true;
                        }

                        if (this.isPen(px, py - 1)) {
                            this.image[0].setRGB(px, py - 1, 0x0fffffff & this.image[0].getRGB(px, py - 1));
                            changed = true;
                        }

                        if (this.isPen(px + 1, py)) {
                            this.image[0].setRGB(px + 1, py, 0x0fffffff & this.image[0].getRGB(px + 1, py));
                            changed = true;
                        }

                        if (this.isPen(px, py + 1)) {
                            this.image[0].setRGB(px, py + 1, 0x0fffffff & this.image[0].getRGB(px, py + 1));
                            changed = true;
                        }
                    }
                }
            }

        } while (changed);

        // Marked pixels become opaque again and are cleared in slot 1's version; every other
        // uncleared pixel in the box, surrounded by the cleared region, is set to 0, transparent.
        for (int px = left; px <= right; px++) {
            for (int py = top; py <= bottom; py++) {

                final int pl = this.image[0].getRGB(px, py);

                if (pl != 0) {

                    if ((pl & 0xff000000) == 0x0f000000) {
                        this.image[0].setRGB(px, py, 0xff000000 | pl);

                        if (this.image[1] != null) {
                            this.image[1].setRGB(px, py, 0);
                        }

                    } else {
                        this.image[0].setRGB(px, py, 0);
                    }
                }
            }
        }

        // too small areas are dropped
        if (right - left < 3 && right - left > -3 || bottom - top < 3 && bottom - top > -3) {
            // A box less than three pixels wide or high takes the entry off the list; the pixel
            // changes and the edit log entry stay.
            this.selections[this.lastSelection--] = "";
        }
    }

    /**
     * Paper means inside the decoded page and near white, with red, green and blue all above 220;
     * anything outside the page is not paper, which bounds the fill.
     */
    private boolean isPaperPixel(final int x, final int y) {

        if (x >= 0 && x <= this.c_imgWC - 1 && y >= 0 && y <= this.c_imgHC - 1) {

            final int pl = this.image[0].getRGB(x, y);

            final int b = pl & 0xff;

            if ((pl >> 16 & 0xff) > 220 && (pl >> 8 & 0xff) > 220 && b > 220) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Inside the page, not cleared and not marked with alpha 0x0f; for an opaque pixel the shift
     * gives -1, so only marked pixels give 15.
     */
    private boolean isPen(final int x, final int y) {

        if (x >= 0 && x <= this.c_imgWC - 1 && y >= 0 && y <= this.c_imgHC - 1) {

            final int pl = this.image[0].getRGB(x, y);

            if (pl == 0) {
                return false;
            }

            if (pl >> 24 == 15) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Wheel down shows the next page and up the previous one; with a button held it skips pages
     * and adds 10 to the newest history entry, so releasing that button is not taken as a click.
     */
    @Override
    public final void mouseWheelMoved(final MouseWheelEvent e) {

        if (this.scanlatorMode) {
            return;
        }

        // Removes the marker of an earlier wheel step while the same button is still held.
        if (this.button[0] > 10) {
            this.button[0] -= 10;
        }

        // a held button makes the wheel skip pages
        int skip = 0;

        // A held right button skips four extra pages, so each step moves five; a held middle
        // button moves ten.
        if (this.button[0] == 3) {
            skip = 4;
        }

        if (this.button[0] == 2) {
            skip = 9;
        }

        if (e.getWheelRotation() > 0) {

            if (this.button[0] > 0) {
                this.button[0] += 10;

                for (int i = 0; i < skip; i++) {
                    this.archiver[0].nextPage();
                }

                this.showPage(0);
                this.align_dy = this.align_dx;

            } else {
                this.showPage(0);
            }

        } else if (this.button[0] > 0) {
            this.button[0] += 10;

            for (int i = 0; i < skip; i++) {
                this.archiver[0].previousPage();
            }

            this.showPage(this.c_num);
            this.align_dy = this.align_dx;

        } else {
            this.showPage(this.c_num);
        }

        this.updateLayout();
        this.render();
    }

    /**
     * True when the newest two entries are a release and press of button b with no press before
     * them: [-1, 1, -3] is a left click after a right release. A match clears those entries so it
     * is used once.
     */
    private boolean matchButton(final int b) {

        return this.matchMouseButton(new int[] { -b, b });
    }

    /**
     * Checks inside a do-while(false) block, where each continue skips to the end; patterns of
     * four or more entries or of two releases are rejected.
     */
    private boolean matchMouseButton(final int[] a) {

        boolean rd = false;

        do {

            if (a.length >= 4) {
                continue;
            }
            if (a.length == 2 && a[0] < 0 && a[1] < 0) {
                continue;
            }
            if (this.button[0] != a[0]) {
                continue;
            }
            if (this.button[1] != a[1]) {
                continue;
            }
            if (this.button[2] > 0) {
                continue;
            }

            rd = true;

            break;

        } while (false);

        if (rd) {

            for (int i = 2; --i >= 0;) {
                this.button[i] = 0;
            }
        }

        return rd;
    }

    /**
     * Shows the cursor again for three seconds and opens or closes the menu as the pointer enters
     * or leaves its area, repainting while the pointer is inside it.
     */
    @Override
    public final void mouseMoved(final MouseEvent e) {

        this.resetCursorTimer(3000);

        this.c_x = e.getX();
        this.c_y = e.getY();

        if (this.c_x < this.menuWidth && this.c_y < this.drawToolbar(-1)) {

            // In scanlator mode the menu opens only from a strip one fiftieth of the canvas wide.
            if (!this.showMenu && !this.dragged && (!this.scanlatorMode || this.c_x <= this.c_w / 50)) {
                this.showMenu = true;
            }

            this.updateLayout();
            this.render();

            return;
        }

        if (this.showMenu) {
            this.showMenu = false;

            this.updateLayout();
            this.render();
        }
    }

    @Override
    public final void mouseExited(final MouseEvent e) {

        this.showMenu = false;

        this.dragged = false;

        this.updateLayout();

        this.render();
    }

    /**
     * Called by the cursor timer; hides the cursor.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        this.resetCursorTimer(0);
    }

    /**
     * A delay of 0 hides the cursor, otherwise it is shown and hidden again after the delay.
     */
    private void resetCursorTimer(final int delay) {

        // Stopping first means each call replaces the pending hide with a new one.
        this.cursorTimer.stop();

        // A blank 3 by 3 transparent image serves as the invisible cursor.
        if (delay <= 0) {
            ((Frame) this.getParent()).setCursor(this.getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "null"));
            return;
        }

        ((Frame) this.getParent()).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        this.cursorTimer.setInitialDelay(delay);
        this.cursorTimer.start();
    }

    @Override
    public final void mouseEntered(final MouseEvent e) {

        this.updateLayout();

        this.render();
    }

    @Override
    public final void mouseClicked(final MouseEvent e) {
    }

    private static void reserved() {
    }

    @Override
    public final void dragEnter(final DropTargetDragEvent e) {
    }

    @Override
    public final void dragExit(final DropTargetEvent e) {
    }

    @Override
    public final void dragOver(final DropTargetDragEvent e) {
    }

    @Override
    public final void dropActionChanged(final DropTargetDragEvent event) {
    }

    /**
     * Accepts the first flavor it can use: a file list opens its files, a URI-list reader opens
     * the first file, plain text is only logged in scanlator mode; opening runs later on the event
     * queue and is skipped in scanlator mode.
     */
    @Override
    public final void drop(final DropTargetDropEvent event) {

        this.repaint = true;

        final Transferable tr = event.getTransferable();
        final DataFlavor[] flavors = tr.getTransferDataFlavors();

        // When the transferable lists no flavors, the event's current flavors are used.
        final DataFlavor[] flavors2 = flavors.length == 0 ? event.getCurrentDataFlavors() : flavors;

        for (int i = 0, n = flavors2.length; i < n; i++) {
            try {

                if (flavors2[i].isFlavorJavaFileListType()) {

                    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                    final List<?> files = (List<?>) tr.getTransferData(flavors2[i]);

                    i = n;

                    event.dropComplete(true);

                    if (!this.scanlatorMode) {
                        SwingUtilities.invokeLater(new OpenListTask(this, files));
                    }

                } else if (flavors2[i].isRepresentationClassReader()) {

                    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                    final BufferedReader br2 = new BufferedReader(flavors2[i].getReaderForText(tr));
                    final File file = getDroppedFiles(br2)[0];
                    br2.close();

                    i = n;

                    event.dropComplete(true);

                    if (!this.scanlatorMode) {
                        SwingUtilities.invokeLater(new OpenFileTask(this, file));
                    }

                } else if (flavors2[i].isFlavorTextType()) {

                    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                    final BufferedReader reader = new BufferedReader(flavors2[i].getReaderForText(tr));

                    final String line = reader.readLine();

                    if (this.scanlatorMode) {
                        logLine(line);
                    }

                    reader.close();

                    i = n;

                    event.dropComplete(true);
                }

            } catch (final Exception e) {
                // A failure while reading the dropped data rejects the drop.
                event.rejectDrop();
                logLine("Drop failed: " + event);
            }
        }
    }

    /**
     * Reads one file URI per line.
     */
    private static File[] getDroppedFiles(final BufferedReader in) {
        // Lines holding a single NUL character and lines that are not file URIs are skipped.
        final String null_string = "\0";

        try {

            final List<File> files = new ArrayList<File>();
            String line = null;

            while ((line = in.readLine()) != null) {
                try {

                    if (null_string.equals(line)) {
                        continue;
                    }

                    files.add(new File(new URI(line)));

                } catch (final Exception e) {
                    /**/
                }
            }

            return files.toArray(new File[files.size()]);

        } catch (final IOException e) {

            return new File[0];
        }
    }

    @Override
    public final void dragGestureRecognized(final DragGestureEvent event) {
    }

    @Override
    public final Object getTransferData(final DataFlavor flavor) {
        return new ArrayList<Object>();
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {

        final DataFlavor[] flavors = new DataFlavor[1];
        flavors[0] = DataFlavor.javaFileListFlavor;

        return flavors;
    }

    @Override
    public final boolean isDataFlavorSupported(final DataFlavor flavor) {

        if (flavor == DataFlavor.javaFileListFlavor) {
            return true;
        }

        return false;
    }

    static void logLine(final String s) {
        System.out.println(s);
    }

    @Override
    public final void dragDropEnd(final DragSourceDropEvent event) {
        System.out.println("2Drag End");
    }

    @Override
    public final void dragEnter(final DragSourceDragEvent event) {
        System.out.println("2Drag Enter");
    }

    @Override
    public final void dragExit(final DragSourceEvent event) {
    }

    @Override
    public final void dragOver(final DragSourceDragEvent event) {
    }

    @Override
    public final void dropActionChanged(final DragSourceDragEvent event) {
    }

    private static void showError(final String r) {
        JOptionPane.showMessageDialog(null, r, "ERROR", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Decoder thread body; the thread name "readN" selects the slot.
     */
    @Override
    public final void run() {

        // Threads with other names return at once, so run acts only as a decoder body.
        final String nm = Thread.currentThread().getName();

        if (!nm.startsWith("read")) {
            return;
        }

        // Only the fifth character is read, so slot numbers have to stay below ten.
        final int id = Integer.parseInt(nm.substring(4, 5));

        try {

            final Iterator<ImageReader> readers = ImageIO.getImageReaders(this.imageSt[id]);

            if (readers.hasNext()) {

                // A reader left from this slot's previous decode is disposed before the new one is
                // taken.
                if (this.imageReader[id] != null) {
                    this.imageReader[id].dispose();
                    this.imageReader[id] = null;
                }

                this.imageReader[id] = readers.next();

                final ImageReadParam param = this.imageReader[id].getDefaultReadParam();
                this.imageReader[id].setInput(this.imageSt[id]);

                final int imageIndex = this.imageReader[id].getMinIndex();

                // The old page is dropped and a collection requested before the new image is
                // allocated.
                this.image[id] = null;

                System.gc();

                boolean jpeg = false;

                final String nativeFormatName = this.imageReader[id].getOriginatingProvider().getNativeImageMetadataFormatName();

                if (nativeFormatName.compareTo("javax_imageio_png_1.0") == 0) {
                    final IIOMetadataNode node = (IIOMetadataNode) this.imageReader[id].getImageMetadata(imageIndex).getAsTree(nativeFormatName);
                    ((IIOMetadataNode) node.getFirstChild()).getAttributes().item(6).getNodeValue();
                }

                if (nativeFormatName.compareTo("javax_imageio_jpeg_image_1.0") == 0) {

                    jpeg = true;

                    final IIOMetadataNode node = (IIOMetadataNode) this.imageReader[id].getImageMetadata(imageIndex).getAsTree(nativeFormatName);
                    ((IIOMetadataNode) node.getElementsByTagName("markerSequence").item(0)).getElementsByTagName("sos").getLength();
                }

                final int imageType = this.imageReader[id].getImageTypes(imageIndex).next().getBufferedImageType();

                final ColorModel model = this.imageReader[id].getImageTypes(imageIndex).next().getColorModel();

                final int width = this.imageReader[id].getWidth(imageIndex);
                final int height = this.imageReader[id].getHeight(imageIndex);

                param.setSourceRegion(null);

                // Images without a standard buffered type are read whole and copied into an ARGB
                // image, with no progress listener, so they appear only when complete.
                if (imageType == BufferedImage.TYPE_CUSTOM) {
                    param.setDestination(null);

                    final BufferedImage img = this.imageReader[id].read(imageIndex, param);
                    this.image[id] = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                    final Graphics2D graphic = this.image[id].createGraphics();

                    graphic.drawImage(img, 0, 0, null);
                    graphic.dispose();

                    this.imgPro[id] = 100.0f;
                    this.imgStat[id] = 2;

                    // syncImages returns 0 when slot 0 holds this image, the case that needs
                    // relayout and paint.
                    if (this.syncImages(id) == 0) {
                        this.updateLayout();
                        this.render();
                    }

                } else {

                    // 24-bit JPEGs read as 3-byte BGR get the bands 0, 1 and 2 set explicitly,
                    // sr[0] keeping its default 0.
                    if (imageType == BufferedImage.TYPE_3BYTE_BGR && model.getPixelSize() == 24 && jpeg) {
                        final int[] sr = new int[3];
                        sr[1] = 1;
                        sr[2] = 2;

                        param.setSourceBands(sr);
                    }

                    // The destination matches the reader's type and palette, so the reader decodes
                    // straight into it and paintView can show rows as they arrive.
                    if (model.getClass().equals(IndexColorModel.class)) {
                        this.image[id] = new BufferedImage(width, height, imageType, (IndexColorModel) model);
                    } else {
                        this.image[id] = new BufferedImage(width, height, imageType);
                    }

                    // progress is reported through imageProgress
                    this.imageReader[id].addIIOReadProgressListener(this);

                    param.setDestination(this.image[id]);
                    this.imageReader[id].read(imageIndex, param);
                }
            }

        } catch (final Exception eI) {

            // When ImageIO fails, the toolkit loads the file at the browser's image path;
            // ImageIcon waits for it, and a positive height means it loaded.
            final Image fallback = Toolkit.getDefaultToolkit().createImage(this.archiver[id].getImagePath());

            final Image image2 = new ImageIcon(fallback).getImage();

            if (image2 != null && image2.getHeight(null) > 0) {

                this.image[id] = new BufferedImage(image2.getWidth(null), image2.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                final Graphics2D graphics2 = this.image[id].createGraphics();

                graphics2.drawImage(image2, 0, 0, null);
                graphics2.dispose();

                this.imgPro[id] = 100.0f;
                this.imgStat[id] = 2;

                if (this.syncImages(id) == 0) {
                    this.updateLayout();
                    this.render();
                }

                return;
            }

            this.imgStat[id] = 0;

            return;

        } finally {

            try {
                if (this.imageSt[id] != null) {
                    this.imageSt[id].close();
                    this.imageSt[id] = null;
                }
            } catch (final IOException e) {
                /**/
            }

            // A status still above 2 means the read never completed, so the slot is marked empty;
            // a completed read was set to 2 by imageComplete.
            if (this.imgStat[id] > 2) {
                this.imgStat[id] = 0;
                this.imgPro[id] = 0f;
            }

            this.syncImages(id);

            // Closes the zip detached in loadImage now that its entry has been read.
            if (this.detachedZips[id] != null) {
                this.archiver[id].closeZipFile(this.detachedZips[id]);
                this.detachedZips[id] = null;
            }

            if (id == this.archiver.length - 1) {

                if (this.archiver[id] != null) {
                    this.archiver[id].rescan();
                }

                this.detachedZips[id] = null;
            }

            // Signalled last, once the status is final, so waiters see the end result.
            this.signalReadDone(id);
        }
    }

    /**
     * Copies the state of slot id to the slots sharing its image; returns the lowest such slot.
     */
    private int syncImages(final int id) {

        int lowest = id;

        // Example: slots 0 and 2 share an image and slot 2's decoder reports; status and progress
        // are copied to slot 0 and the result is 0.
        for (int i = 0; i < this.image.length; i++) {
            if (i != id && this.image[i] != null && this.image[i] == this.image[id]) {
                this.imgStat[i] = this.imgStat[id];
                this.imgPro[i] = this.imgPro[id];

                lowest = Math.min(i, lowest);
            }
        }

        return lowest;
    }

    @Override
    public final void imageStarted(final ImageReader source, final int imageIndex) {
    }

    /**
     * Called by a reader while decoding: the first report of a read releases waitForImage through
     * pauseRead, and each gain of more than ten points repaints if slot 0 shows the image and
     * aborts the read if loadImage asked for it with comStat -2.
     */
    @Override
    public final void imageProgress(final ImageReader source, final float percentageDone) {

        for (int r = 0; r < this.c_num; r++) {
            if (source.equals(this.imageReader[r])) {
                this.pauseRead(r);

                // Example: reports of 5, 12 and 25 percent store only 12 and 25, as 5 is not more
                // than 10 above 0 and 25 is 13 above 12.
                if (percentageDone - this.imgPro[r] > 10.0f) {
                    this.imgPro[r] = percentageDone;

                    if (this.syncImages(r) == 0) {
                        this.updateLayout();
                        this.render();
                    }

                    if (this.comStat[r] == -2) {

                        logLine("abo " + percentageDone);
                        this.render();

                        this.imageReader[r].abort();
                        // The aborted slot is emptied, so waitForImage reports no image.
                        this.image[r] = null;
                        this.imgStat[r] = 0;
                    }
                }
            }
        }
    }

    /**
     * Marks the read finished at 100 percent with status decoded, unless the status is already
     * lower, and repaints when slot 0 shows the image.
     */
    @Override
    public final void imageComplete(final ImageReader source) {

        for (int i = 0; i < this.c_num; i++) {
            if (source.equals(this.imageReader[i])) {

                this.imgPro[i] = 100f;

                if (this.imgStat[i] > 2) {
                    this.imgStat[i] = 2;
                }

                if (this.syncImages(i) == 0) {
                    this.updateLayout();
                    this.render();
                }
            }
        }
    }

    @Override
    public final void thumbnailStarted(final ImageReader source, final int imageIndex, final int thumbnailIndex) {
    }

    @Override
    public final void thumbnailProgress(final ImageReader source, final float percentageDone) {
    }

    @Override
    public final void thumbnailComplete(final ImageReader source) {
    }

    @Override
    public final void sequenceStarted(final ImageReader source, final int minIndex) {
    }

    @Override
    public final void sequenceComplete(final ImageReader source) {
    }

    @Override
    public final void readAborted(final ImageReader source) {
    }

    private static void hideFile(final File rf) {

        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {

            try {
                new ProcessBuilder("cmd", "/c", "attrib", "+h", rf.getPath()).start();
                return;

            } catch (final IOException e) {
                showError("Ehide");
                return;
            }
        }
    }

    /**
     * Replaces path parts with non-ASCII characters by their DOS short names.
     */
    private static String resolveShortPath(final String r) {
        try {
            // A trailing backslash makes every component, the last included, end at one; down
            // collects the result, starting with the drive part.
            final String path = r + "\\";

            String down = path.substring(0, path.indexOf("\\") + 1);

            for (String rest = path.substring(path.indexOf("\\") + 1); rest.indexOf("\\") >= 0; rest = rest.substring(rest.indexOf("\\") + 1)) {

                String part = rest.substring(0, rest.indexOf("\\"));

                int my = 0;

                while (my < part.length()) {

                    // Components of printable ASCII characters, space to tilde, are kept as they
                    // are.
                    if (part.charAt(my) >= ' ' && part.charAt(my) <= '~') {
                        my++;
                        continue;
                    }

                    try {

                        // The directory listing with short names goes to a temporary file as
                        // UTF-16LE and is read back after five header lines.
                        final ProcessBuilder sh = new ProcessBuilder("cmd", "/U/C", "\"dir /X/A>%tmp%\\DeManga.out.txt\"");
                        sh.directory(new File(down));

                        sh.start().waitFor();

                        final File file = new File(System.getenv("tmp") + "\\" + "DeManga.out.txt");

                        final BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16LE"));

                        for (int i = 0; i < 5; i++) {
                            buffer.readLine();
                        }

                        String text;

                        // Listing lines longer than 49 characters hold the short name in columns
                        // 36 to 48 and the long name from column 49; a matching long name is
                        // replaced by its short name, and the first shorter line ends the search.
                        while ((text = buffer.readLine()).length() > 49) {

                            final String num = text.substring(36, 48).replaceAll(" ", "");

                            if (text.substring(49).equals(part)) {
                                part = num;
                                break;
                            }
                        }

                        buffer.close();

                        file.delete();

                    } catch (final Exception e) {
                        showError("dos-" + e.toString());
                    }

                    break;
                }

                down += part + "\\";
            }

            // Drops the trailing backslash; any error returns the path unchanged.
            return down.substring(0, down.length() - 1);

        } catch (final Exception e) {

            return r;
        }
    }

    /**
     * Copies the license, icons and the running jar into the given directory.
     */
    private static void installApplication(final File i) {

        final String s = "DeManga";

        try {

            i.mkdirs();

            ArchiveBrowser.copyStream(DeManga.class.getResourceAsStream("/" + s + ".License.txt"), new FileOutputStream(i.getAbsolutePath() + File.separator + s + ".License.txt"));

            // The icon file is copied only on Windows, where the registry entry written by
            // createDesktopShortcut points to it.
            if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                ArchiveBrowser.copyStream(DeManga.class.getResourceAsStream("/" + s + ".ico"), new FileOutputStream(i.getAbsolutePath() + File.separator + s + ".ico"));
            }

            ArchiveBrowser.copyStream(DeManga.class.getResourceAsStream("/" + s + ".png"), new FileOutputStream(i.getAbsolutePath() + File.separator + s + ".png"));

            final String cd = i.getAbsolutePath() + File.separator + s + ".jar";

            // waits until the old jar is no longer in use
            while (true) {

                FileOutputStream stream;

                try {
                    stream = new FileOutputStream(cd);
                } catch (final Exception e) {
                    Thread.sleep(5000L);
                    continue;
                }

                ArchiveBrowser.copyStream(new FileInputStream(new File(DeManga.getAppDirectory())), stream);

                new File(cd).setExecutable(true);

                return;
            }

        } catch (final Exception e) {
            return;
        }
    }

    /**
     * Registers the file type and writes a starter file to the desktop.
     */
    private static File createDesktopShortcut(final File i) {

        final String s = "DeManga";

        // On Windows, registry entries are written to a temporary file and imported silently, then
        // a starter file with the program's extension is put in the home folder.
        if (System.getProperty("os.name").toLowerCase().startsWith("win")) {

            try {

                final File registry = File.createTempFile(s, ".txt");

                registry.deleteOnExit();

                // Backslashes are doubled, as registry file values escape them; folders with
                // non-ASCII names are replaced by short names first.
                final String installPath = resolveShortPath(i.getCanonicalPath()).replaceAll("\\\\", "\\\\\\\\");

                final String home = FileSystemView.getFileSystemView().getHomeDirectory().getCanonicalPath();

                String hideExt = "0";

                final String osv = System.getProperty("os.version");

                // The explorer setting is read from an export only for OS major versions below 6;
                // otherwise hideExt stays 0.
                if (Integer.parseInt(osv.substring(0, osv.indexOf("."))) < 6
                        && new ProcessBuilder("cmd", "/c", "regedit", "/e", registry.getAbsolutePath(), "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Advanced").start().waitFor() == 0) {

                    final BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(registry), "UTF-16LE"));

                    String text;

                    while ((text = buffer.readLine()) != null) {

                        if (text.startsWith("\"HideFileExt")) {
                            hideExt = text.substring(27);
                        }
                    }

                    buffer.close();
                }

                // The registry file is UTF-16LE with a byte order mark; it maps the extension to
                // the program, its icon, an open command running the installed jar with the opened
                // file, and a drop handler.
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(registry), "UTF-16LE"));

                writer.write(""

                        + "\uFEFFWindows Registry Editor Version 5.00\r\n\r\n"

                        + "[HKEY_CLASSES_ROOT\\." + s + "]\r\n"
                        + "@=\"" + s + "\"\r\n\r\n"

                        + "[HKEY_CLASSES_ROOT\\" + s + "\\DefaultIcon]\r\n"
                        + "@=\"" + installPath + "\\\\" + s + ".ico\"\r\n\r\n"

                        + "[HKEY_CLASSES_ROOT\\" + s + "\\shell\\open\\command]\r\n"
                        + "@=\"" + "javaw.exe -jar -Xmx512m \\\"" + installPath + "\\\\" + s + ".jar\\\" \\\"%1\\\"  \\\"%*\\\"" + "\"\r\n\r\n"

                        + "[HKEY_CLASSES_ROOT\\" + s + "\\shellex\\DropHandler]\r\n"
                        + "@=\"{86C86720-42A0-1069-A2E8-08002B30309D}\"\r\n\r\n");

                writer.close();

                try {
                    new ProcessBuilder("cmd", "/c", "regedit", "/s", registry.getAbsolutePath()).start().waitFor();

                } catch (final Exception eI) {
                    /**/
                }

                if (!new File(home).isDirectory()) {
                    return null;
                }

                String starter;

                if (!hideExt.startsWith("0")) {
                    starter = home + File.separator + s + "." + s;

                } else {

                    // "Open" in the language of the system, as the extension is hidden
                    final String[] names = { "Open", "Ouvrir", "Abrir", "Apri", "\u00d6ffnen", "\u958b\u304f", "\u6253\u5f00",
                            "\u0e40\u0e23\u0e34\u0e48\u0e21\u0e40\u0e14\u0e34\u0e19,",
                            "\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "\uc5f4\uae30", "\u0641\u062a\u062d" };

                    // Language codes are packed two letters each, so half the offset indexes
                    // names: fr at offset 2 picks the second name, and an unknown language picks
                    // the first.
                    final int offset = "enfresitdejazhthrukoar".indexOf(new String(Locale.getDefault().getLanguage()));

                    int index;

                    if (offset >= 0) {
                        index = offset / 2;
                    } else {
                        index = 0;
                    }

                    starter = home + File.separator + names[index] + "." + s;
                }

                // The starter file holds only the program name; opening it through its registered
                // extension runs the open command above.
                final BufferedWriter writer1 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(starter), "UTF8"));
                writer1.write(s);
                writer1.close();

                return new File(starter);

            } catch (final Exception e) {
                showError(e.getMessage());

                return null;
            }
        }

        // Elsewhere the desktop is ~/Desktop, or, when that is not a folder, the last line a shell
        // script prints from the XDG user-dirs settings; a desktop entry launching the installed
        // jar is written there and made executable.
        try {

            String desktop = System.getProperty("user.home") + File.separator + "Desktop";

            try {

                if (!new File(desktop).isDirectory()) {

                    final File script = File.createTempFile(s, ".sh");

                    script.deleteOnExit();

                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(script), "UTF-8"));
                    writer.write("#!/bin/bash\r\n test -f ${XDG_CONFIG_HOME:-~/.config}/user-dirs.dirs && source ${XDG_CONFIG_HOME:-~/.config}/user-dirs.dirs  \r\n echo ${XDG_DESKTOP_DIR:-$HOME/Desktop} ");
                    writer.close();

                    final Process pro = new ProcessBuilder("/bin/bash", script.getAbsolutePath()).start();

                    pro.waitFor();

                    final BufferedReader buffer = new BufferedReader(new InputStreamReader(pro.getInputStream(), "UTF-8"));

                    String retName;

                    while ((retName = buffer.readLine()) != null) {
                        desktop = retName;
                    }

                    buffer.close();

                    script.delete();
                }

            } catch (final Exception eI) {
                /**/
            }

            // Without a desktop folder no starter is written and null is returned.
            if (!new File(desktop).isDirectory()) {
                return null;
            }

            final String entry = desktop + File.separator + s + ".desktop";

            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(entry), "UTF8"));

            writer.write(""

                    + "[Desktop Entry]\r\n"

                    + "Version=1.0\r\n"

                    + "Type=Application\r\n"

                    + "Name=" + s + "\r\n"

                    + "Comment=Manga viewer\r\n"

                    + "TryExec=" + "\r\n"

                    + "Exec=java -jar -Xmx512m " + i.toString() + File.separator + s + ".jar  %u\r\n"

                    + "Icon=" + i + File.separator + s + ".png\r\n"

                    + "MimeType=image/x-" + s + ";\r\n");

            writer.close();

            try {
                new File(entry).setExecutable(true);

            } catch (final Exception eI) {
                /**/
            }

            return new File(entry);

        } catch (final Exception e) {
            return null;
        }
    }
}
