/*
 * Reads a local text book. loadBook takes the chapter list stored in CatalogDao; when that list is
 * present, it shows the list at once at the clamped current chapter. LoadChaptersTask runs in both
 * cases: with no stored chapters it parses the file, stores the chapters and shows them, and
 * otherwise it only builds the offset and line maps. onMenuShown uses those maps to scale the
 * progress bar to one chapter. chapterCount holds the current chapter index and lastReadIndex the
 * read position, and onPageScrolled saves both.
 */
package cn.zalnevik.activity.reader;

import android.os.AsyncTask;
import android.os.Bundle;

import cn.zalnevik.dao.BookDao;
import cn.zalnevik.dao.CatalogDao;
import cn.zalnevik.reader.activity.BaseReadActivity;
import cn.zalnevik.reader.page.ChapterLoader;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.reader.view.LeftView;

import java.util.List;

public class TxtReadActivity extends BaseReadActivity {
    /**
     * Only chapter selection acts, and it ignores ids at or beyond the list size; the loading and
     * clearing hooks are empty, and getNextPageUrl returns null.
     */
    private LeftView.ChapterListener chapterListener = new LeftView.ChapterListener() {
        @Override
        public void onChapterSelected(int chapterId) {
            if (chapterId < book.getChapters().size()) {
                jumpToChapter(chapterId);
            }
        }

        @Override
        public void loadChapters(boolean force) {

        }

        @Override
        public void clearChapters() {

        }

        @Override
        public String getNextPageUrl() {
            return null;
        }
    };

    @Override
    protected void onPageScrolled(int chapterId, int pageId, int cachePageId) {
        // A cached page id of 0 skips saving, so the stored position is never overwritten with 0.
        if (cachePageId != 0) {
            // chapterCount holds the current chapter index; onMenuShown reads it back as localId.
            book.setChapterCount(chapterId);
            book.setLastReadIndex(cachePageId);
            BookDao.getInstance().updatePosition(chapterId, cachePageId, book.getBookId());
        }
    }

    @Override
    protected void onChapterSwitched(int pageId) {
        super.onChapterSwitched(pageId);
        menuListener.refreshPage(false);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        leftView.setListener(chapterListener);
        leftView.showLoadedAll();
        topView.refresh();
    }

    @Override
    public void loadBook() {
        super.loadBook();
        book.setChapters(CatalogDao.getInstance().getChaptersByBook(book.getBookId()));
        // The task runs in both branches: with an empty list it parses and stores the chapters,
        // otherwise it only builds the maps that onMenuShown needs.
        if (book.getChapters().size() == 0) {
            new LoadChaptersTask().execute();
        } else {
            // Clamps the saved chapter index into the stored list before the catalog and page use
            // it.
            book.setChapterCount(helper.clampChapterIndex(book));
            leftView.setList(book.getChapters());
            leftView.scrollToChapter(book.getChapterCount());
            menuListener.refreshPage(false);
            new LoadChaptersTask().execute();
        }
    }

    // Scales the progress bar to the page range of the current chapter.
    @Override
    protected void onMenuShown() {
        super.onMenuShown();
        // Does nothing until the task has produced the maps and some chapters exist.
        if (chapterPageMap != null && chapterPageMap.size() != 0 && book.getChapters().size() != 0) {
            int localId = book.getChapterCount();
            int pageId = book.getLastReadIndex();
            ChapterInfo chapter = book.getChapters().get(localId);
            // pageRange holds "begin,end"; each end is looked up in chapterPageMap, and a missing
            // start falls back to 0 and a missing end to the map size minus one.
            String[] pageRange = chapter.getPageRange().split(",");
            int mappedBegin = Integer.parseInt(pageRange[0]);
            int mappedEnd = Integer.parseInt(pageRange[1]);
            int pageExcept = chapterPageMap.get(mappedBegin) != null ? chapterPageMap.get(mappedBegin) : 0;
            int pageTotal = chapterPageMap.get(mappedEnd) != null ? chapterPageMap.get(mappedEnd) : chapterPageMap.size() - 1;
            // pageBase keeps the chapter's starting value, and the bar's maximum becomes the
            // chapter's length relative to it.
            pageBase = pageExcept;
            pageTotal -= pageExcept;
            bottomView.setMax(pageTotal);
            if (pageId >= mappedBegin && pageId < mappedEnd) {
                int pageProgress = 0;
                if (mappedEnd > mappedBegin) {
                    // Example: a range of 1000,3000 mapped to 10 and 50 gives a max of 40, and a
                    // read position of 2000 gives 40 * 1000 / 2000 = 20; positions outside [begin,
                    // end) leave the progress unchanged.
                    pageProgress = pageTotal * (pageId - mappedBegin) / (mappedEnd - mappedBegin);
                }
                bottomView.setProgress(pageProgress);
            }
        }
    }

    @Override
    protected void onReaderBack() {
        super.onReaderBack();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Parses the chapters only when none are stored; otherwise just rebuilds the line index.
    private class LoadChaptersTask extends AsyncTask<Void, Integer, List<ChapterInfo>> {
        /**
         * Runs off the main thread; parsed chapters are written to CatalogDao before returning,
         * and both maps are assigned in either branch.
         */
        protected List<ChapterInfo> doInBackground(Void... params) {
            ChapterLoader loader = new ChapterLoader(book.getUrl());
            List<ChapterInfo> chapters = null;
            if (book.getChapters().size() == 0) {
                chapters = loader.loadChapters();
                CatalogDao.getInstance().replaceChapters(book.getBookId(), chapters);
            } else {
                loader.buildLineIndex();
            }
            chapterPageMap = loader.getOffsetToLine();
            pageChapterMap = loader.getLineToOffset();
            return chapters;
        }

        /**
         * A null or empty result, as from the index-only branch, leaves the chapters already shown
         * untouched; otherwise the parsed list is shown at the clamped chapter.
         */
        protected void onPostExecute(List<ChapterInfo> chapters) {
            if (chapters != null && chapters.size() != 0) {
                book.setChapters(chapters);
                int localId = helper.clampChapterIndex(book);
                book.setChapterCount(localId);
                leftView.setList(chapters);
                leftView.scrollToChapter(localId);
                menuListener.refreshPage(false);
            }
        }
    }
}
