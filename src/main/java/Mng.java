/*
 * Shows the page viewer in a frame sized to a 3.3:4 page fitted to the screen, and switches it
 * between windowed, undecorated and full-screen modes. The constructor builds the one static
 * viewer that the listener classes reach through Mng.viewer, so it must exist before any of them
 * fire. Position and size sit in static fields so that leaving full screen can restore them.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

public class Mng extends Frame {
	private static final long serialVersionUID = 1L;
	private static int frameHeight;
	private static int frameWidth;
	private static int savedX;
	private static int savedY;
	static MangaViewer viewer;
	boolean fullScreen;
	private int savedState;
	private boolean undecorated;

	private Mng(String[] args) {
		Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
		// Fit a 3.3:4 page ratio to the screen.
		if (scrsize.width >= (scrsize.height * 3 / 4)) {
			// On a 1920x1080 screen the height decides: 1080 high and 891 wide.
			frameHeight = scrsize.height;
			frameWidth = (int) (frameHeight * 3.3 / 4);
		} else {
			// On a portrait 800x1280 screen: 800 wide and (800<<2)/3.3 = 969 high.
			frameWidth = scrsize.width;
			frameHeight = (int) ((frameWidth<<2)/3.3);
		}
		setLocation(scrsize.width / 2 - frameWidth / 2, scrsize.height / 2 - frameHeight / 2);
		setBackground(Color.WHITE);
		setSize(frameWidth, frameHeight);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		setIconImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		// undecorated is still false here, so the frame starts with decorations.
		setUndecorated(undecorated);
		viewer = new MangaViewer(args);
		addKeyListener(viewer);
		add(viewer);
		validate();

		addWindowListener(new MngWindowListener(this));
		addWindowStateListener(new WindowStateHandler());
		addComponentListener(new ResizeListener());
		addFocusListener(new FocusRepaintListener());

		frameWidth = getWidth();
		frameHeight = getHeight();
		savedX = getLocation().x;
		savedY = getLocation().y;

		viewer.updateLayout();	
		viewer.render();
	}

	public static void main(String[] args) {
		new Mng(args).setVisible(true);

		// Names ending in ".demanga" are not opened as pages, nor is the ":u" of an update run,
		// whose new version only copies itself; an empty argument shows page 0 with no file set.
		if (args.length > 0 && !args[0].toLowerCase().endsWith(".demanga") && !args[0].startsWith(":u")) {
			if (!args[0].equals("")) viewer.dropFile=new File(args[0]).getAbsoluteFile();
			viewer.showPage(0);
		}
	}

	final void toggleFullScreen() {
		if (!fullScreen) {
			// ENTER
			savedState = getExtendedState();
			setExtendedState(NORMAL);
			setVisible(false);
			savedX = getLocation().x;
			savedY = getLocation().y;
			frameWidth = getWidth();
			frameHeight = getHeight();
			// setUndecorated only works on a frame that is not displayable, hence the dispose
			// first.
			dispose();
			undecorated = true;
			setUndecorated(undecorated);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			viewer.strategy = null;
			gd.setFullScreenWindow(this);
			setVisible(true);
			fullScreen = true;
		} else {
			// LEAVE
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			// Restore window locations and bounds
			gd.setFullScreenWindow(null);
			dispose();
			undecorated = false;
			setUndecorated(undecorated);

			// Normal state is set before sizing so the saved size applies to the restored window,
			// then the saved state goes back on.
			setLocation(savedX, savedY);
			setExtendedState(NORMAL);
			setSize(frameWidth, frameHeight);
			setExtendedState(savedState);

			fullScreen = false;
			setVisible(true);
		}
	}

	final void toggleDecoration() {
		// A maximized frame goes to full screen instead; while in full screen, decorations stay
		// off.
		if ((getExtendedState() == MAXIMIZED_BOTH)) {
			toggleFullScreen();
			return;
		}
		if (fullScreen)
			return;

		setVisible(false);
		dispose();
		undecorated = !undecorated;
		setUndecorated(undecorated);
		setVisible(true);
	}

	public final void refresh() {
		Graphics g = getGraphics();
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawRect(0, 0, 1, 1);
		g.dispose();
		validate();
		doLayout();
		}
}
