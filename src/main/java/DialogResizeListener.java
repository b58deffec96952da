/*
 * Makes the dialog that comes to hold the pane resizable. It runs on every hierarchy change, such
 * as the pane being placed into a JOptionPane dialog, and leaves frames and other windows
 * untouched.
 */
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

final class DialogResizeListener implements HierarchyListener {

	DialogResizeListener( JEditorPane pane){
		this.pane = pane;
	}
	
	private final JEditorPane pane;

	@Override
	public final void hierarchyChanged(HierarchyEvent event) {
		Window window = SwingUtilities.getWindowAncestor(pane);
		if (window instanceof Dialog) {
			Dialog dialog = (Dialog) window;
			if (!dialog.isResizable())
				dialog.setResizable(true);
		}
	}
}
