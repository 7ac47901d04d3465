/*
 * Reads and writes web app rows in the manifest table and keeps each app's html, js and res rows
 * in step. Enabling or disabling writes the flag to the manifest row and to all three child
 * tables, then asks HtmlRuleDao, ScriptDao and ResourceDao to reload. Deleting an app removes its
 * child rows through those same classes. getAll hides system apps unless AppState.isVipActive()
 * returns true.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.webapp.model.WebAppInfo;

import java.util.ArrayList;
import java.util.List;

public class WebAppDao {

    private static WebAppDao instance;
    private SQLiteDatabase db;

    private WebAppDao(){
        db=App.getDatabase();
    }

    public static WebAppDao getInstance() {
        if(instance==null){
            synchronized (WebAppDao.class){
                if(instance==null){
                    instance=new WebAppDao();
                }
            }
        }
        return instance;
    }
    private WebAppInfo readWebApp(Cursor cursor){
        int id=cursor.getInt(cursor.getColumnIndex("id"));

        String name=cursor.getString(cursor.getColumnIndex("name"));
        String home=cursor.getString(cursor.getColumnIndex("home"));
        int type=cursor.getInt(cursor.getColumnIndex("type"));
        int version=cursor.getInt(cursor.getColumnIndex("version"));
        String host=cursor.getString(cursor.getColumnIndex("host"));
        String icon=cursor.getString(cursor.getColumnIndex("icon"));
        String author=cursor.getString(cursor.getColumnIndex("author"));
        String brief=cursor.getString(cursor.getColumnIndex("brief"));
        // These columns hold 1 or 0; only 1 reads as true.
        boolean hasJs=cursor.getInt(cursor.getColumnIndex("js"))==1;
        boolean hasHtml=cursor.getInt(cursor.getColumnIndex("html"))==1;
        boolean system=cursor.getInt(cursor.getColumnIndex("system"))==1;
        boolean enable=cursor.getInt(cursor.getColumnIndex("enable"))==1;
        return new WebAppInfo(id,type,version,enable,host,name,home,icon,author,brief,hasJs,hasHtml,system);
    }

    // Applies the enable flag to the app's html, js and res rows.
    private void setEnabledForApp(int appId,int enable){
        // Table names come only from this fixed array, which is why they can be put in with
        // String.format; the values are still bound as parameters.
        String[]list=new String[]{"html","js","res"};
        for(String tabName:list){
            String sql=String.format("update %s set enable=? where appid=?", tabName);
            db.execSQL(sql, new Object[]{enable,appId});
        }
    }
    public void deleteById(int id) {
        db.execSQL("delete from manifest where id=?", new Object[]{id});
        HtmlRuleDao.getInstance().deleteByAppId(id);
        // ScriptDao and ResourceDao delete by appid and then reload their caches in the
        // background.
        ScriptDao.getInstance().deleteByAppId(id);
        ResourceDao.getInstance().deleteByAppId(id);
    }
    public void updateWebApp(WebAppInfo wai){
        int id=wai.id;
        int isEnable=wai.enabled?1:0;
        db.execSQL("update manifest set enable=? where id=?", new Object[]{isEnable,id});

        setEnabledForApp(id,isEnable);
        HtmlRuleDao.getInstance().reload();
        ScriptDao.getInstance().reloadAsync();
        ResourceDao.getInstance().reloadAsync();
    }
    public void setNonSystemEnabled(boolean b){
        int enabled=b?1:0;
        // This update covers every non-system manifest row, while the child tables below change
        // only for apps that getAll returns, inside one transaction. If a statement fails, the
        // error is printed and the child updates roll back, but this manifest update stays.
        db.execSQL("update manifest set enable=? where system=0", new Object[]{enabled});
        List<WebAppInfo> apps=getAll();
        db.beginTransaction();
        try {
            for(WebAppInfo app:apps){
                // When VIP is active getAll also returns system apps, and this check leaves their
                // rows untouched.
                if(!app.system){
                    setEnabledForApp(app.id,enabled);
                }
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
        HtmlRuleDao.getInstance().reload();
        ScriptDao.getInstance().reloadAsync();
        ResourceDao.getInstance().reloadAsync();
    }

    public WebAppInfo findById(int id) {
        Cursor cursor=db.rawQuery("select * from manifest where id=?",new String[]{String.valueOf(id)});
        WebAppInfo info =null;
        if(cursor.moveToFirst()){
            info=readWebApp(cursor);
        }
        cursor.close();
        return info;
    }
    public List<WebAppInfo> getAll() {
        List<WebAppInfo> list=new ArrayList<>();
        StringBuilder sb=new StringBuilder().append("select * from manifest");
        if(!AppState.isVipActive()){
            sb.append(" where system=0");
        }
        // Newest first, since saveWebApp stamps each save with the current time.
        sb.append(" order by time desc");
        String sql=sb.toString();
        Cursor cursor=db.rawQuery(sql,new String[]{});
        while (cursor.moveToNext()){
            list.add(readWebApp(cursor));
        }
        cursor.close();
        return list;
    }
    public void saveWebApp(WebAppInfo wai){

        // Replace on the id overwrites every column of an existing app and moves it to the front
        // of getAll.
        db.execSQL("replace into manifest(id,time,type,version,enable,host,name,home,icon,author,brief,js,html,system)" +
                " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                new Object[]{wai.id, System.currentTimeMillis(), wai.type,wai.version,wai.enabled?1:0, wai.host, wai.name,wai.home, wai.icon,wai.author,wai.brief,
                wai.js?1:0,wai.html?1:0,wai.system?1:0});
    }
}
