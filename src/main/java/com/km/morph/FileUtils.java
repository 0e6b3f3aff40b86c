package com.km.morph;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * 复制资源到OpenCV_data文件夹
     *
     * @param context
     * @param rawId   R.raw.***
     * @return 资源在应用私有目录中的路径
     */
    public static String copyResourceToCache(Context context, int rawId) {
        // Always copies into the app-private "OpenCV_data" directory.
        return copyResourceToDir(context, rawId, "OpenCV_data");
    }

    /**
     * 复制资源到指定文件夹
     *
     * @param context
     * @param rawId       R.raw.***
     * @param dirName     需要复制到的目录地址
     * @return 资源文件在应用私有目录的路径
     */
    public static String copyResourceToDir(Context context, int rawId, String dirName) {
        // 准备复制流
        InputStream in = null;
        FileOutputStream out = null;
        // 获取资源文件
        String path = context.getResources().getString(rawId);
        // 获取资源文件名(用于创建文件)
        String fileName = path.substring(path.lastIndexOf("/") + 1);

        // The file name is whatever follows the last slash of the resource string, e.g.
        // "res/raw/a.xml" gives "a.xml".
        try {
            // 读取文件
            in = context.getResources().openRawResource(rawId);
            // 创建缓存目录
            File cacheDir = context.getDir(dirName, Context.MODE_PRIVATE);
            // 创建缓存文件
            File outFile = new File(cacheDir, fileName);
            // FileOutputStream truncates an existing file of the same name, so a repeated copy
            // overwrites it.
            out = new FileOutputStream(outFile);

            // Copies in 4 KB chunks, and only the bytes actually read are written from the last
            // chunk.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // 写缓存文件
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.close();
            out = null;
            // path points at the copied file only after the whole copy succeeds.
            path = outFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Left open only when the copy failed.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After an IOException this returns the resource string from getString rather than a
        // copied file path.
        return path;
    }

    /**
     * Prefers DCIM/Camera. Otherwise it takes the DCIM subfolder with the most entries, skipping
     * ".thumbnails" and "Facebook" case-insensitively. If neither applies it falls back to the
     * Pictures directory.
     */
    public static File findCameraDirectory() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File directoryWithCorrectName = new File(directory, "Camera");
        if (directoryWithCorrectName.exists() && directoryWithCorrectName.isDirectory()) {
            return directoryWithCorrectName;
        }
        File[] results = directory.listFiles();
        if ((results != null) && (results.length > 0)) {
            File winner = null;
            int maxFileNum = 0;
            // Pick the DCIM folder holding the most files, skipping thumbnails and Facebook
            for (File f : results) {
                // Strict > keeps the first folder on a tie. Empty folders never win because
                // maxFileNum starts at 0, and neither do folders that cannot be listed.
                File[] entries = f.listFiles();
                if (f.isDirectory() && entries != null && entries.length > maxFileNum
                        && !f.getName().equalsIgnoreCase(".thumbnails") && !f.getName().equalsIgnoreCase("Facebook")) {
                    maxFileNum = entries.length;
                    winner = f;
                }
            }
            if (winner != null) {
                return winner;
            }
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The files of one folder that the filter accepts, sorted by name; none for a missing folder.
     */
    public static List<File> listFiles(String dirPath, FilenameFilter filter) {
        File[] files = new File(dirPath).listFiles(filter);
        List<File> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            list.addAll(Arrays.asList(files));
        }
        return list;
    }

    /** Deletes everything inside the folder (subfolders too) and keeps the folder itself. */
    public static void clearDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                }
                file.delete();
            }
        }
    }

    /** Deletes the folder with everything inside it; a missing folder is left as it is. */
    public static void deleteDirectory(File dir) {
        clearDirectory(dir);
        dir.delete();
    }

}
