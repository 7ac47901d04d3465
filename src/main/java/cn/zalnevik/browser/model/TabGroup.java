/*
 * Holds one tab group's list of pages, the selected position within that list, a separate single
 * view and a pager adapter, with plain getters and setters. BrowserController reads getPages and
 * getPosition to find and change each group's pages.
 */
package cn.zalnevik.browser.model;

import android.view.View;

import cn.zalnevik.browser.adapter.SimplePagerAdapter;

import java.util.List;

public class TabGroup {
	private View webView;
	private int position;
	private List<View> pages;
	private SimplePagerAdapter pageManager;

	public SimplePagerAdapter getPageManager() {
		return pageManager;
	}
	public void setPages(List<View> webViews) {
		// Keeps the list reference that is passed in.
		this.pages = webViews;
	}

	public void setWebView(View webView) {
		this.webView = webView;
	}
	public void setPageManager(SimplePagerAdapter pageManager) {
		this.pageManager = pageManager;
	}
	public void setPosition(int position) {
		this.position = position;
	}

	public View getWebView() {
		return webView;
	}
	
	/**
	 * Index in pages of the group's selected page; runScriptOnAll compares it with the page index
	 * to find the active page.
	 */
	public int getPosition(){
		return position;
	}

	public List<View> getPages() {
		return pages;
	}

}
