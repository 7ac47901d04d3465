/*
 * Record linking a name and pattern to a target URL within a group. The group-only constructor
 * enables the rule and sets createdTime to the current time in whole seconds, so two rules built
 * in the same second share the same value. JsEditActivity replaces that value with a hash.
 */
package cn.zalnevik.webapp.model;

public class UrlRule {
    public int createdTime;
    public int groupId;
    public String name;
    public String pattern;
    public String url;
    public String description;
    public String remark;

    public int type;
    public boolean enabled;

    public UrlRule(int groupId) {
        createdTime = (int) (System.currentTimeMillis() / 1000L);
        this.groupId = groupId;
        this.enabled = true;
    }

    public UrlRule(int createdTime, int groupId, String name, String pattern, String url, String description, String remark, int type, boolean enabled) {
        this.createdTime = createdTime;
        this.groupId = groupId;
        this.name = name;
        this.pattern = pattern;
        this.url = url;
        this.description = description;
        this.remark = remark;
        this.type = type;
        this.enabled = enabled;
    }
}
