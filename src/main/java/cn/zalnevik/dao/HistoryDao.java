/*
 * Stores typed URL records in the record table of the shared App database and hands them out as
 * Bookmark objects. Each row's key is the hash of the type number joined to the url, so
 * addRecordAt, touchRecords, exists, find and deleteByKey rebuild that same key instead of
 * searching by url. List queries go through queryRaw and readEntries, which copy every row into a
 * Bookmark and close the cursor. The first getInstance call builds the single instance, and its
 * constructor runs the age-based delete once.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.model.Bookmark;
import cn.zalnevik.util.UrlUtils2;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao{

    private static HistoryDao instance;
    private SQLiteDatabase db;
    /**
     * The cutoff span 1000*60*60*24*7 is 604,800,000 ms, which still fits in an int before it is
     * subtracted from the long current time.
     */
    private HistoryDao(){
        db = App.getDatabase();
        // Drops type 2 records older than seven days.
        db.execSQL("delete from record where type=2 and time<"+(System.currentTimeMillis()-1000*60*60*24*7));
    }
    public static HistoryDao getInstance() {
        if(instance==null){
            synchronized (HistoryDao.class){
                if(instance==null){
                    instance=new HistoryDao();
                }
            }
        }
        return instance;
    }
    /**
     * Column mapping: id into pageIndex, url into chapterName, title into bookTitle, icon into
     * content, type into chapterIndex and time into createTime. The cursor is read to the end and
     * closed here, so callers must not use it afterwards.
     */
    private List<Bookmark> readEntries(Cursor cursor){
        List<Bookmark>list=new ArrayList<>();
        while (cursor.moveToNext()) {
            Bookmark record = new Bookmark();
            record.setPageIndex(cursor.getInt(cursor.getColumnIndex("id")));
            record.setChapterName(cursor.getString(cursor.getColumnIndex("url")));
            record.setBookTitle(cursor.getString(cursor.getColumnIndex("title")));
            record.setContent(cursor.getString(cursor.getColumnIndex("icon")));
            record.setChapterIndex(cursor.getInt(cursor.getColumnIndex("type")));
            record.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
            list.add(record);
        }
        cursor.close();
        return list;
    }
    private List<Bookmark> queryRaw(String sql,String param){
        return readEntries(db.rawQuery(sql,new String[]{param}));
    }

    public List<Bookmark> findByType(int i) {
        return queryRaw("select * from record where type=? order by time desc",i+"");
    }
    public void addRecord(int type,String url,String title,String group){
        addRecordAt(type,url, title, group, System.currentTimeMillis());
    }
    public void addRecordAt(int type,String url,String title,String group,long time){
        if(!TextUtils.isEmpty(url)&&!TextUtils.isEmpty(title)){
            // A null group becomes "", which is also what findByIcon looks up for a null group.
            if(group==null)group="";
            int id=(type+url).hashCode();
            db.execSQL("replace into record(id,time,type,url,title,icon) values(?,?,?,?,?,?)",
                    new Object[]{id, time, type,url,title,group});
        }
    }

    public void deleteByIcon(String icon) {
        db.execSQL("delete from record where type=3 and icon=?",new Object[]{icon});
    }

    /**
     * Only type 3 rows are moved to the new group; type 5 rows with the old icon keep it.
     */
    public void replaceIcon(String oldGroup, String newGroup) {
        String sql="update record set icon=? where type="+3+" and icon=?";
        db.execSQL(sql,new Object[]{newGroup,oldGroup});
    }

    /**
     * Each url gets time now+i, so [a,b,c] becomes now, now+1, now+2 and time-descending queries
     * then list c, b, a. A url with no existing row is passed over by the update. On an exception
     * the error is printed, setTransactionSuccessful is skipped and the whole batch rolls back.
     */
    public void touchRecords(List<String> urlList) {
        db.beginTransaction();
        try{
            long now=System.currentTimeMillis();
            for(int i=0;i<urlList.size();i++){
                String url=urlList.get(i);
                // Bookmark URLs are stored as type 5, others as type 3.
                int type= UrlUtils2.isBookmarkUrl(url)?5:3;
                int id=(type+url).hashCode();
                db.execSQL("update record set time=? where id=?",new Object[]{now+i,id});
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    public boolean exists(int type, String url) {
        int id=(type+url).hashCode();
        Cursor cursor=db.rawQuery("select * from record where id=?",new String[]{id+""});
        boolean has=cursor.moveToFirst();
        cursor.close();
        return has;
    }

    /**
     * Returns null when no row has the key; url and type are copied from the arguments rather than
     * the row, and pageIndex stays unset.
     */
    public Bookmark find(int type, String url) {
        int id=(type+url).hashCode();
        Cursor cursor=db.rawQuery("select * from record where id=?",new String[]{id+""});
        Bookmark record=null;
        if (cursor.moveToFirst()) {
            record = new Bookmark();
            record.setChapterName(url);
            record.setChapterIndex(type);
            record.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
            record.setBookTitle(cursor.getString(cursor.getColumnIndex("title")));
            record.setContent(cursor.getString(cursor.getColumnIndex("icon")));
        }
        cursor.close();
        return record;
    }

    public List<Bookmark> getAll() {
        return readEntries(db.rawQuery("select * from record order by time desc",new String[]{}));
    }
    public List<Bookmark> findByIcon(String group){
        if(group==null)group="";
        // Matches type 3 and 5 rows. A group beginning "meta:bookmark" loses that prefix and every
        // "/" and goes through UrlUtils2.decodeUrl, so "meta:bookmark/abc" is looked up as
        // decodeUrl("abc"); any other group is bound unchanged.
        return queryRaw("select * from record where (type="+3+" or type="+5+") and icon=? order by time desc",group.startsWith("meta:bookmark")?UrlUtils2.decodeUrl(group.replace("meta:bookmark","").replace("/","")):group);
    }

    public void deleteByType(int i) {
        db.execSQL("delete from record where type=?",new Object[]{i});
    }

    /**
     * Unlike addRecordAt, each item keeps its own createTime and no empty url or title is filtered
     * out.
     */
    public void saveAll(List<Bookmark> importList) {
        db.beginTransaction();
        try{
            for(Bookmark item:importList){
                String url=item.getChapterName();
                int type=item.getChapterIndex();
                int id=(type+url).hashCode();
                String title=item.getBookTitle();
                long createTime=item.getCreateTime();
                String group=item.getContent();
                db.execSQL("replace into record(id,time,type,url,title,icon) values(?,?,?,?,?,?)",
                        new Object[]{id, createTime, type,url,title,group});
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    public List<Bookmark> searchTitles(String regex) {
        List<Bookmark>list=new ArrayList<>();
        // Only type 1 rows whose title contains the text through LIKE, so % and _ in it act as
        // wildcards. A title equal to the text is skipped, and at most 20 rows are returned,
        // newest first.
        Cursor cursor=db.rawQuery("select * from record where type=? and title like ? order by time desc",new String[]{"1","%"+regex+"%"});
        while(cursor.moveToNext()){
            if(list.size()>=20)break;
            String title=cursor.getString(cursor.getColumnIndex("title"));
            if(regex.equals(title))continue;
            Bookmark model=new Bookmark();
            model.setChapterName(cursor.getString(cursor.getColumnIndex("url")));
            model.setBookTitle(title);
            model.setContent(cursor.getString(cursor.getColumnIndex("icon")));
            model.setChapterIndex(cursor.getInt(cursor.getColumnIndex("type")));
            model.setCreateTime(cursor.getLong(cursor.getColumnIndex("time")));
            list.add(model);
        }
        cursor.close();
        return list;
    }

    public void deleteByKey(int type, String key) {
        // Uses the addRecordAt key formula, so type and key must be the values the record was
        // saved with.
        int id=(type+key).hashCode();
        db.execSQL("delete from record where id=?",new Object[]{id});
    }

}
