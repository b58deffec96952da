/*
 * Handles the license No button by ending the process with status 0.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeclineLicenseListener implements ActionListener {

	@Override
	public final void actionPerformed(ActionEvent event) {
		System.exit(0);
	}
}
