/*
 * Helpers for ordering and cleaning book and chapter lists. parseNumber turns a title into a
 * numeric key, and sortByTitleNumber orders chapters by that key. The sort methods sort the
 * caller's list in place and return that same list. They can also rewrite each chapter's index to
 * match its new slot.
 */
package cn.zalnevik.util;

import cn.zalnevik.reader.bean.ChapterInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 书籍清单和章节清单工具方法
 */
public class BookListUtils {

    /**
     * 从标题中提取数字
     */
    public static long parseNumber(String s) {
        // Null or empty titles get key 0, the same as titles with no digits.
        if (s == null || "".equals(s)) {
            return 0;
        }
        String num = "0";
        // Joins every digit wherever it appears, e.g. "第12章3节" gives "0123", which is 123. The
        // leading "0" keeps a digit-free title parseable. A value above Long.MAX_VALUE makes
        // parseLong throw NumberFormatException.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                num += s.charAt(i);
            }
        }
        return Long.parseLong(num);
    }

    public static String cleanTitle(String t, String author) {
        String title = t;
        try {
            String[] remove = new String[]{"_", "-", "—", ",", " ", "/", "\\|", "@", "作者",
                    "（", "全本", "小说", "漫画", "全集", "下载", "在线", "阅读", "最新",
                    "章节", "列表", "全文", "未删", "无弹窗", "txt",
                    "DOCUMENT", "免费", "未删节", "合集", "目录",
                    "小说", "广告", "】", "》", author};
            // For each marker the title starts with, the marker is kept. Otherwise only the text
            // before the marker's first match is kept, e.g. "斗破苍穹_最新章节" becomes "斗破苍穹". split
            // takes a regex, which is why "|" is escaped. An author containing regex syntax, or a
            // null author, throws; the catch then returns the title cleaned so far, and the
            // decoration removal is skipped.
            for (String s : remove) {
                if (!title.startsWith(s)) {
                    title = title.split(s)[0];
                }
            }
            String[] replace = new String[]{"★", "☆", "《", "》", "【", "】"};
            for (String s : replace) {
                title = title.replace(s, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public static List<ChapterInfo> sortByOrder(List<ChapterInfo> info) {
        Collections.sort(info, new Comparator<ChapterInfo>() {
            @Override
            public int compare(ChapterInfo chapterInfo1, ChapterInfo chapterInfo2) {
                // Ascending by position, using explicit comparisons instead of subtraction.
                return chapterInfo1.getPosition() > chapterInfo2.getPosition() ? 1 : (chapterInfo1.getPosition() == chapterInfo2.getPosition() ? 0 : -1);
            }
        });
        return info;
    }

    public static List<ChapterInfo> sortByOrderDesc(List<ChapterInfo> info, boolean updateIndex) {
        Collections.sort(info, new Comparator<ChapterInfo>() {
            @Override
            public int compare(ChapterInfo chapterInfo1, ChapterInfo chapterInfo2) {
                return chapterInfo1.getPosition() > chapterInfo2.getPosition() ? -1 : (chapterInfo1.getPosition() == chapterInfo2.getPosition() ? 0 : 1);
            }
        });
        // When asked, indexes become 0..n-1 in the new descending order.
        if (updateIndex) {
            for (int i = 0; i < info.size(); i++) {
                info.get(i).setIndex(i);
            }
        }
        return info;
    }

    public static List<ChapterInfo> sortByTitleNumber(List<ChapterInfo> info, boolean updateIndex) {
        Collections.sort(info, new Comparator<ChapterInfo>() {
            @Override
            public int compare(ChapterInfo chapterInfo1, ChapterInfo chapterInfo2) {
                // Collections.sort is stable, so titles with the same number, including all
                // digit-free titles at 0, keep their prior relative order.
                return BookListUtils.parseNumber(chapterInfo1.getTitle()) > BookListUtils.parseNumber(chapterInfo2.getTitle()) ? 1 :
                        (BookListUtils.parseNumber(chapterInfo1.getTitle()) == BookListUtils.parseNumber(chapterInfo2.getTitle()) ? 0 : -1);
            }
        });
        if (updateIndex) {
            for (int i = 0; i < info.size(); i++) {
                info.get(i).setIndex(i);
            }
        }
        return info;
    }

}
