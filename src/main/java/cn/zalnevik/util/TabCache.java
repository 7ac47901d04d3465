/*
 * Keeps up to four Bookmark entries in a static in-memory array: store writes one by its 1-based
 * position, and each getter reads back one fixed slot, which is null until stored.
 */
package cn.zalnevik.util;

import cn.zalnevik.model.Bookmark;

/**
 * 推广位: 网页通过JsBridge.pushAd放入,HtmlBuilder插入到本地列表页。
 * 每个位置保存一项(链接、图标、标题),只在内存中,未放入时为null。
 */
public class TabCache {

    private static final Bookmark[] slots = new Bookmark[4];

    /**
     * @param type     位置1-4
     * @param fileName 点击打开的地址
     * @param subDir   图标地址
     * @param title    标题
     */
    public static void store(int type, String fileName, String subDir, String title) {
        // Positions out of range, such as 0 or 5, are ignored and leave every slot unchanged.
        if (type < 1 || type > slots.length) {
            return;
        }
        // The link goes into chapterName and the icon into content, so callers read them back from
        // those fields.
        Bookmark bookmark = new Bookmark();
        bookmark.setChapterName(fileName);
        bookmark.setContent(subDir);
        bookmark.setBookTitle(title);
        bookmark.setChapterIndex(1);
        slots[type - 1] = bookmark;
    }

    public static Bookmark getFirstSlot() {
        return slots[0];
    }

    public static Bookmark getSecondSlot() {
        return slots[1];
    }

    public static Bookmark getThirdSlot() {
        return slots[2];
    }

    public static Bookmark getFourthSlot() {
        return slots[3];
    }
}
