/*
 * Tracks web resources in the res table and keeps an in-memory map from url to entry so
 * openResource can answer without a query. reloadAsync refills the map from enabled rows on a
 * background thread; the constructor and both delete methods start it, while saveResource updates
 * the map directly. Every access to the map holds the instance lock. openResource serves a stream
 * from the resource's cache file, and readText turns that stream into text.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.bridge.CachedResource;
import cn.zalnevik.util.CachePaths;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.webapp.model.ResourceEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceDao {

    private static ResourceDao instance;
    private SQLiteDatabase db;

    /**
     * Keyed by url, so a later entry with the same url replaces the earlier one.
     */
    private HashMap<String,ResourceEntry> resourcesByUrl;

    private ResourceDao(){
        resourcesByUrl=new HashMap<>();
        db= App.getDatabase();
        reloadAsync();
    }
    public static ResourceDao getInstance() {
        if(instance==null){
            synchronized (ResourceDao.class){
                if(instance==null){
                    instance=new ResourceDao();
                }
            }
        }
        return instance;
    }
    private ResourceEntry readResource(Cursor cursor){
        int id=cursor.getInt(cursor.getColumnIndex("id"));
        int appId=cursor.getInt(cursor.getColumnIndex("appid"));
        String url=cursor.getString(cursor.getColumnIndex("url"));
        String name=cursor.getString(cursor.getColumnIndex("name"));
        String mime=cursor.getString(cursor.getColumnIndex("mime"));
        String encoding=cursor.getString(cursor.getColumnIndex("encoding"));
        // Only 1 in the enable column reads as true.
        boolean isEnabled=cursor.getInt(cursor.getColumnIndex("enable"))==1;
        return new ResourceEntry(id,appId,url,name,mime,encoding,isEnabled);
    }
    private void indexResource(ResourceEntry entry){
        resourcesByUrl.put(entry.url, entry);
    }
    /**
     * Null when openResource finds neither a cache file nor an asset.
     */
    public String readText(String url) {
        CachedResource resource=openResource(url);
        return resource==null?null: StreamUtils.readStreamText(resource.stream);
    }
    /**
     * The map keeps the removed entry until the reload thread finishes.
     */
    public void deleteById(int id) {
        db.execSQL("delete from res where id=?",new Object[]{id});
        reloadAsync();
    }
    /**
     * The entry is put in the map even when disabled, and openResource then skips it. Its
     * createdTime goes into the id column and the time column gets the current time.
     */
    public synchronized void saveResource(ResourceEntry entry) {
        indexResource(entry);
        // Keeps one row per app and url even when createdTime changes.
        db.execSQL("delete from res where appid=? and url=?",new Object[]{entry.groupId,entry.url});
        db.execSQL("replace into res(id,time,appid,enable,url,name,mime,encoding) values(?,?,?,?,?,?,?,?);",
                new Object[]{entry.createdTime, System.currentTimeMillis(),entry.groupId,entry.enabled?1:0, entry.url, entry.name,entry.mimeType,entry.encoding});
    }

    /**
     * Opens an enabled stored resource from its cache file, or else a meta asset; null if neither is available.
     * */
    public CachedResource openResource(String url){
        ResourceEntry bookResource;
        synchronized (this){
            bookResource=resourcesByUrl.get(url);
        }
        // An enabled entry whose cache file cannot be opened falls through to the asset path
        // rather than returning null at once.
        if(bookResource!=null&&bookResource.enabled){
            InputStream is=FileUtils.openFileStream(CachePaths.cachePathFor(url));
            if(is!=null){
                return new CachedResource(is,bookResource.mimeType,bookResource.encoding);
            }
        }
        if(UrlUtils2.isMetaAsset(url)){
            InputStream is=FileUtils.openAssetStream(url);
            if(is!=null){
                // Asset streams carry no mime type or encoding.
                return new CachedResource(is, null,null);
            }
        }
        return null;
    }
    public void reloadAsync() {
        new Thread(){
            @Override
            public void run() {
                // Runs on a new thread. The map is emptied and refilled under the lock, so lookups
                // meanwhile wait until it is done.
                synchronized (ResourceDao.this){
                    resourcesByUrl.clear();
                    Cursor cursor=db.rawQuery("select * from res where enable=1",new String[]{});
                    while (cursor.moveToNext()){
                        indexResource(readResource(cursor));
                    }
                    cursor.close();
                }
            }
        }.start();
    }

    public void deleteByAppId(int id) {
        db.execSQL("delete from res where appid=?",new Object[]{id});
        reloadAsync();
    }

    public List<ResourceEntry> findByAppId(int appId) {
        List<ResourceEntry> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from res where appid=?", new String[]{String.valueOf(appId)});
        while (cursor.moveToNext()) {
            list.add(readResource(cursor));
        }
        cursor.close();
        return list;
    }
}
