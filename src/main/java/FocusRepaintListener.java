/*
 * The viewer ignores system repaints while the frame holds focus and accepts them again after
 * focus is lost.
 */
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class FocusRepaintListener implements FocusListener {
	
	@Override
	public final void focusGained( FocusEvent event) {
		Mng.viewer.setIgnoreRepaint( true);
	}

	@Override
	public final void focusLost( FocusEvent event) {
		Mng.viewer.setIgnoreRepaint( false);
	}
}
