/*
 * Sends reading records and settings to a sync server as JSON and starts a restore from it. Record
 * lists come from HistoryDao or are built from arguments. They are turned into JSON objects,
 * wrapped in a {"type","array"} envelope and posted as bytes. No post is sent when no username is
 * configured. Most entry points also return at once when sync is off; some upload on a new thread
 * and others on the caller's thread.
 */
package cn.zalnevik.backup;

import android.net.Uri;
import android.text.TextUtils;

import cn.zalnevik.dao.HistoryDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.helper.WebAppUploader;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.AppFlavor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookRecordBackup {

    private static BookRecordBackup instance;

    public static BookRecordBackup getInstance() {
        if(instance == null) {
            synchronized (BookRecordBackup.class) {
                if(instance == null) {
                    instance = new BookRecordBackup();
                }
            }
        }
        return instance;
    }

    private BookRecordBackup() {}

    /**
     * This envelope is shared by every record upload: "type" names the payload kind and "array"
     * holds it. A JSONException is only printed, which leaves a partly filled object.
     */
    private JSONObject buildRecordJson(String t, JSONArray array) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", t);
            jsonObject.put("array", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void uploadRecords(List<Bookmark> list) {
        JSONArray history = toJsonArray(list);
        postBackup(buildRecordJson("record", history));
    }

    /**
     * The username is URL-encoded into the query together with the app flavor. The body is the
     * JSON text as bytes in the platform default charset. A null or empty username means nothing
     * is sent.
     */
    private void postBackup(JSONObject jsonObject) {
        String stringToPost = jsonObject.toString();
        String username = AppConfig.getInstance().getUsername();
        if(!TextUtils.isEmpty(username)) {
            String url = String.format("http://sync-server.example:8080/Downloader/PutBackup?username=%s&apptype=%s", Uri.encode(username), AppFlavor.flavor);
            new WebAppUploader().postMultipart(url, "", null, stringToPost.getBytes());
        }
    }

    /**
     * Each bookmark becomes an object with these fields: time from its create time, url from its
     * chapter name, type from its chapter index, title from its book title, other from its
     * content, and enable from its enabled flag. An entry whose puts throw is left out, because it
     * is appended only after all puts succeed.
     */
    private JSONArray toJsonArray(List<Bookmark> list) {
        JSONArray array = new JSONArray();
        for (Bookmark b : list) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("time", b.getCreateTime());
                obj.put("url", b.getChapterName());
                obj.put("type", b.getChapterIndex());
                obj.put("title", b.getBookTitle());
                obj.put("other", b.getContent());
                obj.put("enable", b.enabled);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Arguments are forwarded in order. So title becomes the bookmark's book title and main
     * becomes its content.
     */
    public void uploadRecordInBackground(final int type, final String url, final String title, final String main, final long time, final boolean enable) {
        if(AppConfig.getInstance().isSyncEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    buildAndUploadRecord(type, url, title, main, time, enable);
                }
            }.start();
        }
    }

    /**
     * Runs on the caller's thread. The type-5 record found for title and every record from
     * findByIcon(title) are sent with enable false.
     */
    public void uploadDisabledRecords(String title) {
        if(AppConfig.getInstance().isSyncEnabled()) {
            List<Bookmark> list = new ArrayList<>();
            Bookmark bookmark = HistoryDao.getInstance().find(5, title);
            list.add(bookmark);
            list.addAll(HistoryDao.getInstance().findByIcon(title));
            for (Bookmark b : list) {
                b.enabled = false;
            }
            uploadRecords(list);
        }
    }

    /**
     * Only the given bookmark is set to disabled; the findByIcon records keep their stored flags.
     */
    public void uploadRecordWithHistory(String title, Bookmark bookmark) {
        if(AppConfig.getInstance().isSyncEnabled()) {
            List<Bookmark> list = new ArrayList<>();
            bookmark.enabled = false;
            list.add(bookmark);
            list.addAll(HistoryDao.getInstance().findByIcon(title));
            uploadRecords(list);
        }
    }

    /**
     * The exported settings object is posted as it is, without a record envelope.
     */
    public void uploadSettings() {
        if(AppConfig.getInstance().isSyncEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    JSONObject jsonObject = BackupManager.getInstance().exportSettings(null);
                    postBackup(jsonObject);
                }
            }.start();
        }
    }

    /**
     * A null title becomes "" so that "other" is always a string. The single-record list is
     * uploaded on the caller's thread.
     */
    public void buildAndUploadRecord(final int type, final String url, final String media, final String title, final long time, final boolean note) {
        if(AppConfig.getInstance().isSyncEnabled()) {
            List<Bookmark> list = new ArrayList<>();
            Bookmark bookmark = new Bookmark();
            bookmark.setChapterName(url);
            bookmark.setBookTitle(media);
            bookmark.setCreateTime(time);
            bookmark.setChapterIndex(type);
            bookmark.setContent(title == null ? "" : title);
            bookmark.enabled = note;
            list.add(bookmark);
            uploadRecords(list);
        }
    }

    /**
     * Uses the same type-5 then type-3 lists as uploadRecentRecords, but every entry is sent with
     * enable false, on the caller's thread.
     */
    public void uploadClearedRecords() {
        if(AppConfig.getInstance().isSyncEnabled()) {
            List<Bookmark> list = new ArrayList<>();
            list.addAll(HistoryDao.getInstance().findByType(5));
            list.addAll(HistoryDao.getInstance().findByType(3));
            for (Bookmark b : list) {
                b.enabled = false;
            }
            uploadRecords(list);
        }
    }

    public void uploadRecentRecords() {
        if(AppConfig.getInstance().isSyncEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    List<Bookmark> list = HistoryDao.getInstance().findByType(5);
                    List<Bookmark> read = HistoryDao.getInstance().findByType(3);
                    list.addAll(read);
                    uploadRecords(list);
                }
            }.start();
        }
    }

    public void uploadCompletedRecords() {
        if(AppConfig.getInstance().isSyncEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    List<Bookmark> list = HistoryDao.getInstance().findByType(4);
                    uploadRecords(list);
                }
            }.start();
        }
    }

    /**
     * Not gated by the sync setting; only an empty username skips it. The GET URL is handed to
     * BackupManager to perform the restore.
     */
    public void downloadBackup() {
        String username = AppConfig.getInstance().getUsername();
        if(!TextUtils.isEmpty(username)) {
            String url = String.format("http://sync-server.example:8080/Downloader/GetBackup?username=%s&apptype=%s", Uri.encode(username), AppFlavor.flavor);
            BackupManager.getInstance().restoreFromSource(url);
        }
    }

    /**
     * Not gated by the sync setting. The top-level "all" object holds two entries: a record
     * envelope with types 3, 5 and 4 in that order, then the exported settings. A JSONException
     * stops the method before anything is posted.
     */
    public void uploadFullBackup() {
        JSONObject top = new JSONObject();
        try {
            top.put("type", "all");
            JSONArray array = new JSONArray();
            List<Bookmark> bookmarks = HistoryDao.getInstance().findByType(3);
            List<Bookmark> recent = HistoryDao.getInstance().findByType(5);
            bookmarks.addAll(recent);
            List<Bookmark> completed = HistoryDao.getInstance().findByType(4);
            bookmarks.addAll(completed);
            JSONObject b = buildRecordJson("record", toJsonArray(bookmarks));
            array.put(b);
            JSONObject settings = BackupManager.getInstance().exportSettings(null);
            array.put(settings);
            top.put("array", array);
            postBackup(top);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
