/*
 * Saves and reads rows of the menu table, where a Paddings carries a type in left, an item id in
 * top and a list position in spacing. saveMenu turns list order into positions, getItemIds reads
 * one type's item ids back in that order, and getMenu returns every row.
 */
package cn.zalnevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.Paddings;

import java.util.ArrayList;
import java.util.List;

public class MenuDao {

    private static MenuDao instance;
    private SQLiteDatabase db;
    private MenuDao(){
        db=App.getDatabase();
    }
    public static MenuDao getInstance(){
        if(instance==null){
            synchronized (MenuDao.class){
                if(instance==null){
                    instance=new MenuDao();
                }
            }
        }
        return instance;
    }

    public List<Integer> getItemIds(int type) {
        List<Integer> list=new ArrayList<>();
        Cursor cursor=db.rawQuery("select * from menu where type=? order by position", new String[]{String.valueOf(type)});
        while (cursor.moveToNext()){
            list.add(cursor.getInt(cursor.getColumnIndex("itemid")));
        }
        cursor.close();
        return list;
    }
    /**
     * The key is left*100+top, so left 2 and top 7 give 207 and saving that pair again only
     * rewrites its position. Rows absent from the list are kept; deleteByType removes a whole
     * type.
     */
    public void saveMenu(List<Paddings> items) {
        for(int i=0;i<items.size();i++){
            Paddings p=items.get(i);
            int id=p.getLeft()*100+p.getTop();
            db.execSQL("replace into menu(id,type,itemid,position) values(?,?,?,?)",
                    new Object[]{id,p.getLeft(),p.getTop(),i});
        }
    }
    public List<Paddings> getMenu() {
        List<Paddings>list=new ArrayList<>();
        // No order by here, so rows come in the order the query returns them, with the stored
        // position in spacing.
        Cursor cursor=db.rawQuery("select * from menu",new String[]{});
        while(cursor.moveToNext()){
            Paddings p=new Paddings();
            p.setTop(cursor.getInt(cursor.getColumnIndex("itemid")));
            p.setLeft(cursor.getInt(cursor.getColumnIndex("type")));
            p.setSpacing(cursor.getInt(cursor.getColumnIndex("position")));
            list.add(p);
        }
        cursor.close();
        return list;
    }

    public void deleteByType(int type) {
        db.execSQL("delete from menu where type=?",new Object[]{type});
    }

}
