/*
 * Archives a crash log folder into a timestamped zip and then empties its crash subfolder.
 * saveCrashInfo builds the zip path under saveDir and calls zipFiles on logPath. Only when zipping
 * succeeds does it call clearCrashDir, so an IOException leaves the crash files in place. zipFiles
 * writes one entry for a single file, or walks a directory with listRelativePaths and writes one
 * entry per file or empty folder. Failures are logged through Logger and printed, then either
 * rethrown or swallowed.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CrashFileUtils {

    public static boolean enabled = false;

    /**
     * Never throws: any IOException from zipping is logged and printed, and in that case
     * clearCrashDir is skipped.
     */
    public static void saveCrashInfo(String logPath, String saveDir) {

        final StringBuilder fileNameBuilder;
        // A new formatter is made on every call, under a lock on the class. The name has second
        // resolution, so two calls within the same second produce the same zip path, and the later
        // one overwrites the earlier archive.
        synchronized (CrashFileUtils.class) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
            fileNameBuilder = new StringBuilder(sdf.format(new Date()));
        }
        fileNameBuilder.append(".zip");
        final String fileName = fileNameBuilder.toString();
        // Example: saveDir /data/crash gives /data/crash/<timestamp>.zip, joined with the platform
        // separator.
        final String zipPath = saveDir + File.separator + fileName;
        try {
            zipFiles(logPath, zipPath);
            // Runs only if zipFiles returned without throwing, and clears just the xCrash
            // subfolder of logPath, not the whole archived tree.
            clearCrashDir(logPath);
        } catch (IOException e) {
            Logger.log("Exception", "saveCrashInfo fail !!!", e);
            e.printStackTrace();
        }
    }

    /**
     * Compresses a local file or directory into the zip file at zipPath.
     *
     * @throws IOException
     */
    public static void zipFiles(String sourcePath, String zipPath) throws IOException {
        final File sourceFileOrDir = new File(sourcePath);

        if (!sourceFileOrDir.exists()) {
            throw new IOException("File or directory " + sourceFileOrDir.getAbsolutePath() + " doesn't exist.");
        }

        // A missing zip file is created together with its parent folders; an existing one is
        // reused, and its content is replaced when the output stream opens.
        final File zipFile = new File(zipPath);
        if (!zipFile.exists()) {
            File parent = zipFile.getParentFile();
            // A null parent means zipPath has no folder part, for example a bare name.zip.
            if (parent == null) {
                throw new IOException("The ParentFile of " + sourcePath + " is null.");
            } else if (!parent.exists() && !parent.mkdirs()) {
                throw new IOException("Zip folder " + parent.getAbsolutePath() + " can't be created.");

            }
            if (!zipFile.createNewFile()) {
                throw new IOException("Zip file " + zipPath + " can't be created.");
            }
        }

        // A 2048-byte copy buffer, reused for every entry.
        final byte[] buffer = new byte[1024 * 2];

        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileOutputStream = new FileOutputStream(zipFile);
            zipOutputStream = new ZipOutputStream(fileOutputStream);

            // A single file becomes one entry named by its file name, with no folder prefix.
            if (sourceFileOrDir.isFile()) {
                zipOutputStream.putNextEntry(new ZipEntry(sourceFileOrDir.getName()));
                fileInputStream = new FileInputStream(sourceFileOrDir.getAbsolutePath());

                int length;
                while ((length = fileInputStream.read(buffer)) > 0) {
                    zipOutputStream.write(buffer, 0, length);
                }
            } else {
                List<String> pathList = listRelativePaths(sourceFileOrDir);

                for (String relativePath : pathList) {
                    zipOutputStream.putNextEntry(new ZipEntry(sourceFileOrDir.getName() + File.separator + relativePath));

                    // Folder entries are not read; only file paths open an input stream, which is
                    // closed after each copy.
                    if (!relativePath.endsWith(File.separator)) {
                        fileInputStream = new FileInputStream(sourceFileOrDir.getAbsolutePath() + File.separator + relativePath);
                        int length;
                        while ((length = fileInputStream.read(buffer)) > 0) {
                            zipOutputStream.write(buffer, 0, length);
                        }
                        fileInputStream.close();
                    }
                }
            }

            // Closes the stream left open by the single-file branch; in the directory branch it
            // was already closed inside the loop, and a second close of a FileInputStream has no
            // effect.
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            // putNextEntry closes the previous entry itself, so only the last entry needs closing
            // here; when no entry was opened this does nothing.
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            Logger.log("Exception", "Compress crash info fail !!!", e);
            e.printStackTrace();
            // the caller keeps the crash files that were not archived
            throw e;
        } finally {
            // Streams close innermost first; a failure while closing is only logged, so it never
            // replaces an exception already propagating from the try block.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException tmp) {
                Logger.log("Exception", "Close output stream fail !!!", tmp);
                tmp.printStackTrace();
            }
        }
    }

    /**
     * Lists the files and empty directories under rootFile, relative to it.
     * Empty directories end with the file separator.
     */
    public static List<String> listRelativePaths(File rootFile) {
        // Walks the tree depth-first with an explicit stack instead of recursion, so results
        // follow listFiles and stack order and are not sorted.
        final List<String> pathList = new ArrayList<>();

        // A plain file yields just its own name.
        if (rootFile.isFile()) {
            pathList.add(rootFile.getName());
            return pathList;
        }

        Stack<File> stack = new Stack<>();
        if (rootFile.isDirectory()) {
            // listFiles returns null on an I/O error; then the root contributes nothing and the
            // list is empty, as it also is for a path that does not exist.
            File[] files = rootFile.listFiles();
            if (files != null) {
                for (File f : files) {
                    stack.push(f);
                }
            }
        }

        while (!stack.isEmpty()) {
            File child = stack.pop();
            if (child.isFile()) {
                // Strips the root's absolute path plus one separator character, e.g. root /x/logs
                // and child /x/logs/xCrash/a.txt give xCrash/a.txt.
                pathList.add(child.getAbsolutePath().substring(rootFile.getAbsolutePath().length() + 1));
            } else if (child.isDirectory()) {
                File[] files = child.listFiles();

                // A folder whose listing is null is recorded as empty, exactly like one with no
                // children.
                if (files == null || files.length == 0) {
                    pathList.add(child.getAbsolutePath().substring(rootFile.getAbsolutePath().length() + 1) + File.separator);
                } else {
                    for (File file : files) {
                        stack.push(file);
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * Deletes only the direct children of logPath/xCrash and keeps the xCrash folder itself.
     * Delete results are ignored, so non-empty subfolders simply remain. If the path is not a
     * folder it is deleted itself, which does nothing when it is absent.
     */
    public static void clearCrashDir(String logPath) {
        String crashPath = logPath + File.separator + "xCrash";
        final File file = new File(crashPath);
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File tmp : files) {
                tmp.delete();
            }
        } else {
            file.delete();
        }
    }
}
