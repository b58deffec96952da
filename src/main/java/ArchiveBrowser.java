/*
 * Walks through image pages one at a time, in comparator order, across folders and zip, cbz, rar
 * or cbr archives. The cursor is currentFile plus siblingFiles and index, and, while a zip is
 * open, zipFile, zipEntries and entryIndex. nextPage and previousPage call stepForward or
 * stepBackward until an image is reached, and openFile rebuilds the sibling list and opens any
 * archive it lands on. Archives that ZipFile cannot read are unpacked by an external tool into
 * numbered temp slots recorded in extractedDirs, which must be set first. The archive's own
 * position is saved in previousState so restorePrevious can return there once navigation leaves
 * the extracted tree.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

/**
 * A mutable navigation cursor; the private constructor only builds the snapshot kept in
 * previousState.
 */
final class ArchiveBrowser
{
    File currentFile;
    File[] siblingFiles;
    /**
     * Position of currentFile in siblingFiles, found by comparing absolute paths; when nothing
     * matches, the search stops on the last element.
     */
    private int index;
    ZipFile zipFile;
    ZipEntry[] zipEntries;
    /**
     * Both counters are -1 until an archive has been opened; closeArchive resets them to 0.
     */
    int entryIndex = -1;
    int entryCount = -1;
    private File anchorFile;  // directory an archive was extracted to
    private File markerFile;  // upper bound of the extracted tree
    /**
     * 0 means moving forward and 1 means moving backward; it is also used as a multiplier, so
     * direction * (n - 1) picks the first element going forward and the last going backward.
     */
    private int direction = 0;
    private Comparator comparator = new NaturalOrderComparator();
    /**
     * Stays null until ensureExtractor runs; any non-null value makes later ensureExtractor calls
     * return true without probing again.
     */
    private String extractorCommand;
    /**
     * Selects the argument layout in extractArchive: 1 runs 7z x, 2 runs the local 7z.exe through
     * cmd, and 4 runs the unrar e command.
     */
    private int extractorType;
    /**
     * Position at the archive itself, saved before stepping into its extracted directory, so that
     * leaving the tree can restore it.
     */
    private ArchiveBrowser previousState = null;
    int openCount;
    /**
     * Set by detachZipFile so closeArchive drops its references without closing a ZipFile handed
     * out to a caller.
     */
    private boolean keepZipOpen;

    /**
     * Slot i pairs with the temp directory uncompress<i> and holds the archive extracted there.
     * null marks a free slot, and new File("") marks a slot whose leftover directory could not be
     * deleted.
     */
    File[] extractedDirs ;

    final void setExtractedDirs(File[] extractedDirs)   {
        this.extractedDirs = extractedDirs;
    }
    public final boolean hasPreviousState()    {   return previousState != null;   }
    private static void printLine(String s)    {   System.out.println(s);  }
    /**
     * Reopens the other cursor's file instead of sharing its ZipFile, so each instance has its own
     * handle. entryIndex is copied only when the reopen produced an open zip, and this instance's
     * own direction decides how openFile descends.
     */
    public final void copyFrom(ArchiveBrowser that) {
        openFile(that.currentFile);
        if (this.zipFile != null)   this.entryIndex = that.entryIndex;
        this.previousState = that.previousState;
        this.anchorFile = that.anchorFile;
        this.markerFile = that.markerFile;
    }
    private static void touch() {}
    /**
     * Clones the arrays so later sorting or reassignment on the live cursor cannot alter the
     * snapshot; siblingFiles must not be null here.
     */
    private ArchiveBrowser(File currentFile, File[] siblingFiles, int index, int direction, 
                            ZipFile zipFile, ZipEntry[] zipEntries, int entryCount, 
                            File anchorFile, File markerFile)  {
        this.currentFile = currentFile;
        this.siblingFiles = siblingFiles.clone();
        this.index = index;
        this.direction = direction;
        this.zipFile = zipFile;
        if (zipEntries != null) this.zipEntries = zipEntries.clone();
        this.entryCount = entryCount;
        this.anchorFile = anchorFile;
        this.markerFile = markerFile;
    }
    /**
     * Copies the snapshot's fields back but leaves entryIndex alone, and keeps the current
     * zipEntries when the snapshot has none. The result is always false.
     */
    private boolean restoreFrom(ArchiveBrowser that) {
        currentFile = that.currentFile;
        siblingFiles = that.siblingFiles.clone();
        index = that.index;
        direction = that.direction;
        zipFile = that.zipFile;
        if (that.zipEntries != null)  zipEntries = that.zipEntries.clone();
        entryCount = that.entryCount;
        anchorFile = that.anchorFile;
        markerFile = that.markerFile;
        return false;
    }
    public ArchiveBrowser() {}
    /**
     * Returns false when index is past the end of the array.
     */
    private boolean tryOpenAt(File[] siblingFiles, int index)   {   return (index < siblingFiles.length? openFile(siblingFiles[index]) : false);   }
    /**
     * For a zip entry, writes its bytes to a fixed image.tmp in a temp subdirectory and returns
     * that path, so each call overwrites the previous page. If the copy fails the partial file is
     * deleted, but the path is still returned. For a plain file it returns the file's own path.
     */
    public final String getImagePath()  {
        if (this.zipFile != null)   {
            String tmpDir = System.getProperty("java.io.tmpdir");
            if (!tmpDir.endsWith("/") && !tmpDir.endsWith("\\"))    tmpDir += File.separator;
            tmpDir += "Demanga";
            (new File(tmpDir)).mkdir();
            String file = tmpDir + File.separator + "image.tmp";     (new File(file)).deleteOnExit();
            try    {   copyStream(openStream(), new FileOutputStream(file));  }
            catch (Exception e)    {   (new File(file)).delete();  }
            return file;
        }
        else    {
            return currentFile.toString();
        }
    }
    /**
     * Builds text such as " - 001.jpg << vol1.cbz < Series": the entry name appears only while a
     * zip is open, and the parent name only when there is one. It returns "!" when no file is set.
     * An invalid entryIndex is swallowed, so only the file part is shown.
     */
    public final String describe()  {
        String description;
        if (currentFile == null)    {   description = "!";  }
        else    {   description = " - ";
            try {   if (zipFile != null)
                        description += zipEntries[entryIndex].getName() + " << ";
            }
            catch (Exception p) {}
            description += currentFile.getName();
            if (currentFile.getParentFile() != null)
                        description += " < " + currentFile.getParentFile().getName();
        }
        return description;
    }
    /**
     * The caller owns and must close the returned stream. null is returned for a directory, for a
     * missing current file, or on any failure.
     */
    public final InputStream openStream()   {
        try {
            if (zipFile != null)  return zipFile.getInputStream(zipEntries[entryIndex]);
            else if (currentFile == null || currentFile.isDirectory())  {  return null;  }
            else    return new FileInputStream(currentFile);
        }
        catch (Exception e) {   return null;    }
    }
    /**
     * Reads any entry by position without moving the cursor; returns null when no zip is open or
     * the index is bad.
     */
    public final InputStream openEntryStream(int index)   {
        try {
            if (zipFile != null)  return zipFile.getInputStream(zipEntries[index]);
            else  return null;
        }
        catch (Exception e) {   return null;    }
    }
    /**
     * For zip entries this is the entry's declared size, which ZipEntry reports as -1 when
     * unknown. Directories, a null file and failures give 0.
     */
    public final long getSize()    {
        try {       if (zipFile != null)  return zipEntries[entryIndex].getSize();
                    else if (currentFile == null || currentFile.isDirectory())  return 0;
                    else return currentFile.length();
        }
        catch (Exception e) {   return 0;    }
    }
    /**
     * Equal when both point at the same file and are either both outside a zip or both inside one
     * at the same entryIndex.
     */
    final boolean isSameAs(ArchiveBrowser that) {
        if (that != null && this.currentFile != null)
            if (this.currentFile.equals(that.currentFile)) 
                if (this.zipFile == null && that.zipFile == null) return true;
                else if (this.zipFile != null && that.zipFile != null && this.entryIndex == that.entryIndex) return true;
        return false;
    }
    /**
     * currentFile is replaced before any check, so a false return (no parent, or an unreadable
     * parent directory) still leaves the cursor on imageFile. Any other file, archive or not,
     * gives true.
     */
    final boolean openFile(File imageFile)  {
        File parentDirectory;
        File[] fileArray;
        if (imageFile == null)  return false;
        currentFile = imageFile;
        if ((parentDirectory = currentFile.getParentFile()) == null) {
            return false;
        }
        siblingFiles = parentDirectory.listFiles();
        if (siblingFiles == null)   return false;
        Arrays.sort(siblingFiles, comparator);

        // Going backward into a directory descends repeatedly into its last child until a file or
        // an empty directory is reached, so stepping back lands on the deepest last page.
        while (direction == 1)   {
            if (!(currentFile.isDirectory()) || (fileArray = currentFile.listFiles()).length <= 0)  break;
            siblingFiles = fileArray;
            Arrays.sort(siblingFiles, comparator);
            currentFile = siblingFiles[index = siblingFiles.length - 1];
            MangaViewer.logLine("loop " + currentFile.toString());
        }

        index = 0;
        while (index + 1 < siblingFiles.length && !sameAbsolutePath(siblingFiles[index], currentFile))  ++index;
        // An archive belonging to another file is closed. If it is the same file it stays open, so
        // openArchive below does nothing and the current entry is kept.
        if (zipFile != null && !currentFile.equals(new File(zipFile.getName())))  {
            closeArchive();
        }

        if (openArchive())  {
            // Start at the first entry going forward, at the last going backward
            entryIndex = direction * (entryCount - 1);
        }
        return true;
    }
    // Re-reads the files beside the current one; the open archive and entry stay as they are
    final void rescan() {
        File[] files;
        // Leaves everything unchanged when there is no parent directory or it cannot be listed.
        if (currentFile == null || currentFile.getParentFile() == null || (files = currentFile.getParentFile().listFiles()) == null)  return;
        Arrays.sort(files, comparator);
        siblingFiles = files;
        index = 0;
        while (index + 1 < siblingFiles.length && !sameAbsolutePath(siblingFiles[index], currentFile))  ++index;
    }
    /**
     * The marker is the anchor's path with a marker character appended; for a non-directory anchor
     * the parent path is used instead. restorePrevious compares the cursor against both paths with
     * the comparator.
     */
    private void setAnchor(File newAnchor)   {
        anchorFile = newAnchor.getAbsoluteFile();
        if (anchorFile.isDirectory())   markerFile = new File(anchorFile.getPath() + "\u263a");
        else    markerFile = new File(anchorFile.getParent() + "\u263a");
    }
    /**
     * Despite the name, with direction 0 this opens the first entry of the directory and with
     * direction 1 the last; it returns false for a null, a non-directory or an empty directory.
     */
    private boolean openLastIn(File aFile)   {
        if (aFile == null || !aFile.isDirectory())   {
            return false;
        }
        File[] fileArray = aFile.listFiles();
        if (fileArray.length <= 0) {
            return false;
        }
        Arrays.sort(fileArray, comparator);
        return openFile(fileArray[direction * (fileArray.length - 1)]);
    }
    /**
     * Returns false when the current file is not an archive or a zip is already open. A zip or cbz
     * is opened in place with sorted entries. Any failure, including every rar or cbr since those
     * always throw here, switches to extraction and enters the extracted directory.
     */
    private boolean openArchive()    {
        if (!isArchive() || zipFile != null)  return false;
        try {
            if (hasExtension("zip") || hasExtension("cbz")) {
                zipFile = new ZipFile(currentFile);
                keepZipOpen = false;
                if (zipFile == null)   throw new Exception();
                else {
                    entryCount = zipFile.size();
                    // An empty zip is closed and reported as not opened, without trying
                    // extraction.
                    if (entryCount == 0)    {   closeArchive();  return false;    }
                    MangaViewer.logLine("open " + openCount + " " + zipFile.getName());
                    zipEntries = new ZipEntry[entryCount];
                    Enumeration enumeration = zipFile.entries();
                    for (int i = 0; i < entryCount; i++)    zipEntries[i] = (ZipEntry) enumeration.nextElement();
                    Arrays.sort(zipEntries, comparator);
                    entryIndex = 0;
                    // Reading the first entry checks that the zip's content can be opened, not
                    // just its directory; if it cannot, control falls through to extraction.
                    InputStream first = zipFile.getInputStream(zipEntries[0]);
                    if (first == null)    throw new Exception();
                    first.close();
                    return true;
                }
            }
            else    throw new Exception();
        }
        catch (Exception e) {
            // The snapshot is taken after closeArchive, so its zip fields are cleared. If
            // extraction returned null, openFile(null) fails and the snapshot is dropped again.
            closeArchive();
            File dir = extractArchive(currentFile);
            previousState = new ArchiveBrowser(currentFile, siblingFiles, index, direction, zipFile, zipEntries,
                            entryCount, anchorFile, markerFile);
            if (openFile(dir)) {
                // The anchor is set only after openFile has moved into the directory. openLastIn
                // then picks the first or last extracted file, depending on the direction.
                setAnchor(dir);
                openLastIn(currentFile);
                return true;
            }
            previousState = null;
            return false;
        }
    }
    /**
     * Returns a non-empty temp directory holding the archive's contents, or null. An archive
     * already recorded in a slot reuses that slot's directory without running the tool again.
     */
    private File extractArchive(File file)   {
        if (file == null) return null;
        else if (!ensureExtractor()) return null;
        String archiveFilename = file.getAbsolutePath();

        int index=0;
        String tmpDir = System.getProperty("java.io.tmpdir") + File.separator + "Demanga";
        File dir;

        {   dir = new File(tmpDir);
            // Free slots may still have directories left over from earlier runs; each one is
            // deleted, and a slot whose directory survives deletion is marked taken with an empty
            // File.
            for (int i=0; i < extractedDirs.length; ++i)
                if (extractedDirs[i] == null)  {
                    File uncompress = new File(tmpDir + File.separator + "uncompress" + i);
                    if (!uncompress.exists())   {}
                    else if (deleteTree(uncompress))   {}
                    else extractedDirs[i] = new File("");
                }

            // Find the location for the extracted archive
            while (index < extractedDirs.length && !(file.equals(extractedDirs[index])))    ++index;
            if (index != extractedDirs.length)    {
                return new File(tmpDir + File.separator + "uncompress" + index);
            }

            // Not extracted yet: take the first free slot
            int freeIndex = 0;
            while (extractedDirs[freeIndex] != null)  {
                ++freeIndex;
                if (freeIndex >= extractedDirs.length)  break;
            }
            MangaViewer.logLine(freeIndex + "unz " + archiveFilename);
            try {
                if (!dir.exists() && !dir.mkdir())   return null;
                File uncompress = new File(tmpDir + File.separator + "uncompress" + freeIndex);
                // A directory that fails to delete is tried once more before the extraction gives
                // up.
                if (uncompress.exists() && !deleteTree(uncompress))   {
                    if(!deleteTree(uncompress))  {
                                    return null;
                    }
                }
                if (!uncompress.mkdir())   {
                    MangaViewer.logLine("mk " + uncompress.toString());
                    return null;
                }
                dir = uncompress;

                if (index == extractedDirs.length)  {
                    String[] extractArgs = null;
                    Map newEnvironment = new HashMap();

                    if (extractorType == 4)   extractArgs = new String[]{extractorCommand, "e",
                                "-ad", "-o+",
                                "-v-", archiveFilename};
                    else if (extractorType == 1)   {
                        extractArgs = new String[]{extractorCommand, "x", archiveFilename};
                    }

                    if (extractorType == 2) {
                        // Arguments are passed through environment variables to keep cmd from parsing them
                        String[] fakeArgs = new String[]{extractorCommand, "x", "-sccUTF-8", "-scsUTF-8", "\"" + archiveFilename + "\""};
                        newEnvironment.putAll(System.getenv());
                        // With five fake arguments this builds seven: cmd, /C, the command, then
                        // %JENV_1% through %JENV_4%, where JENV_4 holds the quoted archive path.
                        // cmd expands the variables itself.
                        String[] newArgs = new String[2 + fakeArgs.length];
                        newArgs[0] = "cmd";
                        newArgs[1] = "/C";
                        newArgs[2] = fakeArgs[0];
                        for (int j = 1; j < fakeArgs.length; ++j)   {
                            final String variableName = "JENV_" + j;
                            newArgs[2 + j] = "%" + variableName + "%";
                            newEnvironment.put(variableName, fakeArgs[j]);
                        }
                        extractArgs = newArgs;
                    }
                    // Runs inside the slot directory so the extracted files land there, with
                    // stderr merged into stdout.
                    ProcessBuilder pb = new ProcessBuilder(extractArgs);
                    
                    pb.directory(dir); pb.redirectErrorStream(true);
                    pb.environment().putAll(newEnvironment);
                    Process process = pb.start();
                    BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line; int stringCount = 0;
                    String extractedStrings[] = new String[300];
                    // All output is read before waitFor so the process cannot stall on a full
                    // pipe. Lines are echoed and collected, and the array doubles when full, for
                    // example from 300 to 600.
                    while ((line = input.readLine()) != null)   {
                        System.out.println(extractedStrings[stringCount++] = line);
                        
                        if (stringCount == extractedStrings.length) extractedStrings = (String[])resizeArray(extractedStrings, extractedStrings.length << 1);
                    }
                    input.close();
                    Arrays.sort(extractedStrings, comparator);

                    process.waitFor();

                    // Records the archive and frees the following slot, wrapping round, so the
                    // slots form a ring: with four slots, filling slot 3 clears slot 0 for the
                    // next archive.
                    extractedDirs[freeIndex] = file;
                    if (freeIndex == extractedDirs.length - 1)  extractedDirs[0] = null;
                    else                                        extractedDirs[freeIndex+1] = null;
                }
            }
            catch (Exception e) {   return null;    }

        }

        try {
            // An extraction that produced nothing counts as failure. If listing the directory
            // throws, the directory is deleted.
            if (dir.list().length == 0) {
                return null;
            }
            else {
                return dir;
            }
        }
        catch (Exception e) {   deleteTree(dir); return null; }
    }

    /**
     * Needs a saved previousState whose file exists and ends in .cbr or .rar. It writes the
     * extracted slot into a zip beside it, named without the four-character extension and with
     * trailing spaces trimmed, so "Vol 1 .cbr" becomes "Vol 1.zip". The original is deleted on
     * success.
     */
    final boolean repackToZip()
    {
        if (hasPreviousState() == false)  {
            return false;
        }

        String tmpDir = System.getProperty("java.io.tmpdir") + File.separator + "Demanga";
        File rar = previousState.currentFile;
        String rarFilename = rar.getAbsolutePath();
        int index = 0;
        while (index < extractedDirs.length && !(rar.equals(extractedDirs[index])))    ++index;
        File dir = new File(tmpDir + File.separator + "uncompress" + index);

        if (!rar.exists())  return false;
        else if (!(rarFilename.toLowerCase().endsWith(".cbr") || rarFilename.toLowerCase().endsWith(".rar")))    {
            return false;
        }
        String zipFilename = rarFilename.substring(0, rarFilename.length()-4);
        while (zipFilename.endsWith(" ")) zipFilename = zipFilename.substring(0, zipFilename.length()-1);
        zipFilename += ".zip";
        ZipOutputStream zos;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFilename));
            zos.setLevel(Deflater.BEST_COMPRESSION);
            try {
                // The prefix length adds one for the separator, so entry names are relative to the
                // slot directory.
                addToZip(dir, zos, dir.getAbsolutePath().length() + 1);
            }
            finally {
                zos.close();
            }
            rar.delete();
        } catch (FileNotFoundException e2) {
            return false;
        } catch (IOException e4) {
            new File(zipFilename).delete();
            return false;
        }

        // Frees the slot and points the saved position at the new zip, so leaving the tree returns
        // to the zip instead of the deleted archive.
        deleteTree(dir);
        extractedDirs[index] = null;

        previousState.currentFile = new File(zipFilename);
        previousState.siblingFiles[previousState.index] = previousState.currentFile;
        return true;
    }

    /**
     * Builds a new zip from the current one plus sibling .diff files sharing its name before the
     * last "[". Entries named like a diff file are replaced by that file. For example,
     * "Vol1[en].zip" with "Vol1[fix].diff" produces "Vol1[en,fix].zip" in the same folder. Any
     * failure is silently ignored.
     */
    final void mergeDiffs() {
        try {
            final int maxDiffs = 20;
            // 508 * 128 = 65024 bytes, shared by every copy loop below.
            final int maxBufferSize = 508*128;
            final byte buffer[] = new byte[maxBufferSize];

            String zipFilename = currentFile.getName();
            String compareToName = zipFilename.substring(0, zipFilename.lastIndexOf("["));
            String mergedFilename = currentFile.getAbsolutePath().substring(0, currentFile.getAbsolutePath().lastIndexOf("]"));

            // Room for 20 diff files; the arrays stay null-terminated because the loops below stop
            // at the first null.
            File diffFiles[] = new File[maxDiffs];
            int numDiffs = 0;
            File file;

            siblingFiles = currentFile.getParentFile().listFiles();
            Arrays.sort(siblingFiles, comparator);
            for (File currentSibling : siblingFiles) {
                file = currentSibling;
                MangaViewer.logLine(zipFilename = file.getName());
                if (!zipFilename.startsWith(compareToName)) continue;
                else if (!zipFilename.toLowerCase().endsWith(".diff")) continue;
                else  {
                    diffFiles[numDiffs++] = file;
                    // length - 6 drops the trailing "].diff", so "Vol1[fix].diff" contributes
                    // "fix".
                    mergedFilename = mergedFilename + "," + zipFilename.substring(zipFilename.lastIndexOf("[") + 1, zipFilename.length() - 6).toLowerCase();
                }
            }

            ZipInputStream zis = new ZipInputStream(new FileInputStream(currentFile));
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(mergedFilename + "].zip")));
            ZipEntry ze;
            boolean toBeCopied;

            while ((ze = zis.getNextEntry()) != null) {
                zipFilename = ze.getName();
                toBeCopied = true;  for (File currentFile : diffFiles)  {
                    if (currentFile == null)    break;  else if (currentFile.getName().equals(zipFilename)) {
                        toBeCopied = false;  break;
                    }
                }
                if (!toBeCopied)   continue;
                // putNextEntry also closes the previous entry, so no explicit closeEntry is needed
                // in this loop.
                zos.putNextEntry(new ZipEntry(zipFilename));
                for (int readBytes; (readBytes = zis.read(buffer)) > 0; )   zos.write(buffer, 0, readBytes);
            }
            zis.close();

            for (int i=0; i < diffFiles.length; ++i)   {
                if (diffFiles[i] == null)   break;
                InputStream currentIn = new FileInputStream(diffFiles[i]);
                zos.putNextEntry(new ZipEntry(diffFiles[i].getName()));
                for (int readBytes; (readBytes = currentIn.read(buffer)) > 0; )   zos.write(buffer, 0, readBytes);
                zos.closeEntry();   currentIn.close();
            }

            zos.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Steps forward until the cursor is on a png, jpg or jpeg file or entry. If it runs out, it
     * reopens the starting file and restores its entry, so a failed call leaves the page
     * unchanged.
     */
    final boolean nextPage() {
        File oldFile = currentFile;
        int oldIndex = entryIndex;
        direction = 0;
        do  {
            if (!stepForward()) {
                openFile(oldFile);
                if (zipFile != null)    entryIndex = oldIndex;
                return false;
            }
        }   while (!isImage());
        return true;
    }

    /**
     * Mirrors nextPage going backward. direction is reset to 0 on both exits so later openFile
     * calls do not descend into the last child.
     */
    final boolean previousPage() {
        File oldFile = currentFile;
        int oldIndex = entryIndex;
        direction = 1;
        do  {
            if (!stepBackward()) {
                openFile(oldFile);
                if (zipFile != null)    entryIndex = oldIndex;
                direction = 0;
                return false;
            }
        }   while (!isImage());
        direction = 0;
        return true;
    }

    /**
     * Tries in order: entering an archive at its first entry, advancing inside the open zip, then
     * leaving the archive (and the extracted tree if past it). After that it tries a directory's
     * first child, then the next sibling, and finally climbing until some ancestor has a next
     * sibling.
     */
    private boolean stepForward()   {
        direction = 0;
        if (currentFile == null) return false;
        else if (openArchive())                     return true;
        else if (isArchive() && zipFile != null &&
                 ++entryIndex < entryCount)         return true;
        // The archive is closed before restoring, so a snapshot with cleared zip fields leaves no
        // stale handle.
        closeArchive();     restorePrevious();
        
        // Set the direction
        direction = 0;
        if (openLastIn(currentFile)) return true;
        else if (index + 1 < siblingFiles.length) {
            currentFile = siblingFiles[++index];
            return true;
        }
        // Climb up until a directory has a next sibling
        File parentDir;
        // Each openFile(parentDir) sets index to the parent's position among its own siblings; the
        // loop climbs while that position is the last one.
        do  {
            if ((parentDir = currentFile.getParentFile()) == null)   return false;
            direction = 0;  openFile(parentDir);
        }   while (index + 1 == siblingFiles.length);
        tryOpenAt(siblingFiles, ++index);
        return true;
    }
    /**
     * Entering an archive backward starts at its last entry. Otherwise it moves to the previous
     * sibling and descends to its last item. From a first sibling it moves onto the parent
     * directory itself, with direction briefly 0 so openFile does not descend into it again.
     */
    private boolean stepBackward()  {
        direction = 1;
        if (currentFile == null)    return false;
        else if (openArchive())     {   entryIndex = entryCount - 1;    return true; }
        else if (isArchive() && zipFile != null &&
                 --entryIndex >= 0)                 return true;
        closeArchive();     restorePrevious();

        direction = 1;      // Set the direction
        if (index > 0)  {
            currentFile = siblingFiles[--index];
            openLastIn(currentFile);    
            return true;
        }
        File parentDir;
        if ((parentDir = currentFile.getParentFile()) == null)   return false;
        direction = 0;  openFile(parentDir);   direction = 1;
        return true;
    }
    // Leaving the extracted tree returns to the archive it came from
    private boolean restorePrevious()   {
        // A path sorting after the marker lies past the end of the extracted tree, and one at or
        // before the anchor lies before its start. Either way the cursor goes back to the
        // archive's own position and the snapshot is discarded.
        if (previousState != null && comparator.compare(currentFile, markerFile) > 0)  {
            restoreFrom(previousState);   closeArchive();   previousState = null;
            return true;
        }
        else if (previousState != null && comparator.compare(currentFile, anchorFile) <= 0)  {
            restoreFrom(previousState);   closeArchive();   previousState = null;
            return true;
        }
        return false;
    }
    /**
     * The caller becomes responsible for the returned ZipFile and should hand it back to
     * closeZipFile.
     */
    public final ZipFile detachZipFile()     {
            keepZipOpen = true;     return zipFile;
    }
    /**
     * Closes the given handle only when it is not the zip currently open here, compared by name;
     * otherwise nothing happens and keepZipOpen stays set.
     */
    public final void closeZipFile(ZipFile imageZipFile) {
        if (zipFile == null || !imageZipFile.getName().equals(zipFile.getName()))   {
            MangaViewer.logLine("close " + imageZipFile.getName());
            try    {  imageZipFile.close();  }
            catch (IOException e)   {}
            keepZipOpen = false;
        }
    }
    /**
     * Clearing the flag first makes closeArchive really close the handle.
     */
    public final void release()  {
        keepZipOpen = false;
        closeArchive();
    }
    /**
     * The fields are cleared even when the handle is kept open, so the cursor always ends outside
     * any zip.
     */
    private void closeArchive() {
        if (zipFile != null && !keepZipOpen)  {
            try {
                MangaViewer.logLine("closez " + zipFile.getName());
                zipFile.close();
            }
            catch (IOException e)   {
            }
        }
        zipEntries = null;
        zipFile = null;
        entryIndex = entryCount = 0;
    }
    /**
     * An open zip counts as an archive regardless of extension, since the current file is then
     * that zip.
     */
    private boolean isArchive() {
        return currentFile != null && !currentFile.isDirectory() &&
               (zipFile != null || hasExtension("zip") || hasExtension("cbz") ||
                hasExtension("rar") || hasExtension("cbr"));
    }
    /**
     * While a zip is open, the current entry's name is tested first; if it does not match, the
     * archive's own name is tested. For "a.png" inside "vol.cbz", hasExtension("png") and
     * hasExtension("cbz") are both true. A directory entry gives false.
     */
    private boolean hasExtension(String extension)  {
        if (currentFile == null || currentFile.isDirectory()) return false;
        if (zipFile != null) {
            if (zipEntries[entryIndex].isDirectory())   return false;
            else if (zipEntries[entryIndex].getName().toLowerCase().endsWith("." + extension.toLowerCase()))      return true;
        }
        if (currentFile.getName().toLowerCase().endsWith("." + extension.toLowerCase()))    return true;
        return false;
    }
    private boolean isImage()    {
        return hasExtension("png") || hasExtension("jpg") || hasExtension("jpeg");
    }
    /**
     * Compares absolute path strings only, with no canonicalisation, so different spellings of the
     * same file count as different.
     */
    private static boolean sameAbsolutePath(File a, File b) {
        if (a == null || b == null) return false;
        try {
            if (!(a.getAbsolutePath().equals(b.getAbsolutePath())))
                return false;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    /**
     * Off Windows it probes 7z, unrar, then unrar-free by starting each one, since start throws
     * when a program is missing. Failing that, it writes and runs an apt-get install script in
     * xterm and probes 7z again. On Windows it uses 7z.exe and its dll from the jar directory, or
     * downloads them.
     */
    private boolean ensureExtractor()   {
        if (extractorCommand != null)   return true;
        else    {
            extractorCommand = "";    extractorType = 0;
        }
        if (!System.getProperty("os.name").toLowerCase().startsWith("win"))    {
            try {   new ProcessBuilder("7z").start().waitFor();
                extractorCommand = "7z";      extractorType = 1;    return true;
            }
            catch (Exception e) {
                try {   new ProcessBuilder("unrar").start().waitFor();
                    extractorCommand = "unrar";      extractorType = 4;    return true;
                }
                catch (Exception e3) {
                    try {   new ProcessBuilder("unrar-free").start().waitFor();
                        extractorCommand = "unrar-free";      extractorType = 4;    return true;
                    }
                    catch (Exception e2) {
                        try {
                            extractorCommand = "";
                            File scriptFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "DeManga.7z.installer.sh");
                            BufferedWriter scriptWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(scriptFile)));
                            scriptWriter.write("#!bin/bash\n");
                            scriptWriter.write("echo 'This script will install 7zip'\n");
                            scriptWriter.write("echo 'this script location: " + scriptFile.toString() + "'\n");
                            scriptWriter.write("sudo apt-get update\n");
                            scriptWriter.write("sudo apt-get install p7zip-full\n");
                            scriptWriter.close();
                            scriptFile.setExecutable(true);
                            new ProcessBuilder("xterm", "-hold", "-e", "bash", scriptFile.getPath()).start().waitFor();

                            try {   new ProcessBuilder("7z").start().waitFor();
                                extractorCommand = "7z";      extractorType = 1;    return true;
                            }
                            catch (Exception e4) {
                            }
                        }
                        catch (Exception e5) {
                        }
                        return false;
                    }
                }
            }
        }
        
        File libPath = getJarDirectory();
        String localPath = (libPath.isFile()? libPath.getParentFile().getPath() : libPath.getPath()) + File.separator;
        String filename = localPath + "7z.exe";
        if ((new File(filename)).exists() && (new File(filename.substring(0, filename.length()-3) + "dll")).exists()) {
            extractorCommand = filename;      extractorType = 2;
            return true;
        }
        try
        {
            ZipInputStream zis;

            zis = new ZipInputStream((new URL("https://www.downloads.example/7z.zip")).openConnection().getInputStream());
            ZipEntry ze1 = zis.getNextEntry();
            // The first entry is copied without closing the zip stream so the second entry can
            // still be read; the second copy then closes it.
            copyAndCloseOutput(zis, new FileOutputStream(new File(localPath + ze1.getName())));
            ZipEntry ze2 = zis.getNextEntry();
            copyStream(zis, new FileOutputStream(new File(localPath + ze2.getName())));

            extractorCommand = filename;      extractorType = 2;
            return true; 
        }
        catch (Exception e2) {
        }
        return false;
    }

    /**
     * For a class loaded from a jar, the URL looks like jar:file:/x/app.jar!/ArchiveBrowser.class.
     * Dropping "jar:" and everything from the jar name onward gives file:/x/. For a plain class
     * file that step throws and the class file's own path is returned; the last resort is the
     * working directory.
     */
    private File getJarDirectory()  {
        File library;
        String thisClass = this.getClass().getResource("/" + this.getClass().getName().replaceAll("\\.", "/") + ".class").toString();
        try {
            library = new File((new java.net.URL(thisClass.substring(4).replaceFirst("/[^/]+\\.jar!.*$", "/"))).toURI());
        }
        catch (Exception e1)    {
            try {
                String path = ((new URL(thisClass)).toURI()).getPath();
                library = new File(path);
            }
            catch (Exception e)    {
                library = new File((new File("")).getAbsolutePath());
            }
        }
        return library;
    }
    private boolean deleteDir(File dir) {
        if (dir.isDirectory())  {
            return deleteTree(dir);
        }
        return dir.delete();
    }
    /**
     * Depth-first; it stops at the first child that cannot be deleted and returns false, leaving
     * the rest in place. A plain file is simply deleted.
     */
    private boolean deleteTree(File dir)    {
        if (dir.isDirectory())  {
            String[] children = dir.list();
            for (int i=0; i < children.length; ++i) {
                boolean success = deleteTree(new File(dir, children[i]));
                if (!success)   return false;
            }
        }
        return dir.delete();
    }
    /**
     * Recurses into subdirectories but skips __MACOSX, and deletes thumbs.db and .DS_Store files
     * from disk instead of adding them. A path such as /tmp/x/uncompress2/sub/01.jpg becomes entry
     * sub/01.jpg. Any failure is rethrown as an IOException.
     */
    private void addToZip(File dir, ZipOutputStream zos, int prefixLength) throws IOException   {
        try {
            String children[] = dir.list();
            for (int i = 0; i < children.length; i++)   {
                File file = new File(dir, children[i]);
                if (file.isDirectory()) {
                    if (!file.getName().equals("__MACOSX")) addToZip(file, zos, prefixLength);
                }
                else    {
                    if ((file.getName().toLowerCase().compareTo("thumbs.db") == 0 || file.getName().endsWith(".DS_Store")) && file.isFile())    {
                        file.delete();
                        continue;
                    }
                    try (FileInputStream in = new FileInputStream(file)) {
                        zos.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(prefixLength)));

                        final byte[] zipBuf = new byte[0x10000];
                        for (int len = 0; (len = in.read(zipBuf)) != -1; )   zos.write(zipBuf, 0, len);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }
    private File getLicenseFile()   {
        return new File(getJarDirectory().toString() + File.separator + "DeManga.License.txt");
    }
    /**
     * When the license file exists and was last touched more than 15 days ago (1000*60*60*24*15 =
     * 1,296,000,000 ms, which fits in an int), a jar is downloaded to the temp directory and
     * launched with ":u" and the jar directory. The file is then touched. A failed download
     * returns false without touching it, so the next call tries again. With no license file it
     * returns true.
     */
    final boolean checkLicense()   {
        if (getLicenseFile().exists())
            try     {
                if (System.currentTimeMillis() - getLicenseFile().lastModified() > 1000*60*60*24*15)   {
                    File outFile = new File(System.getProperty("java.io.tmpdir"), "DeManga.jar");
                    try     {
                        String newLocalVersion = "http://downloads.example/DeManga.jar";
                        InputStream is = (new URL(newLocalVersion)).openConnection().getInputStream();
                        copyStream(is, new FileOutputStream(outFile));
                        try     {
                            new ProcessBuilder("java", "-jar", outFile.toString(), ":u", getJarDirectory().toString()).start();
                        }
                        catch (Exception x) {}
                    }
                    catch (Exception e) {
                        return false;
                    }
                }
                getLicenseFile().setLastModified(System.currentTimeMillis());
            }
            catch (Exception e) {
            }
        return true;
    }
    /**
     * Creates a new array of the same component type and copies the overlapping prefix; growing
     * from 300 to 600 keeps all 300 elements and leaves the rest null.
     */
    private static Object resizeArray (Object oldArray, int newSize) {
       int oldSize = Array.getLength (oldArray);
       Class elementType = oldArray.getClass().getComponentType();
       Object newArray = Array.newInstance (elementType,newSize);
       int preserveLength = Math.min(oldSize,newSize);
       if (preserveLength > 0)
          System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
       return newArray;
    }

    /* Copies data from the input stream to the output stream until the input stream is exhausted
    and then closes both streams
    */
    @SneakyThrows
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            final byte[] buffer = new byte[88888];
            for (int readBytes; (readBytes = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, readBytes);
            }
        }
        finally {
            if (in != null) {   in.close();   }

            if (out != null) {  out.close();  }
        }
    }

    /**
     * Leaves the input open so a ZipInputStream can move on to its next entry afterwards.
     */
    @SneakyThrows
    private static void copyAndCloseOutput(InputStream in, OutputStream out) {
        try {
            final byte[] buffer = new byte[88888];
            for (int readBytes; (readBytes = in.read(buffer)) != -1; )
                out.write(buffer, 0, readBytes);
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Leaves the output open so the caller can keep writing to it.
     */
    @SneakyThrows
    public static void copyAndCloseInput(InputStream in, OutputStream out) {
        try    {
            final byte[] buffer = new byte[88888];
            for (int readBytes; (readBytes = in.read(buffer)) != -1; )
                out.write(buffer, 0, readBytes);
        }
        finally    {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Streams the whole file through SHA-256 and returns 64 uppercase hex digits, also printing
     * them.
     */
    private static String sha256Hex(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(f);

        byte[] dataBytes = new byte[1024];
        int nread = 0;
        while ((nread = fis.read(dataBytes)) != -1)
            md.update(dataBytes, 0, nread);
        byte[] mdbytes = md.digest();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mdbytes.length; i++)
            sb.append(Integer.toHexString(0x100 | (0xFF & mdbytes[i])).substring(1));
        System.out.println("Hex format : " + sb.toString().toUpperCase());
        return sb.toString().toUpperCase();
    }
}
