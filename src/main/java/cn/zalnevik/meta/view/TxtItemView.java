package cn.zalnevik.meta.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.DateUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.OptionsPopup;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.File;

public class TxtItemView extends MetaItemView
        implements View.OnClickListener, View.OnLongClickListener {

    public TxtItemView(Context context, ReaderPrefs reader, ItemCallback cb) {
        super(context, reader, cb);
    }

    /**
     * The cases follow the order of the entries in R.array.txt_options: open, rename, delete,
     * share. Any other index does nothing. The popup is anchored below whichever view triggered
     * it, either the menu button or the whole row on a long press.
     */
    private void showMenu(View view) {
        OptionsPopup popup = new OptionsPopup(this.getContext());
        popup.setLabelsRes(R.array.txt_options);
        popup.setOptionListener(new OptionsPopup.OptionListener() {
            @Override
            public void onItemSelected(int index) {
                switch (index) {
                    case 0:
                        callback.onOpen(item.getUrl());
                        break;

                    case 1:
                        showRenameDialog();
                        break;

                    case 2:
                        showDeleteDialog();
                        break;

                    case 3:
                        callback.onShare(item.getUrl());
                        break;
                }
            }
        });
        popup.showBelowView(view);
    }

    /**
     * Only the item id is passed, under the key "id".
     */
    private void openReader() {
        Intent intent = new Intent(context, TxtReadActivity.class);
        intent.putExtra("id", item.getId());
        context.startActivity(intent);
    }

    /**
     * This runs from the superclass constructor, before this class's constructor body. The row is
     * its own click and long-click listener.
     */
    @Override
    public void initListeners() {
        this.menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });
        this.setOnClickListener(this);
        this.setOnLongClickListener(this);
    }

    @Override
    public void rename(String name) {
        titleView.setText(name);
        // The old id is captured before setId overwrites it, because both DAOs need it to
        // drop the old rows.
        int oldBookId = item.getId();
        FileUtils.renameFile(item.getDir() + "/" + item.getName(), name);

        // The URL is built from the new name, in the same form that becomes the item's url.
        String sign = "file://" + item.getDir() + "/" + name;
        int newBookId = sign.hashCode();

        TaskDao.getInstance().deleteTask(oldBookId);
        item.setId(newBookId);
        item.setUrl(sign);
        item.setName(name);
        TaskDao.getInstance().saveTask(item);

        // The old book row is read before it is deleted, so its other fields are carried into the
        // row inserted under the new id. Its type is set to 4.
        BookInfo book = BookDao.getInstance().getById(oldBookId);
        BookDao.getInstance().deleteById(oldBookId);
        book.setBookId(newBookId);
        book.setType(4);
        book.setUrl(sign);
        book.setName(name);
        BookDao.getInstance().insertBook(book);
    }

    /**
     * This runs inside the superclass constructor. A missing book triggers removeItem(true), which
     * drops the task record, notifies onRemove and deletes the file, and the return skips filling
     * the views.
     */
    @Override
    public void bindData() {
        int id = item.getId();
        BookInfo book = BookDao.getInstance().getById(id);
        if (book == null) {
            this.removeItem(true);
            return;
        }

        // Flavours other than reader and book downloader get a fixed cover image.
        if (!AppFlavor.isReader() && !AppFlavor.isBookDownloader()) {
            coverView.setImageResource(R.mipmap.arg);
        }

        titleView.setText(item.getName());
        menuButton.setImageResource(R.drawable.ic_more_vert_black_24dp);

        String filename = item.getDir() + "/" + item.getName();
        File file = new File(filename);
        String time = DateUtils.formatDate(item.getUpdatedAt());
        // The info line reads "<size> | <date>". If the file no longer exists on disk, the size
        // part shows the "deleted" string.
        String size = file.exists() ? FileUtils.formatSize(file.length()) :
                ResourceUtils.getString2(R.string.deleted);
        infoView.setText(size + " | " + time);

        // The title is looked up by the book id and its chapter count. The chapter line is set
        // only when a title comes back; otherwise the layout's default text stays.
        String txt = CatalogDao.getInstance().queryTitle(id, book.getChapterCount());
        if (txt != null) {
            chapterView.setText(ResourceUtils.getFormattedString(R.string.chapter_of_book, txt));
        }
    }

    @Override
    public void deleteRecord() {
        // The task is deleted by its URL key, whereas rename deletes it by id.
        TaskDao.getInstance().deleteByKey(item.getUrl());
    }

    @Override
    public void showRenameDialog() {
        EditDialog dialog = new EditDialog(getContext());
        dialog.setTitle(R.string.rename);
        dialog.setFirstText(this.item.getName());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                rename(dialog.getFirstText());
            }

            @Override
            public void onNegative() {
            }

            @Override
            public void onNeutral() {
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        openReader();
    }

    @Override
    public boolean onLongClick(View view) {
        showMenu(view);
        return true;
    }
}
