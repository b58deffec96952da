import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The built jar, started with ":u DIR" as the update check starts a new version, copies itself
 * into DIR and ends without paging from its working directory.
 */
class InstallIT {

    @Test
    void updateCopiesTheJarLicenceAndIconAndEnds() throws Exception {
        final File jar = new File("target/DeManga.jar");
        // Made inside target, next to the jar under test.
        final File dir = Files.createTempDirectory(new File("target").toPath(), "install").toFile();
        final File work = new File(dir, "work");
        work.mkdir();
        // Paging on from the working directory would come to this zip and log its opening.
        Gui.zip(new File(dir, "x.zip"), "p.png", Gui.bytes(Gui.page(30, 40, Color.BLACK), "png"));
        // The log sits beside the install folder, not in it.
        final File log = new File(dir.getPath() + ".log");
        // Starts the same Java that runs the test.
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getAbsolutePath(), ":u", dir.getAbsolutePath())
                .directory(work).redirectErrorStream(true).redirectOutput(log).start();

        // waitFor returns false if the process is still running after 60 s.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Any "open " line means the installer paged from its working directory. The log is the
        // failure message.
        assertFalse(Files.readString(log.toPath()).contains("open "), Files.readString(log.toPath()));
        assertEquals(0, process.exitValue());
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(dir, "DeManga.jar").toPath()));
        assertTrue(new File(dir, "DeManga.License.txt").length() > 0);
        assertTrue(new File(dir, "DeManga.png").length() > 0);
    }

    /**
     * Run from the built jar, which has no licence file beside it, the launcher shows the licence
     * window; a language it has no words for gets English ("hr" stands inside "thru").
     */
    @Test
    void theLicenceWindowOfAnUnlistedLanguageIsInEnglish() throws Exception {
        final Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("hr"));
        try {
            DeManga.main(new String[0]);
            assertEquals("License - License", DeManga.frame.getTitle());
        } finally {
            Locale.setDefault(locale);
            DeManga.frame.dispose();
        }
    }
}
