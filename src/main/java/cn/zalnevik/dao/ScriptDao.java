/*
 * Caches enabled script rules from the js table and concatenates the script text of every rule
 * matching a URL. Rules with runat 0 go to typeZeroRules, served by matchHeadScripts, and runat 1
 * to typeOneRules, served by matchScripts; both maps are keyed by keyword, then by rule id. Rules
 * with runat 2 are not cached, and queryByKeyword reads them from the database on each call.
 * Script text is fetched through ResourceDao from each rule's url and cached by id, and
 * reloadCache rebuilds maps and text cache on a background thread at construction and after
 * deletes.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.webapp.model.UrlRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptDao {

    private static ScriptDao instance;

    private HashMap<String,HashMap<Integer,UrlRule>>typeOneRules;
    private HashMap<String,HashMap<Integer,UrlRule>>typeZeroRules;
    /**
     * Rule id to script text, emptied on every reload.
     */
    private HashMap<Integer,String>scriptCodeCache;
    /**
     * Glob pattern to regex, never cleared, so it keeps one entry per distinct pattern seen.
     */
    private HashMap<String,String>regexCache;
    private SQLiteDatabase db;

    private ScriptDao(){
        typeOneRules=new HashMap<>();
        typeZeroRules=new HashMap<>();
        scriptCodeCache=new HashMap<>();
        regexCache=new HashMap<>();
        db= App.getDatabase();
        reloadAsync();
    }

    public static ScriptDao getInstance() {
        if(instance==null){
            synchronized (ScriptDao.class){
                if(instance==null){
                    instance=new ScriptDao();
                }
            }
        }
        return instance;
    }
    private UrlRule readRule(Cursor cursor){
        int id=cursor.getInt(cursor.getColumnIndex("id"));
        int appId=cursor.getInt(cursor.getColumnIndex("appid"));
        String regex=cursor.getString(cursor.getColumnIndex("regex"));
        String keyword=cursor.getString(cursor.getColumnIndex("keyword"));
        String name=cursor.getString(cursor.getColumnIndex("name"));
        String url=cursor.getString(cursor.getColumnIndex("url"));
        String proto=cursor.getString(cursor.getColumnIndex("debug"));
        int type=cursor.getInt(cursor.getColumnIndex("runat"));
        boolean isEnabled=cursor.getInt(cursor.getColumnIndex("enable"))==1;
        return new UrlRule(id,appId,keyword,regex,url,name,proto,type,isEnabled);
    }
    // Rules stored under the empty keyword apply to every host; then the rules for the URL's host are added.
    private synchronized String collectScripts(String url, HashMap<String,HashMap<Integer, UrlRule>>map){
        String host= UrlUtils2.extractHost(url);
        // Returns "" when nothing matches. Within each map rules come in HashMap order, so the
        // order of the joined scripts is not fixed.
        StringBuilder sb=new StringBuilder();
        HashMap<Integer,UrlRule>subMap=map.get("");
        if(subMap!=null){
            sb=appendMatching(sb,url,subMap);
        }
        if(map.containsKey(host))sb=appendMatching(sb,url,map.get(host));
        return sb.toString();
    }
    private StringBuilder appendMatching(StringBuilder sb, String url,HashMap<Integer,UrlRule>rules){
        for(Map.Entry<Integer,UrlRule>entry:rules.entrySet()){
            UrlRule rule=entry.getValue();
            String regex=globToRegex(rule.pattern);
            if(rule.enabled&&url.matches(regex)){
                sb.append(scriptCodeOf(rule));
            }
        }
        return sb;
    }
    private void indexScript(UrlRule rule){
        // Rule id comes from createdTime and the keyword from name; a type other than 0 or 1
        // leaves map null and the rule is not cached.
        int id=rule.createdTime;
        String keyword=rule.name;
        HashMap<String,HashMap<Integer,UrlRule>>map=null;
        switch (rule.type){
            case 0:
                map=typeZeroRules;
                break;
            case 1:
                map=typeOneRules;
                break;
        }
        if(map==null)return;
        if(map.containsKey(keyword)){
            HashMap<Integer,UrlRule>rules=map.get(keyword);
            rules.put(id,rule);
        }else{
            HashMap<Integer,UrlRule>rules=new HashMap<>();
            rules.put(id,rule);
            map.put(keyword,rules);
        }
    }

    /**
     * A missing script is cached as "", so it is not read again until the next reload or an
     * enabled saveRule for that id.
     */
    private String scriptCodeOf(UrlRule rule){
        int id=rule.createdTime;
        String code=null;
        if(scriptCodeCache.containsKey(id)){
            code=scriptCodeCache.get(id);
        }else{
            code=ResourceDao.getInstance().readText(rule.url);
            if(code==null)code="";
            scriptCodeCache.put(id,code);
        }

        return code;
    }
    private synchronized void reloadCache(){
        typeOneRules.clear();
        typeZeroRules.clear();
        scriptCodeCache.clear();
        Cursor cursor=db.rawQuery("select * from js where enable=1", new String[]{});
        while (cursor.moveToNext()){
            indexScript(readRule(cursor));
        }
        cursor.close();
    }
    // Turns a wildcard pattern into a regex, caching the result.
    private String globToRegex(String pattern){
        String regex;
        if(regexCache.containsKey(pattern)){
            regex=regexCache.get(pattern);
        }else{
            regex=pattern.replace("*",".*");
            regex=regex.replace("?","\\?");
            regexCache.put(pattern,regex);
        }

        return regex;
    }
    /**
     * Reads runat 2 rules from the database each time, both those with an empty keyword and those
     * keyed by the URL's host.
     */
    public List<UrlRule> queryByKeyword(String url) {
        List<UrlRule> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from js where enable=1 and runat=? and (keyword='' or keyword=?)",
                new String[]{String.valueOf(2),UrlUtils2.extractHost(url)});
        while (cursor.moveToNext()) {
            list.add(readRule(cursor));
        }
        cursor.close();
        return list;
    }
    public void deleteById(int id) {
        db.execSQL("delete from js where id=?", new Object[]{id});
        reloadAsync();
    }
    public synchronized void saveRule(UrlRule rule) {
        // Turns the regex form back into glob form on the caller's object, reversing globToRegex:
        // ".*" becomes "*" and "\?" becomes "?".
        rule.pattern=rule.pattern.replace(".*","*").replace("\\?","?");
        // A disabled rule replaces its cached copy and is then skipped when matching. A copy under
        // an earlier keyword or type is dropped first.
        for(HashMap<Integer,UrlRule>rules:typeZeroRules.values())rules.remove(rule.createdTime);
        for(HashMap<Integer,UrlRule>rules:typeOneRules.values())rules.remove(rule.createdTime);
        indexScript(rule);
        if(rule.enabled){
            scriptCodeCache.remove(rule.createdTime);
        }
        // Column mapping: name into keyword, pattern into regex, description into name, remark
        // into debug and type into runat; replace on the id overwrites any earlier row.
        db.execSQL("replace into js(id,time,appid,enable,keyword,regex,url,name,debug,runat) values(?,?,?,?,?,?,?,?,?,?);",
                new Object[]{rule.createdTime, System.currentTimeMillis(),rule.groupId,rule.enabled?1:0, rule.name, rule.pattern, rule.url,rule.description,rule.remark,rule.type});
    }
    public String matchScripts(String url) {
        return collectScripts(url,typeOneRules);
    }

    /**
     * reloadCache is synchronized with the matching methods, so matches wait while a rebuild runs.
     */
    public void reloadAsync() {
        new Thread(){
            @Override
            public void run() {
                reloadCache();
            }
        }.start();
    }

    public void deleteByAppId(int id) {
        db.execSQL("delete from js where appid=?",new Object[]{id});
        reloadAsync();
    }

    public String matchHeadScripts(String url) {
        return collectScripts(url,typeZeroRules);
    }
    public List<UrlRule> findByAppId(int appId) {
        List<UrlRule> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from js where appid=?", new String[]{String.valueOf(appId)});
        while (cursor.moveToNext()) {
            list.add(readRule(cursor));
        }
        cursor.close();
        return list;
    }

}
