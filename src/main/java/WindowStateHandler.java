/*
 * Lays out and redraws the viewer when the frame becomes maximized or stops being maximized,
 * copying align_dx into align_dy first. A change between two maximized states passes both tests
 * and runs the update twice.
 */
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

final class WindowStateHandler implements WindowStateListener {

	@Override
	public final void windowStateChanged(WindowEvent event) {
		// maximize
		if ((event.getNewState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
			Mng.viewer.align_dy = Mng.viewer.align_dx;
			Mng.viewer.updateLayout();			
			Mng.viewer.render();
		}
		// unmaximize
		if ((event.getOldState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
			Mng.viewer.align_dy = Mng.viewer.align_dx;
			Mng.viewer.updateLayout();			
			Mng.viewer.render();
		}
	}
}
