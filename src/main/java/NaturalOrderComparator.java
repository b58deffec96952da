import java.io.File;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;

/**
 * Orders Files, Strings and ZipEntries naturally. Digit runs compare by numeric value, and nulls
 * sort last. The type is chosen from obj1 alone, so obj2 is cast to the same class.
 */
final class NaturalOrderComparator implements Comparator {
    /**
     * Compares two objects for order.
     */
    @Override
    public final int compare(Object obj1, Object obj2) {
        if (obj1 == null) {
            // Two nulls also return 1 here.
            return 1; // null-values are always last!
        } else if (obj2 == null) {
            return -1; // non null values are smaller than nulls!
        }

        // Exact class match only: a subclass of File, String or ZipEntry falls through to 0.
        if (File.class == obj1.getClass()) {
            // If files: directories first, then natural compare of the paths
            return compareFiles((File) obj1, (File) obj2);
        } else if (String.class == obj1.getClass()) {
            // If string: use natural compare
            return compareNaturalStrings((String) obj1, (String) obj2);
        } else if (ZipEntry.class == obj1.getClass()) {
            // If zip entry: compare
            return compareZipEntries((ZipEntry) obj1, (ZipEntry) obj2);
        }
        return 0; // don't know how to handle so don't change the order
    }

    /**
     * Compare two ZipEntry Object for natural case-insensitive order.
     */
    private static int compareZipEntries(ZipEntry zipEntry1, ZipEntry zipEntry2) {
        if (zipEntry1 == null) {
            return 1; // null-values are always last!
        } else if (zipEntry2 == null) {
            return -1; // non null values are smaller than nulls!
        }
        // Lowercasing with a fixed locale keeps the order case-insensitive and independent of the
        // default locale.
        String str1 = zipEntry1.toString().toLowerCase(Locale.ENGLISH);
        String str2 = zipEntry2.toString().toLowerCase(Locale.ENGLISH);
        return compareNaturalStrings(str1, str2);
    }

    /**
     * Compare two File Object for natural case-insensitive order.
     */
    private static int compareFiles(File file1, File file2) {
        // Check paths
        if (file1.equals(file2)) {
            return 0; // equal
        } else if (file1.isDirectory() && !file2.isDirectory() && file1.getParentFile().equals(file2.getParentFile())) {
            // If directory and non-directory (in same folder):
            // directory before files
            return -1;
        } else if (!file1.isDirectory() && file2.isDirectory() && file1.getParentFile().equals(file2.getParentFile())) {
            // If non-directory and directory (in same folder):
            // directory before files
            return 1;
        } else if (file1.equals(file2.getParentFile())) {
            // If file2 is in the directory of file1:
            // file1 before file2
            return -1;
        } else if (file2.equals(file1.getParentFile())) {
            // If file1 is in the directory of file2:
            // file2 before file1
            return 1;
        }

        // Compare names (both are file or directory)
        String str1 = file1.getPath().toLowerCase(Locale.ENGLISH);
        // This is reached for items in different folders, or for two items of the same kind. Case
        // is ignored in the full path.
        String str2 = file2.getPath().toLowerCase(Locale.ENGLISH);
        return compareNaturalStrings(str1, str2);
    }

    /**
     * Compares two strings character by character, treating runs of digits
     * (with an optional decimal point) as numbers.
     */
    private static int compareNaturalStrings(final String str1Param, final String str2Param) {
        // Handle '_' as ' '
        String str1 = str1Param.replace('_', ' ');
        String str2 = str2Param.replace('_', ' ');

        // Convert double-spaces to single
        while (str1.indexOf("  ") >= 0) {
            // A single pass turns three spaces into two, so repeat until no double space remains.
            // For example, "a   b" becomes "a  b", then "a b".
            str1 = str1.replaceAll("  ", " ");
        }
        while (str2.indexOf("  ") >= 0) {
            str2 = str2.replaceAll("  ", " ");
        }
        final int len1 = str1.length();
        final int len2 = str2.length();
        char chr1, chr2;
        int index1 = 0, index2 = 0;
        double nr1 = 0, nr2 = 0;

        // Loop until end of any string
        while (index1 < len1 && index2 < len2) {
            // Compare each char
            chr1 = str1.charAt(index1);
            chr2 = str2.charAt(index2);
            if (chr1 >= '0' && chr1 <= '9' && chr2 >= '0' && chr2 <= '9') {
                // Compare complete numbers
                double factor = 10;
                double divider = 1;
                do { // Get complete number
                    chr1 = str1.charAt(index1);
                    if (chr1 >= '0' && chr1 <= '9') {
                        // factor 10 builds the integer part. After a '.', factor 1 and a growing
                        // divider add fractions. For example, "3.14" gives 3, then 3 + 1/10 = 3.1,
                        // then 3.1 + 4/100 = 3.14.
                        nr1 = nr1 * factor + (chr1 - '0') / divider;
                        if (divider > 1) {
                            divider *= 10;
                        }
                    } else if (chr1 == '.' && factor == 10) {
                        // factor drops to 1, so a second '.' fails the factor == 10 test and ends
                        // the number.
                        factor = 1;
                        divider = 10;
                        // A '.' ends the number when the next character is not a digit. The index
                        // stays on the '.', so it is then compared as a plain character.
                        if (index1 + 1 < len1 && (str1.charAt(index1 + 1) < '0' || str1.charAt(index1 + 1) > '9')) {
                            // break loop because decimal point not followed by a digit
                            break;
                        }
                    } else {
                        break;
                    }
                } while (++index1 < len1);
                factor = 10;
                divider = 1;
                do { // Get complete number
                    chr2 = str2.charAt(index2);
                    if (chr2 >= '0' && chr2 <= '9') {
                        nr2 = nr2 * factor + (chr2 - '0') / divider;
                        if (divider > 1) {
                            divider *= 10;
                        }
                    } else if (chr2 == '.' && factor == 10) {
                        factor = 1;
                        divider = 10;
                        if (index2 + 1 < len2 && (str2.charAt(index2 + 1) < '0' || str2.charAt(index2 + 1) > '9')) {
                            // break loop because decimal point not followed by a digit
                            break;
                        }
                    } else {
                        break;
                    }
                } while (++index2 < len2);
                // Compare numbers
                if (nr1 > nr2) {
                    return 1;
                } else if (nr1 < nr2) {
                    return -1;
                } else if (nr1 == nr2 && index1 != index2) {
                    // Same numbers but different format, for example "12" and "12.0"
                    return index2 - index1;
                }
                // Reset the accumulators for the next digit run. chr1 and chr2 now hold the
                // characters that stopped each scan, and the check below compares them.
                nr1 = nr2 = 0;
            }
            // Outside numbers, characters compare by UTF-16 code value, so the result is their
            // difference.
            if (chr1 != chr2) {
                return chr1 - chr2;
            }
            index1++;
            index2++;
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return len1 - len2;
    }
}
