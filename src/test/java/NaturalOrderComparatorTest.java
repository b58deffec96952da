/*
 * Checks the natural order comparator on numbered names, files against folders, and nulls.
 */
import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class NaturalOrderComparatorTest {

    private final NaturalOrderComparator comparator = new NaturalOrderComparator();

    @Test
    void numbersCompareByValueAndDecimalsAsFractions() {
        assertTrue(comparator.compare("page 2.png", "page 10.png") < 0);
        // ch1.10 sorts before ch1.5: read as fractions, .10 is smaller than .5.
        assertTrue(comparator.compare("ch1.10", "ch1.5") < 0);
        // The different separators do not decide the order here; 2 still comes before 10.
        assertTrue(comparator.compare("vol_2", "vol  10") < 0);
        assertTrue(comparator.compare("scan 20230103.png", "scan 20230104.png") < 0);
    }

    @Test
    void foldersComeFirstAndNullsLast() throws Exception {
        final File dir = Gui.folder("order");
        final File folder = new File(dir, "z");
        folder.mkdir();
        final File file = Gui.write(new File(dir, "a.png"), new byte[1]);
        assertTrue(comparator.compare(folder, file) < 0);
        assertTrue(comparator.compare(file, folder) > 0);
        // A null sorts after a string in either argument position.
        assertTrue(comparator.compare(null, "a") > 0);
        assertTrue(comparator.compare("a", null) < 0);
    }
}
