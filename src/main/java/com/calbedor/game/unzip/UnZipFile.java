/*
 * Extracts every zip entry to disk, sending names ending in "apk" to one folder and all other
 * entries to the data folder. unZipFiles checks each target path with isInsideDir before opening
 * any stream. It reports bytes written, against the archive's on-disk size, at most once every 1.5
 * seconds. It returns the last apk path written, or an empty string when there was none or any
 * step failed.
 */
package com.calbedor.game.unzip;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("rawtypes")
public class UnZipFile {

    @SuppressWarnings("unchecked")
    public static String unZipFiles(String zipPath, String dataDir,
            String apkDir, UnzipProgressListener callBack) {
        String apkName = "";
        long unzipedLength = 0;
        long lasttime = System.currentTimeMillis();
        try {
            File archiveFile = new File(zipPath);
            File path = new File(dataDir);
            if (!path.exists()) {
                path.mkdirs();
            }
            ZipFile zipfile = new ZipFile(archiveFile);
            for (Enumeration enumeration = zipfile.entries();enumeration.hasMoreElements();) {
                ZipEntry zipentry = (ZipEntry) enumeration.nextElement();
                String zipEntryName = zipentry.getName();
                String outPathStr = dataDir;
                if (zipEntryName.endsWith("apk")) {
                    outPathStr = apkDir;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    // A '*' in an entry name becomes a path separator; replaceAll takes a regex,
                    // hence the escaped asterisk.
                    String outPath = (outPathStr + zipEntryName).replaceAll("\\*", "/");
                    // Entries that resolve outside their target folder, such as "../x", are
                    // skipped rather than failing the whole unzip.
                    if (!isInsideDir(outPathStr, outPath)) {
                        Log.e("unzip", "skip entry outside target folder: " + zipEntryName);
                        continue;
                    }
                    // Set only after the path check, so a skipped apk entry never becomes the
                    // result; a later apk entry replaces an earlier one.
                    if (zipEntryName.endsWith("apk")) {
                        apkName = apkDir + zipEntryName;
                    }
                    in = zipfile.getInputStream(zipentry);
                    // Parent folders are created first; an outPath with no '/' makes substring
                    // throw, ending in the empty-string return below.
                    File file = new File(outPath.substring(0,outPath.lastIndexOf('/')));
                    if (!file.exists()) {
                        file.mkdirs();
                    }// end if
                    // Directory entries end in '/', so after mkdirs their path already exists as a
                    // folder and nothing is written for them.
                    if (new File(outPath).isDirectory()) {
                        continue;
                    }// end if
                    long totalLength = archiveFile.length();
                    out = new FileOutputStream(outPath);
                    int len = 0 ;
                    byte[] buf = new byte[1024] ;
                    while ((len = in.read(buf)) != -1) {
                        Log.i("unzip", "============len="+ len);
                        out.write(buf, 0, len);
                        unzipedLength += len;
                        long nowtime = System.currentTimeMillis();
                          if (nowtime - lasttime > 1500) {
                                   lasttime = nowtime;
                                   callBack.run(totalLength, unzipedLength);
                             }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure on one entry abandons the whole archive; the finally block still
                    // closes that entry's streams.
                    zipfile.close();
                    return "";
                } finally {
                    if (in != null) {
                        in.close();
                    }// end if
                    if (out != null) {
                        out.close();
                    }// end if
                }// end try-finally
            }
            zipfile.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }// end try-catch
        Log.e("unzip", "******************解压完毕********************");
        return apkName;
    }

    /**
     * Accepts the target only if its canonical path is the base folder or lies beneath it, where
     * the base is outPathStr cut after its last '/'. For "/sdcard/" and entry "../x",
     * "/sdcard/../x" resolves to "/x", which does not start with "/sdcard/", so the entry is
     * rejected.
     */
    private static boolean isInsideDir(String outPathStr, String outPath) throws IOException {
        String baseStr = outPathStr.substring(0, outPathStr.lastIndexOf('/') + 1);
        String base = new File(baseStr.length() == 0 ? "." : baseStr).getCanonicalPath();
        String target = new File(outPath).getCanonicalPath();
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }
}
