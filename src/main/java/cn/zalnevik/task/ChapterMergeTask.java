/*
 * Appends cached chapter files, in list order, into one output file on a background thread and
 * reports success to the callback. A chapter's cache file is cacheDir plus the decimal hashCode of
 * its page range, which may be negative, such as "-12345". Chapters with no cache file are skipped
 * without error. The output counts as valid only if no IO error occurred and it ends up larger
 * than 100 bytes; otherwise it is deleted.
 */
package cn.zalnevik.task;

import android.os.AsyncTask;

import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ChapterMergeTask extends AsyncTask<Void, Void, Boolean> {
	private List<ChapterInfo>			items;
	private MergeCallback				listener;
	private String						filePath;
	private String						cacheDir;

	public interface MergeCallback {
		void onMerged(boolean b);
	}

	protected Boolean mergeChapters(Void... params) {
		boolean state = false;
		boolean failed = false;
		// 合并章节到目标文件
		File tmp = new File(filePath);
		// 先删掉之前的文件
		tmp.delete();
		// Creating the empty file here means the appends below start from zero bytes; the folder
		// (downloadDir) may not exist yet.
		if (!tmp.exists()) {
			tmp.getParentFile().mkdirs();
			try {
				tmp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the output file could not be created, no chapters are read and the result stays
		// false.
		if (tmp.exists()) {
			for (ChapterInfo info : items) {
				String f = cacheDir + "/" + info.getPageRange().hashCode();
				File t = new File(f);
				if (t.exists()) {
					FileInputStream inputStream = null;
					FileOutputStream outputStream = null;
					try {
						inputStream = new FileInputStream(t);
						// A new append-mode stream is opened for each chapter, so each chunk lands
						// after the bytes already written.
						outputStream = new FileOutputStream(filePath, true);
						byte[] buffer = new byte[8192];
						int len;
						while ((len = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, len);
						}
						outputStream.flush();
						outputStream.close();
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						failed = true;
						// The first IO error stops the merge, and the partial file is then deleted
						// by the size check below.
						break;
					} finally {
						StreamUtils.closeQuietly(outputStream);
						StreamUtils.closeQuietly(inputStream);
					}
				}
			}
			// 合并结果过小视为失败，删除该文件
			if (!failed && tmp.length() > 100) {
				state = true;
			} else {
				tmp.delete();
			}
		}

		return state;
	}

	public void setListener(MergeCallback l) {
		listener = l;
	}


	protected void notifyResult(Boolean result) {
		listener.onMerged(result);
	}

	public void setItems(List<ChapterInfo> items) {
		this.items = items;
	}

	public void setFilePath(String f) {
		filePath = f;
	}

	public void setCacheDir(String d) {
		cacheDir = d;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return mergeChapters(params);
	}
	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}
}
