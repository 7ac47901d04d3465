/*
 * Serializable holder for a book's metadata: addresses, name, type, cover, intro, chapter list,
 * chapter count, last-read index, source, refresh flag and id. It only stores and returns the
 * values callers set, with no checks.
 */
package cn.zalnevik.model;

import cn.zalnevik.reader.bean.ChapterInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Serializing an instance also serializes the chapters list, so at runtime that list and each
 * ChapterInfo in it must be serializable too. With no serialVersionUID declared, the JVM computes
 * one from the class's shape.
 */
public class BookInfo implements Serializable{
    private String url;
    private String name;//书名
    private int type;//类型
    private String cover;//封面
    private String intro;//概要
    private List<ChapterInfo> chapters;//目录
    /**
     * Stored apart from chapters; setChapters does not update it, so callers must keep the two in
     * step.
     */
    private int chapterCount;
    private int lastReadIndex;
    private String bookUrl;
    private String source;
    private boolean refresh;

    /**
     * Stays 0 until setBookId is called.
     */
    private int bookId;

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setSource(String source){
        this.source = source;
    }

    public void setChapters(List<ChapterInfo> chapters) {
        this.chapters = chapters;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public String getSource() {
        return source;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }


    public String getCover() {
        return cover;
    }

    public void setLastReadIndex(int lastReadIndex) {
        this.lastReadIndex = lastReadIndex;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIntro() {
        return intro;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBookId(){
        return bookId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public int getLastReadIndex() {
        return lastReadIndex;
    }


    public List<ChapterInfo> getChapters() {
        return chapters;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }


}
