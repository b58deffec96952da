/*
 * Shows page 0 of the given file by setting it as the viewer's dropFile first.
 */
import java.io.File;

final class OpenFileTask implements Runnable {
	private MangaViewer viewer;
	private final File file;

	OpenFileTask(MangaViewer viewer, File file){
		this.viewer = viewer;
		this.file = file;
	}

	@Override
	public final void run() {
		viewer.dropFile = file;
		viewer.showPage( 0);
	}
}
