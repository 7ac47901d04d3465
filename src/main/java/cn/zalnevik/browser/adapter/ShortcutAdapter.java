/*
 * Lays out shortcut tiles from a Bookmark list held in a static field, so every adapter instance
 * shares that list with the static edit-mode flag and icon cache. Each tile shows the bookmark's
 * bookTitle as its label and an icon built from its content value. The icon is either a decoded
 * bitmap with rounded corners or a rounded color block carrying the label's first letter. Tapping
 * a tile opens an edit dialog in edit mode, and otherwise passes chapterName to the BrowserHost.
 * moveItem and removeItem change the list in memory; saveShortcuts and the tile's remove icon
 * write it back through BookmarkManager.
 */
package cn.zalnevik.browser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.browser.manager.BookmarkManager;
import cn.zalnevik.browser.view.BookmarkDialog;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.util.UrlUtils;
import cn.zalnevik.util.UrlUtils2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class ShortcutAdapter extends BaseAdapter {

    /**
     * Loaded when the class is first used and replaced only by reloadShortcuts; moveItem and
     * removeItem mutate this list in place.
     */
    private static List<Bookmark> shortcuts = BookmarkManager.getInstance().getColoredEntries();
    /**
     * Computed from the layout settings at class load; only clearIconCache recomputes it, so icons
     * drawn after a settings change need that call first.
     */
    private static float cornerRadius = getCornerRadius();
    /**
     * Keyed by the icon string. Fallback color blocks are cached too, so a bitmap that appears
     * later for the same key is not used until clearIconCache runs.
     */
    private static HashMap<String, Drawable> iconCache = new HashMap<>();
    private LayoutInflater inflater;
    /**
     * -1 means no selection; the tile at this position is drawn invisible.
     */
    private int selectedPosition = -1;
    private boolean nightMode;
    private BrowserHost navigator;
    private static boolean editMode = false;
    private Context context;

    public ShortcutAdapter(Context context, BrowserHost navigator, boolean nightMode) {
        this.context = context;
        this.navigator = navigator;
        this.nightMode = nightMode;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Returns the cached drawable for iconId if there is one. Otherwise it tries loadBitmap and
     * wraps the result in a RoundedBitmapDrawable; when no bitmap loads, it builds a
     * GradientDrawable in the default color. Either result is cached under iconId, and HashMap
     * accepts a null key.
     */
    private static Drawable createIcon(String iconId) {
        Drawable d;
        if (iconCache.containsKey(iconId)) {
            d = iconCache.get(iconId);
        } else {
            Bitmap bitmap = loadBitmap(iconId);
            if (bitmap != null) {
                RoundedBitmapDrawable df = RoundedBitmapDrawableFactory.create(App.getAppContext().getResources(), bitmap);
                d = df;
                df.setCornerRadius(cornerRadius);
                iconCache.put(iconId, d);
            } else {
                GradientDrawable dg = new GradientDrawable();
                dg.setCornerRadius(cornerRadius);
                int c = ResourceUtils.getColor(2131099694);
                // Only values starting with "#" are parsed as colors; a value Color.parseColor
                // rejects, such as "#zz", keeps the default color, while "#FF0000" gives red.
                if (!TextUtils.isEmpty(iconId) && iconId.startsWith("#")) {
                    try {
                        c = Color.parseColor(iconId);
                    } catch (Exception e) {
                    }
                }
                dg.setColor(c);
                d = dg;
                iconCache.put(iconId, d);
            }
        }
        return d;
    }

    /**
     * Returns null unless UrlUtils2.isHttpUrl accepts the id. Ids accepted by isMetaAsset are read
     * from the app's assets under "home/" plus the id's last path segment. Other ids are read from
     * the file path that StoragePaths.iconFilePattern gives when filled with the id's hashCode. An
     * undecodable or missing file, or any exception, yields null.
     */
    private static Bitmap loadBitmap(String iconId) {
        Bitmap bitmap = null;
        if (UrlUtils2.isHttpUrl(iconId)) {
            try {
                if (UrlUtils2.isMetaAsset(iconId)) {
                    InputStream is = App.getAppContext().getAssets().open("home/" + UrlUtils2.getLastPathSegment(iconId));
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        // Closing in finally releases the asset stream even when decoding throws.
                        is.close();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(String.format(StoragePaths.iconFilePattern, iconId.hashCode()));
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    public static void clearIconCache() {
        iconCache.clear();
        cornerRadius = getCornerRadius();
    }

    public static void reloadShortcuts() {
        shortcuts = BookmarkManager.getInstance().getColoredEntries();
    }

    public static void setEditMode(boolean status) {
        editMode = status;
    }

    public static boolean isEditMode() {
        return editMode;
    }

    /**
     * Picks the tile layout from the column setting: one for 3 columns, one for 4 and a third for
     * any other value.
     */
    private static int getItemLayout() {
        switch (LayoutSettings.getInstance().getColumn()) {
            case 3:
                return 2131492924;
            case 4:
                return 2131492925;
            default:
                return 2131492926;
        }
    }

    /**
     * The base size in dp is 48, 44 or 40 for 3, 4 or any other column count. Square icons scale
     * it by the icon-radius setting read as a percentage, and other icons by 0.5. For example, 4
     * columns with radius 20 give 44 × 0.2 = 8.8 dp, and non-square icons with 3 columns give 24
     * dp, before conversion to pixels.
     */
    private static float getCornerRadius() {

        int size;
        switch (LayoutSettings.getInstance().getColumn()) {
            case 3:
                size = 48;
                break;
            case 4:
                size = 44;
                break;
            default:
                size = 40;
        }

        double time = LayoutSettings.getInstance().isSquareIcon() ? LayoutSettings.getInstance().getIconRadius() * 0.01 : 0.5;

        return ScreenUtils.dpToPx((float) (size * time));
    }

    public Bookmark getItemAt(int position) {
        return shortcuts.get(position);
    }

    /**
     * Inserts the reference at its destination before removing the original, so the removal index
     * depends on direction. With [A,B,C,D,E], moving 1 to 3 inserts B at 4, giving [A,B,C,D,B,E],
     * then removes index 1, leaving [A,C,D,B,E]. Moving 3 to 1 inserts D at 1, then removes index
     * 4, leaving [A,D,B,C,E]. Equal indices only set the selection.
     */
    public void moveItem(int from, int to) {
        if (from < to) {
            shortcuts.add(to + 1, getItemAt(from));
            shortcuts.remove(from);
        } else if (from > to) {
            shortcuts.add(to, getItemAt(from));
            shortcuts.remove(from + 1);
        }
        selectedPosition = to;
        notifyDataSetChanged();
    }

    public void setNightMode(boolean night) {
        nightMode = night;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Clears the selection so every tile is drawn again, then hands the shared list to
     * BookmarkManager.
     */
    public void saveShortcuts() {
        selectedPosition = -1;
        notifyDataSetChanged();
        BookmarkManager.getInstance().replaceColoredEntries(shortcuts);
    }

    public void removeItem(int position) {
        Bookmark bm = shortcuts.get(position);
        // The bookmark's fields go to BookRecordBackup for a background upload, with the flag
        // false, before the entry leaves the list.
        BookRecordBackup.getInstance().uploadRecordInBackground(bm.chapterIndex, bm.chapterName, bm.bookTitle, bm.content, bm.createTime, false);
        shortcuts.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Sets the shared flag and refreshes only when it changes from off to on.
     */
    public void enableEditMode() {
        if (!editMode) {
            editMode = true;
            notifyDataSetChanged();
        }
    }

    /**
     * The bookmark is read from the shared list at tap time, so the position must refer to the
     * current order.
     */
    public void openItem(int position) {
        if (editMode) {
            showShortcutDialog(shortcuts.get(position));
        } else {
            // Outside edit mode the shortcut's address (chapterName) is opened: BrowserHost.showToast loads a URL.
            navigator.showToast(shortcuts.get(position).getChapterName());
        }
    }

    private void showShortcutDialog(Bookmark shortcut) {
        BookmarkDialog dialog = new BookmarkDialog(context, navigator);
        dialog.setBookmark(shortcut);
        dialog.setCallback(new BookmarkDialog.DialogCallback() {
            @Override
            public void onSave() {
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    @Override
    public int getCount() {
        return shortcuts.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(getItemLayout(), null);
            holder.container = (FrameLayout) convertView.findViewById(R.id.item_browser_shortcut_container);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_browser_shortcut_icon);
            holder.letterView = (TextView) convertView.findViewById(R.id.item_browser_shortcut_letter);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_browser_shortcut_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bookmark shortcut = shortcuts.get(position);
        String code = shortcut.getChapterName();
        // A tile is drawn only when it is not the selected position. In edit mode it must also
        // have a chapterName that UrlUtils2.isMetaAdd rejects; any other tile keeps its space but
        // is hidden.
        if (position != selectedPosition && (!editMode || !UrlUtils2.isMetaAdd(code))) {
            String title = shortcut.getBookTitle();
            String icon = shortcut.getContent();
            holder.container.setVisibility(View.VISIBLE);
            holder.nameView.setText(title);
            holder.nameView.setTextColor(ResourceUtils.getColorForMode(nightMode));

            Drawable iconDrawable = createIcon(icon);
            holder.letterView.setBackground(iconDrawable);
            // The fallback color block shows the first letter; an empty title shows none.
            if (iconDrawable instanceof GradientDrawable) {
                holder.letterView.setText(title.isEmpty() ? "" : title.substring(0, 1));
            } else {
                holder.letterView.setText("");
            }

            // The remove icon shows only in edit mode; INVISIBLE keeps its layout space.
            holder.iconView.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            // The listener captures this bind's position and is replaced on every bind, so after a
            // recycle it targets the new position.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeItem(position);
                    // Persists at once, whereas moveItem leaves saving to saveShortcuts.
                    BookmarkManager.getInstance().replaceColoredEntries(shortcuts);
                }
            });
        } else {
            holder.container.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        FrameLayout container;
        ImageView iconView;
        TextView nameView;
        TextView letterView;
    }

}
