/*
 * Shows page 0 of the list's first File in the viewer, ignoring later entries.
 */
import java.io.File;
import java.util.List;

final class OpenListTask implements Runnable {
	private MangaViewer viewer;
	private final List files;

	OpenListTask(MangaViewer viewer, List files){
		this.viewer = viewer;
		this.files = files;
	}

	@Override
	public final void run() {
		viewer.dropFile = (File) files.get( 0);
		viewer.showPage( 0);
	}
}
