/*
 * Routes link events from the license pane: hover in and out are queued as tasks on the event
 * thread, and a click opens the URL in the system browser when Desktop is supported.
 */
import java.awt.Desktop;
import java.awt.EventQueue;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;

final class HyperlinkHandler implements HyperlinkListener {
	
	HyperlinkHandler(JEditorPane pane){
		this.pane = pane;
	}
	
	private final JEditorPane pane;

	@Override
	public final void hyperlinkUpdate(HyperlinkEvent event) {
		if (event.getEventType() == EventType.ENTERED) {
			EventQueue.invokeLater(new HoverEnterTask(pane, event));
		} 
		else if (event.getEventType() == EventType.EXITED) {
			EventQueue.invokeLater(new HoverExitTask(pane));
		} 
		else if (event.getEventType() == EventType.ACTIVATED) {
			if (Desktop.isDesktopSupported()) {
				try {
					// Failures to open the browser, including a malformed URI, are dropped,
					// leaving the pane unchanged.
					Desktop.getDesktop().browse(event.getURL().toURI());
				} catch (Exception e) {
				}
				return;
			}
		}
	}
}
