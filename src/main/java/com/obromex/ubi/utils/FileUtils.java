/*
 * Writes and archives text logs on external storage under the public Downloads directory.
 * appendLogLine adds each line to every file in the Modus subfolder, and zipLogFiles packs those
 * files into ModusLog.zip in the same folder. appendLogLine skips that archive, so later lines
 * never land inside it. getModusDirectory creates the folder when needed, while listModusFiles and
 * zipLogFiles only read its path. IOExceptions raised while writing are logged and swallowed; only
 * the close calls in the finally blocks can still throw to the caller.
 */
package com.obromex.ubi.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Creates fileName in Downloads, or truncates it if it exists, and writes data followed by a
     * line separator. The File is returned even when writing failed, because the catch only logs,
     * so the result alone does not show whether the content was written.
     */
    public static File writeFileToDownloads(String fileName, String data) throws IOException {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(root, fileName);
        FileOutputStream fos = null;
        PrintWriter out = null;
        try {
            file.createNewFile();
            file.setReadable(true);
            fos = new FileOutputStream(file);
            out = new PrintWriter(fos);
            out.println(data);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.d(AppUtils.class.getSimpleName(), e.getMessage());
        } finally {
            if (out != null)
                out.close();
            if (fos != null)
                fos.close();
        }

        return file;
    }

    /**
     * Appends the line to every entry in the Modus directory except ModusLog.zip. log.txt is
     * created only when the directory is empty.
     */
    public static void appendLogLine(String line) throws IOException {
        // getModusDirectory returns null when the folder cannot be created; the line is then
        // dropped without any log.
        File root = getModusDirectory();
        if (root != null && root.exists()) {
            File[] logFiles = root.listFiles();
            // log.txt is created only for an empty folder. After that, lines go to whatever files
            // are present, and a subdirectory in the listing makes FileWriter fail, which
            // appendLineToFile logs before moving on to the next entry.
            if (logFiles != null && logFiles.length > 0) {
                for (File file : logFiles) {
                    if (!file.getName().equals("ModusLog.zip"))
                        appendLineToFile(file, line);
                }
            } else {
                File file = new File(root, "log.txt");
                file.createNewFile();
                file.setReadable(true);
                appendLineToFile(file, line);
            }
        }
    }

    /**
     * Opens the file in append mode, so existing content stays and data is added at the end,
     * followed by the platform line separator from newLine.
     */
    private static void appendLineToFile(File file, String data) throws IOException {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file, true);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write(data);
            bufferedWriter.newLine();
            bufferedWriter.close();
            fileWriter.close();
        } catch (IOException e) {
            Log.e("MODUS_LOG", e.getMessage());
        } finally {
            if (bufferedWriter != null)
                bufferedWriter.close();
            if (fileWriter != null)
                fileWriter.close();
        }
    }

    public static File getModusDirectory() {
        // The path is the Modus folder inside public Downloads under the external storage root.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Modus");
        if (root.exists()) {
            return root;
        } else {
            // mkdirs also creates any missing parent folders; when it fails, the method returns
            // null and callers must check for it.
            if (root.mkdirs()) {
                return root;
            }
        }
        return null;
    }

    /**
     * Unlike getModusDirectory, this never creates the folder, so it returns whatever listFiles
     * gives for the current state of the folder.
     */
    private static File[] listModusFiles() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Modus");
        return root.listFiles();
    }

    /**
     * Rebuilds ModusLog.zip from scratch, with one flat entry per file named by the file's base
     * name. The listing is taken before the archive stream is opened, and opening that stream
     * truncates any earlier archive.
     */
    public static void zipLogFiles() throws IOException {
        // Buffer size for the input stream; copyStream uses its own buffer of the same size.
        int BUFFER = 3000;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            File[] files = listModusFiles();
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/Modus");
            BufferedInputStream stream = null;
            // File treats the leading slash as part of a child name, so the path is
            // Modus/ModusLog.zip and getName() returns ModusLog.zip, which the skip test compares
            // against.
            File zipFile = new File(root, "/ModusLog.zip");
            fos = new FileOutputStream(zipFile);
            zipFile.createNewFile();
            zipFile.setReadable(true);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));

            // The listing may contain an earlier ModusLog.zip, which is skipped so the archive is
            // never packed into itself. files is null when the directory is
            // missing, and the loop then throws a NullPointerException that the catch logs.
            for (File file : files) {
                if (file.getName().equals(zipFile.getName()))
                    continue;
                // fis always holds the current file's stream, so the finally block can still close
                // it if copying throws partway through.
                fis = new FileInputStream(file.getAbsolutePath());
                stream = new BufferedInputStream(fis, BUFFER);

                String fileName = fileNameFromPath(file.getAbsolutePath());
                ZipEntry entry = new ZipEntry(fileName);
                zipOut.putNextEntry(entry);
                copyStream(stream, zipOut);
                stream.close();
                fis.close();
            }
            zipOut.close();
            fos.close();
        } catch (Exception e) {
            Log.e("MODUS_LOG", e.getMessage());
        } finally {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Keeps the text after the last '/'. For example, "/a/Modus/log.txt" gives "log.txt". A path
     * without '/' comes back whole, because lastIndexOf returns -1 and substring then starts at 0.
     */
    private static String fileNameFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes only the count bytes read each time, so a short last read such as 1200 of 3000 adds
     * no stale bytes. The streams stay open, and the caller closes them; putNextEntry ends the
     * previous entry.
     */
    private static void copyStream(BufferedInputStream in, ZipOutputStream out) throws IOException {
        byte[] buffer = new byte[3000];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Children are deleted before the node itself because File.delete fails on a non-empty
     * directory. The result of delete is ignored, so a failed deletion goes unreported.
     */
    public static void deleteRecursively(File node) {
        if (node.isDirectory())
            for (File child : node.listFiles())
                FileUtils.deleteRecursively(child);
        if (node.delete()) {
        }
    }
}
