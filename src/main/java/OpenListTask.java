import java.io.File;
import java.util.List;

final class OpenListTask implements Runnable {
	private MangaViewer viewer;
	private final List files;

	OpenListTask(MangaViewer viewer1, List files1){
		this.viewer = viewer1;
		this.files = files1;
	}

	@Override
	public final void run() {
		// Only the first file is opened; an empty list throws here.
		viewer.dropFile = (File) files.get( 0);
		viewer.showPage( 0);
	}
}
