package cn.zalnevik.webapp.model;

/**
 * One web app: a row of the manifest table. type is (js ? 1 : 0) + (html ? 2 : 0).
 * mod and updateAvailable come from the update check; match, include, exclude, description and
 * remark are the single-script fields of JsEditActivity. None of these is stored.
 */
public class WebAppInfo {
    public int id;
    public int type;
    public int version;
    public boolean enabled;
    public String host;
    public String name;
    public String home;
    public String icon;
    public String author;
    public String brief;
    public boolean js;
    public boolean html;
    public boolean system;

    public String mod;
    public boolean updateAvailable;

    public String match;
    public String include;
    public String exclude;
    public String description;
    public String remark;

    /**
     * A new app starts enabled, with its id stamped in seconds like the rules it will hold, and
     * empty texts for the manifest columns its editor may leave unset (they are NOT NULL).
     */
    public WebAppInfo() {
        id = (int) (System.currentTimeMillis() / 1000L);
        enabled = true;
        host = name = home = icon = author = brief = "";
    }

    public WebAppInfo(int id, int type, int version, boolean enabled, String host, String name, String home,
                      String icon, String author, String brief, boolean js, boolean html, boolean system) {
        this.id = id;
        this.type = type;
        this.version = version;
        this.enabled = enabled;
        this.host = host;
        this.name = name;
        this.home = home;
        this.icon = icon;
        this.author = author;
        this.brief = brief;
        this.js = js;
        this.html = html;
        this.system = system;
    }
}
