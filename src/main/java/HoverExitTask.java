/*
 * Undoes HoverEnterTask when the pointer leaves a link, restoring the window's default cursor and
 * clearing the tooltip.
 */
import java.awt.Cursor;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

final class HoverExitTask implements Runnable {
	private final JEditorPane pane;

	HoverExitTask(JEditorPane pane){
		this.pane = pane;
	}

	@Override
	public final void run() {
		SwingUtilities.getWindowAncestor(pane).setCursor(
				Cursor.getDefaultCursor());
		pane.setToolTipText(null);
	}
}
