/*
 * Puts native .so libraries on the device in two ways: it extracts them from an APK zip into a
 * directory, or it downloads a single library over HTTP into the app's data directory. Extraction
 * keeps the entries whose second path segment matches the ABI chosen by
 * ApkInfoUtil.chooseByX86andArm, and it writes them flat into the target directory by file name.
 * The download path builds a URL from soServer and Build.CPU_ABI and hands it to downloadFile,
 * which streams the response body to disk.
 */
package com.alnovio.cooperationyoda.container.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alnovio.cooperationyoda.container.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SoLibUtil {

    private static final String TAG = "SoLibUtil";

    /**
     * The .so server that downloadSo fetches from; a run points it at another address.
     */
    public static String soServer = "http://192.168.56.2:8081";


    /**
     * Returns true only if every matching entry copied. A failed copy turns the result false but
     * the scan goes on, and an IOException while reading the zip also returns false.
     */
    public static boolean releaseSoFile(Context context, File apkPath, String dstDir) {
        String cpu_architect = ApkInfoUtil.chooseByX86andArm(context);

        Logger.d(TAG, "cpu_architect " + cpu_architect);

        boolean releaseResult = true;
        try {
            ZipFile zipFile = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {

                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                String zipEntryName = zipEntry.getName();
                if (!zipEntryName.endsWith(".so")) {
                    continue;
                }

                // "lib/x86/libfoo.so" splits into ["lib", "x86", "libfoo.so"], so pathDirs[1] is
                // the ABI folder; an entry at the root or directly under one folder has two or
                // fewer segments and is skipped.
                String[] pathDirs = zipEntryName.split("/");
                if (pathDirs.length <= 2) {
                    continue;
                }

                Logger.d(TAG, "zipEntryName= " + zipEntryName);
                Logger.d(TAG, Arrays.toString(pathDirs));

                // Only an exact "x86" from the chooser selects x86 entries; any other result takes
                // the armeabi-v7a entries.
                if (TextUtils.equals(cpu_architect, "x86")) {
                    if (pathDirs[1].equals(cpu_architect)) {
                        Logger.d(TAG, zipEntryName);
                        Logger.d(TAG, "cpu_architect= " + cpu_architect);
                        // The copy is called before the && so a previous failure cannot
                        // short-circuit it; every matching library is still written.
                        releaseResult = releaseSoFile(dstDir, zipFile, zipEntry) && releaseResult;
                        Logger.d(TAG, "copy so " + releaseResult);
                    }
                } else {
                    if (pathDirs[1].equals("armeabi-v7a")) {
                        Logger.d(TAG, zipEntryName);
                        Logger.d(TAG, "cpu_architect= " + cpu_architect);
                        releaseResult = releaseSoFile(dstDir, zipFile, zipEntry) && releaseResult;
                        Logger.d(TAG, "copy so " + releaseResult);
                    }
                }
            }
            zipFile.close();


        } catch (IOException e) {
            e.printStackTrace();
            releaseResult = false;
        }
        return releaseResult;
    }

    private static boolean releaseSoFile(String dstDir, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        InputStream inputStream = zipFile.getInputStream(zipEntry);
        // Because only the last path segment is kept, two entries with the same file name in
        // different folders write to the same file, and the later one wins.
        File newSoFile = new File(dstDir, parseSoFileName(zipEntry.getName()));
        Logger.d(TAG, String.format("newSoFile:%s", newSoFile.getAbsolutePath()));
        return FileUtils.copyToFile(inputStream, newSoFile);
    }

    /**
     * "lib/armeabi-v7a/libfoo.so" gives "libfoo.so"; with no slash lastIndexOf returns -1 and the
     * whole name is kept.
     */
    private static String parseSoFileName(String zipEntryName) {
        int i = zipEntryName.lastIndexOf("/");
        return zipEntryName.substring(i + 1);
    }


    /**
     * Returns null when the ABI is "armeabi", when the so directory already holds any file, or
     * when the download fails; a File comes back only after a fresh download.
     */
    public static File downloadSo(Context context){
        if(TextUtils.equals("armeabi", Build.CPU_ABI)){
            return null;
        }
        String local = context.getApplicationInfo().dataDir + File.separator + "so";
        File localSo = new File(local);

        if(!localSo.exists()){
            localSo.mkdir();
        }
        Log.d(TAG, Build.CPU_ABI);

        // Any file in the directory counts as already present, so the download happens only while
        // the directory is empty.
        if(localSo.listFiles().length==0){

            try {
                // The URL has the form soServer + "/so/" + CPU_ABI + "/" + the fixed library name,
                // and the file is saved under that same name.
                return downloadFile(String.format("%s/so/%s/libzegoliveroom.so", soServer, Build.CPU_ABI), local + File.separator + "libzegoliveroom.so");
            }catch (Exception e){
                // A broken download leaves no partial library, so the next call fetches it again.
                new File(local + File.separator + "libzegoliveroom.so").delete();
                return null;
            }

        }
        return null;
    }

    /**
     * A status other than 200 returns null without creating the file; the body is copied in
     * 1024-byte chunks until read returns -1.
     */
    public static File downloadFile(String path, String file) throws Exception {
        URL url = new URL(path);
        //得到连接对象
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(5000);
        // getResponseCode sends the request and waits for the status, and the 5-second connect
        // timeout applies to this call.
        int resCode = con.getResponseCode();
        if (resCode == HttpURLConnection.HTTP_OK) {
            //得到服务器返回的流（字节流）
            InputStream is = con.getInputStream();
            File fi = new File(file);
            //创建一个文件输出流对象
            FileOutputStream fos = new FileOutputStream(fi);
            byte[] bytes = new byte[1024];
            int len = -1;
            //从服务器的流中读取数据写入到文件输出流中，循环读，读到-1结束
            while ((len = is.read(bytes)) != -1) {
                fos.write(bytes, 0, len);
            }
            //刷新
            fos.flush();
            fos.close();
            is.close();

            return fi;
        }
        return null;
    }

}
