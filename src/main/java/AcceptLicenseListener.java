/*
 * Handles the license Yes button by closing the license frame, then relaunching the jar it holds
 * with the install directory.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class AcceptLicenseListener implements ActionListener {
	private final File file;

	AcceptLicenseListener(File j1) {
		this.file = j1;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		DeManga.frame.dispose();
		DeManga.relaunchWith( DeManga.installDir, file);
	}
}
