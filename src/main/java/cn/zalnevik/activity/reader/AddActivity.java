package cn.zalnevik.activity.reader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.R;
import cn.zalnevik.backup.BookNavigator;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.browser.manager.OneShotFlags;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.reader.adapter.BookmarkAdapter;
import cn.zalnevik.reader.bean.BookRecord;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AddActivity extends BaseViewActivity implements BookmarkAdapter.ClickCallback {
    private ImageView pickButton;
    private ListView listView;
    private List<BookRecord> books;
    private BookmarkAdapter adapter;

    private void saveBook(BookRecord book) {
        OneShotFlags.getInstance().markBooksChanged();
        String filePath = book.getBookName();
        int hashCode = filePath.hashCode();
        String cacheDir = book.getBookId();
        ReaderPrefs prefs = new ReaderPrefs();
        prefs.setId(hashCode);
        prefs.setUrl(filePath);
        prefs.setName(cacheDir);
        prefs.setType(4);
        prefs.setDir(new File(filePath.replace("file://", "")).getParent());
        prefs.setComplete(true);
        TaskDao.getInstance().saveTask(prefs);
        BookInfo info = new BookInfo();
        info.setBookId(hashCode);
        info.setUrl(filePath);
        info.setName(cacheDir);
        info.setType(4);
        BookDao.getInstance().insertBook(info);
    }

    /**
     * Builds a record from a file already copied into the book folder, saves it, and places it
     * first in the list as selected.
     */
    private void addBookFromPath(String path) {
        File file = new File(path);
        String filename = file.getName();
        long offset = file.length();
        BookRecord book = new BookRecord();
        book.setBookId(filename);
        book.setBookName("file://" + path);
        book.setOffset(offset);
        book.setTotalSize(file.lastModified());
        book.setSelected(true);
        saveBook(book);
        books.add(0, book);
        adapter.setItems(books);
    }

    private void openBook(int position) {
        BookRecord book = books.get(position);
        saveBook(book);
        int bookId = book.getBookName().hashCode();
        BookNavigator.getInstance().openBook(this, bookId);
    }

    // Lists existing .txt files larger than 1 KB from the media store.
    private List<BookRecord> loadTxtFiles() {
        String[] projection = new String[]{BaseColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        List<BookRecord> records = new ArrayList<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        // The LIKE pattern keeps paths ending in .txt; size and existence are checked in Java
        // below.
        String selection = "_data like ?";
        Cursor cursor = this.getContentResolver().query(uri, projection, selection, new String[]{"%.txt"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int pathIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            do {
                final String filePath = cursor.getString(pathIndex);
                final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                BookRecord book = new BookRecord();
                book.setBookId(fileName);
                book.setBookName("file://" + filePath);
                long size = cursor.getLong(sizeIndex);
                book.setOffset(size);
                book.setTotalSize(new File(filePath).lastModified());
                // Files of 1024 bytes or less, and media-store rows whose file no longer exists,
                // are dropped, even though their record has already been built.
                if (size > 1024 && new File(filePath).exists()) {
                    records.add(book);
                }
            } while (cursor.moveToNext());
        }
        // A null cursor means nothing is listed; a non-null one is closed even when it had no
        // rows.
        if (cursor != null) {
            cursor.close();
        }
        HashSet<String> paths = loadExistingPaths();
        for (BookRecord record : records) {
            if (paths.contains(record.getBookName())) {
                record.setSelected(true);
            }
        }
        return records;
    }

    /**
     * Each stored task adds two strings, its URL and its directory joined to its name with a
     * slash, so a record can match either form.
     */
    private HashSet<String> loadExistingPaths() {
        List<ReaderPrefs> existing = TaskDao.getInstance().getAllTasks();
        HashSet<String> paths = new HashSet<>();
        for (ReaderPrefs prefs : existing) {
            paths.add(prefs.getUrl());
            paths.add(prefs.getDir() + "/" + prefs.getName());
        }
        return paths;
    }

    @Override
    public void click(View view) {
        // The row position comes from the view's tag; an already selected book is ignored, so a
        // second tap does not save again.
        int position = (Integer) view.getTag();
        BookRecord book = books.get(position);
        if (!book.isSelected()) {
            book.setSelected(true);
            saveBook(book);
            adapter.setItems(books);
        }
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.left_button);
        titleView = (TextView) findViewById(R.id.text_title);
        pickButton = (ImageView) findViewById(R.id.right_button);
        listView = (ListView) findViewById(R.id.list_view);
    }

    public void initListeners() {
        // Tints the pick button to match the current day or night mode.
        pickButton.setColorFilter(ResourceUtils.getColorForMode(AppState.isNightMode()));
        pickButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The chosen file comes back to onActivityResult under REQUEST_CHOOSE_FILE.
                IntentUtils.openFileChooser(AddActivity.this, "text/*");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap saves the book even if it was not selected, then opens it.
                AddActivity.this.openBook(position);
            }
        });
    }

    public void initList() {
        setBackButtonTitle(R.string.title_key_word);
        books = loadTxtFiles();
        adapter = new BookmarkAdapter(this, books, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored entirely, whatever the request code.
        if (data != null) {
            if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
                Uri sourceUri = data.getData();
                if (sourceUri != null) {
                    String sourceUrl = sourceUri.toString();
                    // Only the final name is kept: getName strips any directory part, so a segment
                    // of dir/a.txt becomes a.txt, and empty, "." or ".." names are refused, so the
                    // copy lands directly inside bookDir.
                    String fileName = UrlUtils2.getLastPathSegment(sourceUrl);
                    String baseName = fileName == null ? "" : new File(fileName).getName();
                    if (baseName.length() != 0 && !baseName.equals(".") && !baseName.equals("..")) {
                        String targetPath = StoragePaths.bookDir + "/" + baseName;
                        FileUtils.copyUriToFile(sourceUri, targetPath);
                        // Size and modification time are read from the copy at targetPath, not
                        // from the source.
                        addBookFromPath(targetPath);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book);
        initViews();
        initListeners();
        initList();
    }
}
