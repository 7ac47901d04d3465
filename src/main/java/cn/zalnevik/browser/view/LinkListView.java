/*
 * Shows a bottom panel listing media links found on a page, each kept as a ReadProgress whose
 * chapter name holds the URL. Lists are stored in a static map keyed by page URL and shared by all
 * instances and the static helpers. loadLinks selects or creates the list for a page and adds each
 * anchor's absolute href through PageClassifier. refreshList binds that list to the adapter and
 * starts a background task that fills in missing content lengths, refreshing the list after each
 * one.
 */
package cn.zalnevik.browser.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import cn.zalnevik.R;
import cn.zalnevik.browser.adapter.HistoryAdapter2;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.catalog.PageClassifier;
import cn.zalnevik.model.ReadProgress;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 链接列表
 */
@SuppressLint("ViewConstructor")
public class LinkListView extends FrameLayout implements HistoryAdapter2.OnItemActionListener {

	/**
	 * Lists persist across views and calls, so links added for a URL accumulate until the map
	 * entry is replaced with putLinks.
	 */
	private static HashMap<String, List<ReadProgress>> linkCache = new HashMap<String, List<ReadProgress>>();

	/** 回调 */
	private BrowserHost callback;

	/** 适配器 */
	private HistoryAdapter2 adapter;

	/** 列表 */
	private ListView listView;

	/** 链接列表 */
	private List<ReadProgress> links = new ArrayList<ReadProgress>();

	public static List<ReadProgress> getLinks(String url) {
		return linkCache.get(url);
	}

	public static void putLinks(String pair, List<ReadProgress> links) {
		linkCache.put(pair, links);
	}

	/**
	 * 添加链接
	 */
	public static void addLink(String pair, String link) {
		List<ReadProgress> links = linkCache.get(pair);
		// A missing list is created and stored before adding, so later getLinks calls for the same
		// key return the same list.
		if (links == null) {
			links = new ArrayList<ReadProgress>();
			linkCache.put(pair, links);
		}
		PageClassifier.addMediaUrl(links, link);
	}

	public LinkListView(Context context, BrowserHost callback) {
		super(context);
		this.callback = callback;
		initView();
		bindListeners();
	}

	/**
	 * Only the list is copied; its ReadProgress elements are the same objects the adapter shows,
	 * so lengths set here appear in the adapter after a refresh.
	 */
	private class FetchTitleTask extends AsyncTask<Void, Void, Void> {

		/** Copy taken on the UI thread when the task is created. */
		private final List<ReadProgress> items = new ArrayList<ReadProgress>(links);

		@Override
		protected Void doInBackground(Void... params) {
			for (ReadProgress link : items) {
				// A position of zero or less marks a link whose length is not yet known; links
				// that already have one are skipped on later refreshes.
				if (link.getPosition() <= 0) {
					link.setPosition(PageClassifier.remoteContentLength(link.getChapterName()));
					// Each publishProgress triggers onProgressUpdate on the UI thread, so the list
					// redraws after each fetched length.
					publishProgress();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化视图
	 */
	public void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.frame_link_list, this, true);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		// The panel sits at the bottom with a gap of 46 dp, rounded to pixels, plus one pixel, and
		// starts hidden.
		params.setMargins(0, 0, 0, ScreenUtils.dpToPxRounded(46) + 1);
		setLayoutParams(params);
		setVisibility(GONE);
		listView = (ListView) findViewById(R.id.link_list_view);
	}

	@Override
	public void onItemClick2(View view) {
		// The adapter stores the row position in the tag of the tapped child view, and it indexes
		// the current links list, so the adapter must hold that same list.
		int position = (Integer) view.getTag();
		String url = links.get(position).getChapterName();
		switch (view.getId()) {
		case R.id.iv:
			IntentUtils.copyToClipboard(url);
			break;
		case R.id.iv_remove:
			// Both the script and play actions first reload the page without cache.
			callback.reloadWithoutCache();
			callback.runScript(url);
			break;
		case R.id.iv_open:
			callback.reloadWithoutCache();
			callback.playVideo(url);
			break;
		default:
			break;
		}
	}

	/**
	 * 从网页中解析链接
	 */
	public void loadLinks(String url, String html) {
		// The loaded list becomes the current links even when it already existed, so a repeated
		// page keeps its earlier links and gains any new ones.
		if (linkCache.get(url) == null) {
			links = new ArrayList<ReadProgress>();
			linkCache.put(url, links);
		} else {
			links = linkCache.get(url);
		}
		try {
			// Passing the page URL as base lets abs:href resolve relative links to absolute ones.
			Document doc = Jsoup.parse(html, url);
			Elements elements = doc.select("a");
			for (int i = 0; i < elements.size(); i++) {
				String absHrefPath = elements.get(i).attr("abs:href");
				PageClassifier.addMediaUrl(links, absHrefPath);
			}
		} catch (Exception e) {
			// A parse failure is only printed; links added before the failure stay in the list.
			e.printStackTrace();
		}
	}

	public void bindListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				callback.playVideo(links.get(position).getChapterName());
				callback.clearCache();
			}
		});
	}

	/**
	 * 刷新列表
	 */
	public void refreshList() {
		// The adapter is made once and later given the current list, so clicks index the list the
		// adapter shows.
		if (adapter == null) {
			adapter = new HistoryAdapter2(getContext(), links, this);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(links);
		}
		// A new task runs on every refresh, each working on a copy of the list taken at that
		// moment.
		new FetchTitleTask().execute();
	}

	public void show() {
		refreshList();
		setVisibility(VISIBLE);
		startAnimation(AnimationPresets.enterAnimReverse);
	}

	public void hide() {
		// Hiding sets INVISIBLE while the initial state is GONE; isShowing treats both as not
		// shown.
		setVisibility(INVISIBLE);
		startAnimation(AnimationPresets.exitAnimReverse);
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}
}
