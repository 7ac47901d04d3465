/*
 * Record pairing a URL pattern with a script string inside a group, with a name, description,
 * remark and enabled flag. The group-only constructor enables the entry and stamps createdTime in
 * whole seconds. The pattern-and-script constructor also enables it, but leaves createdTime and
 * groupId at 0 and the other strings null.
 */
package cn.zalnevik.webapp.model;

public class WebAppEntry {
    public int createdTime;
    public int groupId;
    public String name;
    public String pattern;
    public String script;
    public String description;
    public String remark;
    public boolean enabled;

    public WebAppEntry(int groupId) {
        createdTime = (int) (System.currentTimeMillis() / 1000L);
        this.groupId = groupId;
        this.enabled = true;
    }

    public WebAppEntry(int createdTime, int groupId, String name, String pattern, String script,
                       String description, String remark, boolean enabled) {
        this.createdTime = createdTime;
        this.groupId = groupId;
        this.name = name;
        this.pattern = pattern;
        this.script = script;
        this.description = description;
        this.remark = remark;
        this.enabled = enabled;
    }

    public WebAppEntry(String pattern, String script) {
        this.pattern = pattern;
        this.script = script;
        this.enabled = true;
    }
}
