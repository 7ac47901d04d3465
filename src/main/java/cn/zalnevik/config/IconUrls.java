package cn.zalnevik.config;

public class IconUrls {
    public static final String adIcon = String.format("file:///meta_asset/icon/%s.png", "ad");
    public static final String historyIcon = String.format("file:///meta_asset/icon/%s.png", "history");
    public static final String bookmarkIcon = String.format("file:///meta_asset/icon/%s.png", "bookmark");
    public static final String folderIcon = String.format("file:///meta_asset/icon/%s.png", "folder");
    public static final String pageIcon = String.format("file:///meta_asset/icon/%s.png", "page");
    public static final String pictureIcon = String.format("file:///meta_asset/icon/%s.png", "picture");
    public static final String downloadIcon = String.format("file:///meta_asset/icon/%s.png", "download");
    public static final String videoIcon = String.format("file:///meta_asset/icon/%s.png", "video");
    public static final String audioIcon = String.format("file:///meta_asset/icon/%s.png", "audio");
    public static final String addIcon = String.format("file:///meta_asset/icon/%s.png", "add");
}
