/*
 * On every frame resize, marks the viewer's layout as changed, copies align_dx into align_dy, and
 * lays out and redraws the page.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeListener extends ComponentAdapter {

	@Override
	public final void componentResized(ComponentEvent event) {
		Mng.viewer.topologyChanged = true;
		Mng.viewer.align_dy = Mng.viewer.align_dx;
		Mng.viewer.updateLayout();
		Mng.viewer.render();
	}
}
