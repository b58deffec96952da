/*
 * Ties window events to the Mng frame: closing ends the process, iconifying leaves full screen
 * first and invalidates the frame, and deiconifying validates it again.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MngWindowListener extends WindowAdapter {
	private Mng mng;

	MngWindowListener(Mng mng) {
		this.mng = mng;
	}

	@Override
	public final void windowClosing(WindowEvent event) {
		System.exit(0);
	}

	@Override
	public final void windowActivated(WindowEvent event) {
	}

	@Override
	public final void windowDeiconified(WindowEvent event) {
		mng.validate();
	}

	@Override
	public final void windowIconified(WindowEvent event) {
		if (mng.fullScreen)
			mng.toggleFullScreen();
		mng.invalidate();
	}
}
