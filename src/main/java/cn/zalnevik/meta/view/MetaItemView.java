/*
 * A LinearLayout row that shows one stored ReaderPrefs item and gives subclasses hooks for its
 * behaviour. The constructor runs initViews, initListeners, bindData and applyTheme in that order,
 * so every hook after initViews can rely on the view fields being set. initListeners, bindData,
 * deleteRecord, onShow, onHide and onDismiss are empty here and are left for subclasses to fill.
 * The rename and delete dialogs pass the user's choice into rename and removeItem. removeItem
 * deletes the record, detaches the row while notifying the owner's callback, and deletes the file
 * only on request.
 */
package cn.zalnevik.meta.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.dao.TaskDao;
import cn.zalnevik.meta.prefs.ReaderPrefs;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.view.dialog.EditDialog;

import java.io.File;

public class MetaItemView extends LinearLayout {
    protected ItemCallback callback;
    protected Context context;
    protected ImageView coverView;
    protected ImageView menuButton;
    protected ReaderPrefs item;
    protected ProgressBar progressBar;
    protected TextView chapterView;
    protected TextView tagView;
    protected TextView infoView;
    protected TextView titleView;

    public MetaItemView(Context context, ReaderPrefs reader, ItemCallback cb) {
        super(context);
        this.context = context;
        this.item = reader;
        this.callback = cb;

        this.setTag(reader.getId());
        // bindData may already remove the row from inside this constructor, as TxtItemView does
        // when its book record is missing, so applyTheme can run on a row that has been removed.
        this.initViews();
        this.initListeners();
        this.bindData();
        this.applyTheme();
    }

    public void initListeners() {
    }

    /**
     * The old path is built from dir and the current name, so it must be read before setName
     * replaces the name. renameFile receives the bare new name, not a full path. The task record
     * is then saved under the same id with the new name.
     */
    public void rename(String name) {
        titleView.setText(name);
        FileUtils.renameFile(item.getDir() + "/" + item.getName(), name);
        item.setName(name);
        TaskDao.getInstance().saveTask(item);
    }

    /**
     * Order: the stored record goes first, then the row leaves its parent and the owner gets
     * onRemove, and only then is the file deleted if withFile is true. The delete dialog passes
     * true on confirm and false on its negative button.
     */
    public void removeItem(boolean withFile) {
        deleteRecord();
        removeFromParent();
        if (withFile) {
            deleteFile();
        }
    }

    public void bindData() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDismiss() {
    }

    public void deleteRecord() {
    }

    public void deleteFile() {
        // The file to delete is the downloaded one, named by the home page (the title) under the
        // search URL directory. File.delete returns false instead of throwing when nothing is there.
        String filename = item.getDir() + "/" + item.getName();
        File file = new File(filename);
        file.delete();
    }

    /**
     * The edit field starts with the current name. Only confirm acts: it reads the field's text at
     * that moment and passes it to rename, which subclasses may override. Negative and neutral do
     * nothing.
     */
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

    /**
     * The reader and book-downloader flavours use the layout that has a tag view, and every other
     * flavour uses the plain one. applyTheme dereferences titleView, infoView, tagView,
     * chapterView and menuButton without null checks, so both layouts must define those ids.
     */
    public void initViews() {
        int layout = (AppFlavor.isReader() || AppFlavor.isBookDownloader()) ?
                R.layout.layout_meta_item_withtag : R.layout.layout_meta_item;
        LayoutInflater.from(context).inflate(layout, this, true);

        coverView = this.findViewById(R.id.imageview_download_item_logo);
        titleView = this.findViewById(R.id.textview_download_item_title);
        infoView = this.findViewById(R.id.textview_download_item_info);
        tagView = this.findViewById(R.id.textview_download_item_tag);
        chapterView = this.findViewById(R.id.txt_last_chapter);
        progressBar = this.findViewById(R.id.progress_download);
        menuButton = this.findViewById(R.id.imageview_download_item_option);
    }

    /**
     * Confirm removes both the record and the file. The negative button still removes the record
     * and the row but keeps the file. Neutral leaves everything as it is.
     */
    public void showDeleteDialog() {
        EditDialog dialog = new EditDialog(getContext());
        dialog.setTitle(R.string.delete);
        dialog.showMessage(R.string.ask_delete);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                removeItem(true);
            }

            @Override
            public void onNegative() {
                removeItem(false);
            }

            @Override
            public void onNeutral() {
            }
        });
        dialog.show();
    }

    public void removeFromParent() {
        // The owner is told the item id before the row is detached.
        this.callback.onRemove(this.item.getId());
        // A row whose book is gone removes itself while it is still being built, before it has a parent.
        if (this.getParent() != null)
            ((ViewGroup) this.getParent()).removeView(this);
    }

    /**
     * One theme colour is applied to all four text views, and the same colour tints the menu icon
     * through a colour filter. The cover image is left untinted.
     */
    public void applyTheme() {
        int color = ResourceUtils.getThemeColor();
        this.titleView.setTextColor(color);
        this.infoView.setTextColor(color);
        this.tagView.setTextColor(color);
        this.chapterView.setTextColor(color);
        this.menuButton.setColorFilter(color);
    }

    /**
     * Implemented by whoever owns the list of rows. The row calls onRemove with the item id as it
     * leaves. TxtItemView's menu calls onOpen and onShare with the item URL.
     */
    public interface ItemCallback {
        void onUpdate();

        void onRemove(int jobId);

        void onOpen(String uri);

        void onShare(String uri);

        void onDetail(String uri);
    }

}
