/*
 * Chapter catalog panel: a list of ChapterInfo rows with a loading footer that pages in more
 * chapters when scrolling stops at the end. Loading, selection and clearing are delegated to
 * ChapterListener. The caller reports back through stopLoading or showLoadedAll, which reset the
 * loading flag that blocks overlapping requests. setList creates the adapter on its first call and
 * only swaps items afterwards, so scrollToChapter needs one setList call first.
 */
package cn.zalnevik.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.reader.adapter.ChapterListAdapter;
import cn.zalnevik.reader.bean.ChapterInfo;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.view.dialog.EditDialog;

import java.util.List;

public class LeftView extends LinearLayout implements AbsListView.OnScrollListener {

    public interface ChapterListener{

        String getNextPageUrl();

        void loadChapters(boolean force);

        void onChapterSelected(int position);

        void clearChapters();

    }

    private View footerView;

    private ProgressBar loadingBar;
    private TextView loadingText;
    private ListView chapterList;

    private LinearLayout headerLayout;
    private Context context;

    private ChapterListAdapter chapterAdapter;

    private ChapterListener listener;

    private DisplayHelper helper;

    /**
     * Both values are written by onScroll and compared in onScrollStateChanged to detect that the
     * end of the list is on screen.
     */
    private int lastVisibleItem;

    private int totalItems;
    private boolean loading = false;
    private boolean loadedAll = false;
    /**
     * Starts true and is cleared the first time the confirmation dialog opens, so only the first
     * forced load asks the user.
     */
    private boolean autoLoadOnStart = true;

    /**
     * Confirm clears the chapters and reloads with force true, negative loads with the force value
     * passed in, and neutral does nothing.
     */
    private void showLoadDialog(final boolean force){
        autoLoadOnStart = false;
        EditDialog editDialog = new EditDialog(context);
        editDialog.setTitle(R.string.title_more_chapters);
        editDialog.showMessage(R.string.tips_load_more_chapter);
        editDialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                listener.clearChapters();
                listener.loadChapters(true);
            }

            @Override
            public void onNegative() {
                listener.loadChapters(force);
            }

            @Override
            public void onNeutral() {

            }
        });
        editDialog.show();
    }

    private void init(){
        context = getContext();
        initViews();
        bindListeners();
    }

    public LeftView(Context context) {
        super(context);
        init();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void initViews(){
        LayoutInflater.from(context).inflate(R.layout.reader_left_view, this, true);
        headerLayout = (LinearLayout) findViewById(R.id.id_catalog_header);
        chapterList = (ListView) findViewById(R.id.id_list_chapters);

        // The footer is a real list row, so ListView counts it in totalItemCount, and it shows the
        // loading, idle or end state text.
        footerView = LayoutInflater.from(context).inflate(R.layout.list_footer_loading, null);
        loadingBar = (ProgressBar) footerView.findViewById(R.id.id_loading_footer);
        loadingText = (TextView) footerView.findViewById(R.id.id_footer_tip_text);
        chapterList.addFooterView(footerView);
    }

    /**
     * chapterAdapter is created only by setList, so calling this first throws
     * NullPointerException.
     */
    public void scrollToChapter(int position){
        chapterAdapter.setCurrentIndex(position);
        chapterAdapter.notifyDataSetChanged();
        chapterList.setSelection(position);
    }

    public void startLoading(boolean force){
        loadingBar.setVisibility(VISIBLE);
        loadingText.setText(R.string.tips_loading_chapters);
        loading = true;
        // The loading flag is set before either branch, so scroll-triggered loads stay blocked
        // while the dialog is open or the request runs, until stopLoading or showLoadedAll.
        if(autoLoadOnStart && force){
            showLoadDialog(true);
        }
        else {
            listener.loadChapters(force);
        }
    }

    public void bindListeners(){
        chapterList.setOnScrollListener(this);
        chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position is passed on unchanged.
                listener.onChapterSelected(position);
            }
        });
    }

    public void stopLoading(){
        loadingBar.setVisibility(GONE);
        loadingText.setText(R.string.tips_detail_list_footer);
        loading = false;
    }

    public void showLoadedAll(){
        loading = false;
        loadedAll = true;
        loadingBar.setVisibility(GONE);
        loadingText.setText(R.string.tips_list_footer_separator);
    }

    public boolean isLoading(){
        return loading;
    }

    public boolean isLoadedAll(){
        return loadedAll;
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastVisibleItem is one past the last visible index. Example: first 40 and 10 visible
        // give 50, and with 50 items in total, footer included, that equals totalItems and means
        // the bottom is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        totalItems = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            // A page load starts only when scrolling stops at the bottom, nothing is loading, not
            // everything is loaded, and the listener still reports a next-page URL. A null URL
            // stops paging without showLoadedAll.
            if(!loadedAll && !loading && lastVisibleItem == totalItems && listener.getNextPageUrl() != null) {
                startLoading(false);
            }
        }
    }

    public void setHelper(DisplayHelper helper){
        this.helper = helper;
    }

    public void setList(List<ChapterInfo> chapters){
        // The adapter is built once and afterwards only gets new items, so the list keeps its
        // adapter and scroll position.
        if(chapterAdapter == null){
            chapterAdapter = new ChapterListAdapter(context, chapters);
            chapterList.setAdapter(chapterAdapter);
        }
        else {
            chapterAdapter.setItems(chapters);
        }
    }

    public void setListener(ChapterListener listener) {
        this.listener = listener;
    }

    public void setNight(boolean night){
    }

}
