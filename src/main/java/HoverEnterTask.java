/*
 * Runs on the event thread when the pointer enters a link, showing a hand cursor over the whole
 * window and the link's full URL as the tooltip.
 */
import java.awt.Cursor;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

final class HoverEnterTask implements Runnable {
	private final JEditorPane pane;

	private final HyperlinkEvent event;

	HoverEnterTask(JEditorPane pane, HyperlinkEvent event){
		this.pane = pane;
		this.event = event;
	}
	
	@Override
	public final void run() {
		SwingUtilities.getWindowAncestor(pane).setCursor(
				Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		pane.setToolTipText(event.getURL().toExternalForm());
	}
}
