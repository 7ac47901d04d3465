/*
 * Loads each chapter in the list given to execute on a background thread, marks it loaded or not,
 * and passes each one to the listener on the UI thread. The fetcher gets the book id from
 * setCacheId and the list from checkItems, so both must be set, along with the listener, before
 * execute. The result is true when every chapter was tried, false when failures pile up, and null
 * on cancellation.
 */
package cn.zalnevik.task;

import android.os.AsyncTask;

import cn.zalnevik.catalog.ChapterFetcher;
import cn.zalnevik.reader.bean.ChapterInfo;

import java.util.List;

public class ChapterCheckTask extends AsyncTask<List<ChapterInfo>, ChapterInfo, Boolean> {
	private List<ChapterInfo>	items;
	private int					cacheId;
	private Listener			listener;

	public interface Listener {
		void onItemChecked(ChapterInfo info);
		void onFinished(boolean b);
	}

	protected final Boolean runCheck(List<ChapterInfo>... items) {
		// 检查章节有效性
		ChapterFetcher.getInstance().setBookId(cacheId);
		ChapterFetcher.getInstance().setChapters(this.items);

		int count = 0;
		for (int i = 0; i < items[0].size(); i++) {
			ChapterInfo t = items[0].get(i);
			boolean b = ChapterFetcher.getInstance().loadChapter(t);

			t.setLoaded(b);
			// 通知单个章节检查结果
			publishProgress(new ChapterInfo[] { t });

			if (!b) {
				count++;
			}

			// 章节异常过多，直接停止检查
			if (count > items[0].size() * 0.3 && count > 30) {
				return false;
			}

			// Cancellation is checked only after a chapter, so the current chapter is always
			// loaded and published first.
			if (isCancelled()) {
				return null;
			}
		}

		return true;
	}

	public void setCacheId(int id) {
		cacheId = id;
	}

	public void setListener(Listener l) {
		listener = l;
	}

	public void checkItems(List<ChapterInfo> items) {
		this.items = items;
	}

	@Override
	protected Boolean doInBackground(List<ChapterInfo>... params) {
		return runCheck(params);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}
	@Override
	protected void onProgressUpdate(ChapterInfo... values) {
		notifyItemChecked(values);
	}

	protected void notifyResult(Boolean result) {
		listener.onFinished(result);
	}

	protected void notifyItemChecked(ChapterInfo... values) {
		listener.onItemChecked(values[0]);
	}
}
