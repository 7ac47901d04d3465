/*
 * Static file helpers that read raw resources and files, write bytes or text, copy streams,
 * delete, rename, and turn storage directories into Bookmark lists. listDirectory is the core of
 * the listing methods: it stores each entry's URL in chapterName, its icon in content, its size
 * (or -2 for a directory) in timestamp and a file flag in chapterIndex, then sorts the entries by
 * modification time. The list* wrappers choose a directory and an icon, then filter by file type.
 * Writers call ensureParentDir first, so missing folders get created. Most failures are printed
 * and reported as false or null rather than thrown.
 */
package cn.zalnevik.util;

import android.graphics.Bitmap;
import android.net.Uri;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.config.IconUrls;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.Bookmark;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件操作工具类
 */
public class FileUtils {



    /**
     *  读取文本文件
     * @param resId 文本文件R下的id
     * @return
     */
    public static String readRawText(int resId) {
        // A newline is appended after every line, so the result ends with a newline whenever the
        // resource has any lines. An IOException returns whatever was read before it.
        StringBuilder sb = new StringBuilder();
        try {
            InputStream inputStream = App.getAppContext().getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }



    /**
     * 大小格式化
     * @param size 字节数 -2->是文件夹
     * @return
     */
    public static String formatSize(long size) {
        // Negative sizes -3, -2 and -1 map to fixed string resources instead of a number. -2 is
        // the value listDirectory stores for directories.
        if(size == -3) {
            return ResourceUtils.getString2(R.string.text_calc_size);
        } else if(size == -2) {
            return ResourceUtils.getString2(R.string.text_dir);
        } else if(size == -1) {
            return ResourceUtils.getString2(R.string.text_calc_error);
        } else {
            // Prints at most one decimal and drops a trailing zero. 1536 bytes is below M, so
            // 1536/1024 = 1.5 gives "1.5K". 2048 gives "2K", and 500 gives "500B".
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            long K = 1024;
            long M = K * K;
            long G = M * K;

            if(size < K) {   //B
                return decimalFormat.format((double)size) + "B";
            } else if(size < M) {  //K
                return decimalFormat.format((double)size/K) + "K";
            } else if(size < G) {   //M
                return decimalFormat.format((double)size/M) + "M";
            } else {   //G
                return decimalFormat.format((double)size/G) + "G";
            }
        }
    }

    /**
     * 加载图片列表
     * @return 图片列表
     */
    public static List<Bookmark> listPictures() {

        List<Bookmark> list;

        // Both picture folders are merged before the re-sort below, so entries from the two
        // folders interleave by time.
        list = listDirectory(StoragePaths.picturesDir, "picture:", IconUrls.pictureIcon, false);
        list.addAll(listDirectory(StoragePaths.pictureDir, "picture:", IconUrls.pictureIcon, false));

        for (Bookmark bookmark : list) {
            if (bookmark.getChapterIndex() == 1) {
                bookmark.setContent(bookmark.getChapterName());
            }
        }

        //时间排序
        list = sortByTime(list, false);

        return list;
    }


    /**
     * 列出某文件目录下所有文件
     * @param dir 目录路径
     * @param reader 文件夹地址的前缀
     * @param icon 图标地址
     * @param isAz true 按时间升序 false 按时间降序
     * @return
     */
    public static List<Bookmark> listDirectory(String dir, String reader, String icon, boolean isAz) {
        List<Bookmark> list = new ArrayList<>();
        // listFiles returns null when the path is missing, is not a directory, or cannot be read.
        // An empty list is returned in that case.
        File[] files = new File(dir).listFiles();
        if(files == null) {
            return list;
        }

        for (File file : files) {
            // Bookmark fields are reused here: bookTitle is the file name, createTime is the
            // modification time, and content is the icon.
            Bookmark bookmark = new Bookmark();
            bookmark.setBookTitle(file.getName());
            bookmark.setCreateTime(file.lastModified());
            bookmark.setContent(icon);

            String url;
            int chapterIndex;
            long timestamp;

            if (file.isDirectory()) { //目录
                url = reader + "file://" + file.getAbsolutePath();
                chapterIndex = 0;
                timestamp = -2;
            } else { //文件
                url = "file://" + file.getAbsolutePath();
                chapterIndex = 1;
                timestamp = file.length();
            }
            bookmark.setChapterName(url);
            bookmark.setChapterIndex(chapterIndex);
            bookmark.setTimestamp(timestamp);
            list.add(bookmark);
        }

        //时间排序
        list = sortByTime(list, isAz);

        return list;
    }

    /**
     * 按时间排序
     * @param list
     * @param isAz true 按时间升序 false 按时间降序
     * @return
     */
    public static List<Bookmark> sortByTime(List<Bookmark> list, boolean isAz) {
        // With isAz true, a newer item compares as 1 and sorts later, giving ascending time order.
        // With false the signs flip, so the newest comes first. The list is sorted in place and
        // the same instance is returned.
        final int ascValue = isAz ? 1 : -1;
        final int descValue = isAz ? -1 : 1;
        Collections.sort(list, new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark bookmark, Bookmark t1) {
                return bookmark.getCreateTime() > t1.getCreateTime() ? ascValue : bookmark.getCreateTime() == t1.getCreateTime() ? 0 : descValue;
            }
        });
        return list;
    }


    /**
     * 复制Uri到文件
     * @param source
     * @param destFilePath
     */
    public static void copyUriToFile(Uri source, String destFilePath) {
        try {
            // Failures such as FileNotFoundException from openInputStream are IOExceptions and are
            // only printed. copyStreamToFile closes the stream it receives.
            copyStreamToFile(App.getAppContext().getContentResolver().openInputStream(source), destFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存图标到缓存
     * @param url
     * @param bitmap
     */
    public static void saveBitmapCache(String url, Bitmap bitmap) {
        // The bitmap is always re-encoded as JPEG at quality 100, whatever its source format.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] cache = byteArrayOutputStream.toByteArray();

        // The file name is the URL's hashCode inserted into iconFilePattern.
        // HtmlBuilder.buildHistoryPage rebuilds cover paths with the same pattern and hash, so
        // both places must keep the same naming rule.
        String filePath = String.format(StoragePaths.iconFilePattern, url.hashCode());

        // This uses StoragePaths.ensureDirectory for the icon folder, not this class's own method.
        // Nothing is written if it reports failure.
        boolean success = StoragePaths.ensureDirectory(StoragePaths.iconDir);
        if (success) {
            File file = new File(filePath);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(cache);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Flush and close still run after a failed write, as long as the stream was
                // opened.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 确保父目录存在
     * @param filePath
     * @return
     */
    private static boolean ensureParentDir(String filePath) {
        // Derives the directory from the file path, so writers can create it before opening the
        // file.
        return ensureDirectory(new File(filePath).getParent());
    }

    /**
     * 确保目录存在
     * @param path 目录路径
     */
    public static boolean ensureDirectory(String path) {
        // A path that already exists counts as success without any check that it is a directory.
        // Only a failed mkdirs returns false, and that case also shows a long toast.
        boolean isSuccess = true;
        File f = new File(path);
        if (!f.exists()) {
            isSuccess = f.mkdirs();
            if (!isSuccess) {
                ToastUtils.showLong(R.string.dl_cannot_create_storage);
            }
        }
        return isSuccess;
    }

    /**
     * 把字节写入文件 自动创建父目录
     * @param filePath 文件完整地址 filePath必定是文件 不会是目录
     * @param data
     */
    public static void writeBytesToPath(String filePath, byte[] data) {
        // When the parent directory cannot be created, the data is dropped; the toast from
        // ensureDirectory is the only signal.
        if (ensureParentDir(filePath)) {
            writeBytes(filePath, data, false);
        }
    }

    /**
     * 把字节写入文件
     * @param file
     * @param data
     * @param append 文件存在时 true追加 false覆盖
     */
    public static void writeBytes(String file, byte[] data, boolean append) {
        try {
            // append false truncates an existing file. The inner finally closes the stream even if
            // write throws. Any exception, including a missing directory, is printed and not
            // passed on.
            FileOutputStream fos = new FileOutputStream(file, append);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把文本写入文件
     * @param file
     * @param data
     * @param append
     */
    public static void writeText(String file, String data, boolean append) {
        // getBytes with no charset argument encodes with the platform default charset.
        writeBytes(file, data.getBytes(), append);
    }


    /**
     * Returns only the result of deleting the given path itself. Children are deleted depth-first
     * beforehand and their results are ignored, so a child that stays behind makes the final
     * folder delete return false. A null or nonexistent path returns false.
     */
    public static boolean deleteRecursively(File folder) {
        boolean isSuccess = false;
        try {
            if(folder != null && folder.isFile()) {
                isSuccess = folder.delete();
            } else if(folder != null && folder.isDirectory()) {
                File[] files = folder.listFiles();
                if(files == null || files.length == 0) {
                    isSuccess = folder.delete();
                } else {
                    int size = files.length;
                    for(int i=0; i<size; i++) {
                        deleteRecursively(files[i]);
                    }
                    isSuccess = folder.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 复制stream到文件
     * @param is
     * @param destFilePath
     * @return
     */
    public static boolean copyStreamToFile(InputStream is, String destFilePath) {

        if (is == null) {
            return false;
        }

        // The caller's stream is closed before returning false, so it is not left open when the
        // destination folder cannot be made.
        if (!ensureParentDir(destFilePath)) {
            StreamUtils.closeQuietly(is);
            return false;
        }

        boolean isSuccess = true;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(destFilePath);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // Copies in 1024-byte chunks until read returns -1. An empty stream produces an empty
            // file and still returns true.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, len);
            }

            // Streams are closed here on success and in the catch on failure.
            bufferedInputStream.close();
            bufferedOutputStream.close();
        } catch (IOException e) {
            isSuccess = false;
            StreamUtils.closeQuietly(bufferedInputStream);
            StreamUtils.closeQuietly(bufferedOutputStream);
        }
        return isSuccess;
    }


    /**
     * 删除文件
     * @param filePath
     */
    public static boolean deletePath(String filePath) {
        // Handles both single files and whole directory trees through deleteRecursively.
        return deleteRecursively(new File(filePath));
    }


    /**
     * 重命名文件
     * @param src 老文件地址
     * @param destName 新文件名
     * @return
     */
    public static boolean renameFile(String src, String destName) {
        File file = new File(src);
        boolean isSuccess = false;
        if (file.exists()) {
            // Only the name changes; the file stays in its parent directory. A missing source
            // returns false without attempting the rename.
            String destPath = file.getParent() + "/" + destName;
            isSuccess = file.renameTo(new File(destPath));
        }
        return isSuccess;
    }



    /**
     * 去掉 picture: 和 file:// 前缀 转成文件路径
     * @param url
     * @return
     */
    public static String cacheKeyOf(String url) {
        return UrlUtils2.decodeUrl(url.replace("picture:", "").replace("file://", ""));
    }


    /**
     * 列出网页文件 按时间排序
     * @return
     */
    public static List<Bookmark> listBooks() {
        // Lists web page files, newest first, with the page icon. Directory links get no prefix
        // because reader is empty.
        List<Bookmark> list = listDirectory(StoragePaths.pageDir, "", IconUrls.pageIcon, false);
        return list;
    }



    /**
     * 把文本写入文件 自动创建父目录
     * @param file 文件完整地址 filePath必定是文件 不会是目录
     * @param content
     */
    public static void writeTextSafe(String file, String content) {
        // Same flow as writeBytesToPath, but for text; nothing is written when the parent cannot
        // be created.
        if (ensureParentDir(file)) {
            writeText(file, content, false);
        }
    }


    /**
     * 列出下载文件 按时间排序
     * @return
     */
    public static List<Bookmark> listDownloads() {
        List<Bookmark> list = listDirectory(StoragePaths.downloadDir, "", IconUrls.downloadIcon, false);
        return list;
    }

    public static List<Bookmark> listDirectorySorted(String path) {
        // Turns a directory link from listDirectory back into a path and lists it oldest first,
        // with no icon. buildImageGallery uses each entry's chapterName as an image source.
        return listDirectory(cacheKeyOf(path), "", "", true);
    }


    /**
     * 读取文本文件
     * @param file 文件路径
     * @return
     */
    public static String readTextFile(String file) {
        InputStream inputStream = openFileStream(file);
        // Returns null when the file does not exist. Otherwise readStreamText reads the stream to
        // the end and closes it.
        return inputStream == null ? null : StreamUtils.readStreamText(inputStream);
    }

    /**
     * 列出视频文件 按时间排序
     * @return
     */
    public static List<Bookmark> listSupportedDocs() {
        List<Bookmark> list = listDirectory(StoragePaths.downloadDir, "", IconUrls.videoIcon, false);

        //过滤视频
        for (int i = list.size()-1; i >= 0; i--) {
            String url = list.get(i).getChapterName();
            if (!FileTypeUtils.isVideo(url)) {
                list.remove(i);
            }
        }

        return list;
    }


    /**
     * 打开文件流
     * @param path
     * @return
     */
    public static InputStream openFileStream(String path) {
        InputStream inputStream = null;
        try {
            File file = new File(path);
            // A missing file yields null rather than an exception. A FileNotFoundException on an
            // unreadable file is printed and also yields null.
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }


    /**
     * 列出音频文件 按时间排序
     * @return
     */
    public static List<Bookmark> listArchiveFiles() {
        List<Bookmark> list = listDirectory(StoragePaths.downloadDir, "", IconUrls.audioIcon, false);
        //过滤音频
        for (int i = list.size()-1; i >= 0; i--) {
            String url = list.get(i).getChapterName();
            if (!FileTypeUtils.isAudio(url)) {
                list.remove(i);
            }
        }
        return list;
    }



    public static boolean fileExists(String file) {
        File f = new File(file);
        return f.exists();
    }


    /**
     * 打开assets中的文件流
     * @param url
     * @return
     */
    public static InputStream openAssetStream(String url) {
        InputStream inputStream = null;
        try {
            inputStream = App.getAppContext().getAssets().open(url.substring("file:///meta_asset/".length()));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }


    /**
     * 列出TXT文件 按时间排序
     * @return
     */
    public static List<Bookmark> listTxtFiles() {
        // No icon is set here, unlike the other listings.
        List<Bookmark> list = listDirectory(StoragePaths.downloadDir, "", "", false);

        //过滤文档
        for (int i = list.size()-1; i >= 0; i--) {
            // Lower-casing makes the .txt match case-insensitive, so NOTE.TXT is kept.
            String url = list.get(i).getChapterName().toLowerCase();
            if (!url.endsWith(".txt")) {
                list.remove(i);
            }
        }

        return list;
    }

    /**
     * 以字节形式读取文件
     * @param file
     * @return
     */
    public static byte[] readFileBytes(String file) {
        byte[] bytes = null;
        try {
            // A missing or unreadable file gives null. readStreamBytes closes the stream after a
            // successful read.
            FileInputStream fileInputStream = new FileInputStream(new File(file));
            bytes = StreamUtils.readStreamBytes(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
