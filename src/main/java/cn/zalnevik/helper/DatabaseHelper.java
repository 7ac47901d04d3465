/*
 * Creates and migrates the app's SQLite database, named data, through SQLiteOpenHelper. onCreate
 * builds the full current schema from the table-group helpers. onUpgrade, keyed on the stored
 * version, replays only the groups and column changes that version lacks. Each helper runs its
 * statements one by one with execSQL, in the order written. Upgrades also rewrite stored data:
 * record icons are blanked, html and js patterns and record asset addresses are rewritten, and
 * cached res files are moved to a new path scheme.
 */
package cn.zalnevik.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zalnevik.App;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.CachePaths;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {
    /** 数据库版本 */
    private static final int VERSION = 9;

    public DatabaseHelper() {
        // Uses the application context from App and no cursor factory. SQLiteOpenHelper opens or
        // creates the file only when the database is first requested.
        super(App.getAppContext(), "data", null, VERSION);
    }

    /**
     * Creates the usage record, menu and block tables. Both onCreate and rebuildTables start from
     * this group, so a change here reaches fresh installs and rebuilt databases alike.
     */
    private void createBaseTables(SQLiteDatabase db) {
        // 创建最基本的使用记录表
        String sql = "CREATE TABLE record(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "url varchar NOT NULL," + "title varchar NOT NULL,"
                + "icon varchar NOT NULL," + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建菜单表
        sql = "CREATE TABLE menu(" + "id integer NOT NULL,"
                + "type integer NOT NULL," + "itemid integer NOT NULL,"
                + "position integer NOT NULL," + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建拦截规则表
        sql = "CREATE TABLE block(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "host varchar NOT NULL," + "rule varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    /**
     * Same block definition as in createBaseTables, run on its own for databases below version 2.
     * Keep both copies in step so upgraded and fresh schemas match.
     */
    private void createBlockTable(SQLiteDatabase db) {
        // 创建拦截规则表
        String sql = "CREATE TABLE block(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "host varchar NOT NULL," + "rule varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    private void clearRecordIcons(SQLiteDatabase db) {
        // 清除记录表中保存的图标
        String sql = "UPDATE record SET icon='' WHERE type!=4";
        // Blanks the icon of every record row except type 4 rows, which keep theirs; onUpgrade
        // runs this only for databases below version 3.
        db.execSQL(sql);
    }

    /**
     * Creates storage, task, catalog and book. catalog is the only table here with an
     * AUTOINCREMENT key, and book is keyed by a text id. book already includes the refresh column,
     * so databases that get this group need no separate refresh migration.
     */
    private void createTaskTables(SQLiteDatabase db) {
        // 创建存储表
        String sql = "CREATE TABLE storage(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "host varchar NOT NULL,"
                + "keyword varchar NOT NULL," + "value varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建下载任务表
        sql = "CREATE TABLE task(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "url varchar NOT NULL," + "name varchar NOT NULL,"
                + "finish integer NOT NULL," + "thread integer NOT NULL,"
                + "folder varchar NOT NULL," + "ua varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建目录表
        sql = "CREATE TABLE catalog(id integer NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "bookid integer NOT NULL," + "url varchar NOT NULL,"
                + "title varchar NOT NULL," + "save integer NOT NULL,"
                + "position integer NOT NULL)";
        db.execSQL(sql);
        // 创建书架表
        sql = "CREATE TABLE book(" + "id varchar NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "url varchar NOT NULL," + "name varchar NOT NULL,"
                + "position integer NOT NULL," + "address integer NOT NULL,"
                + "next varchar NOT NULL," + "author varchar NOT NULL,"
                + "icon varchar NOT NULL," + "refresh integer NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    /**
     * Adds refresh to an existing book table, filling old rows with 0. onUpgrade runs it only for
     * version 4, because versions below 4 get book from createTaskTables with the column already
     * present, and SQLite rejects a duplicate column in ALTER TABLE.
     */
    private void addBookRefreshColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE book ADD COLUMN refresh integer NOT NULL DEFAULT 0";
        db.execSQL(sql);
    }

    private void createCustomTable(SQLiteDatabase db) {
        // 创建自定义表
        String sql = "CREATE TABLE custom(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "value varchar NOT NULL," + "title varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    /**
     * Creates manifest plus the html, js and res tables; html and js share their columns except
     * runat, which only js has. This manifest already has the js, html and system flags that
     * upgradeManifestColumns adds to older ones.
     */
    private void createManifestTables(SQLiteDatabase db) {
        // 创建应用表
        String sql = "CREATE TABLE manifest(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type integer NOT NULL,"
                + "version integer NOT NULL," + "enable integer NOT NULL,"
                + "host varchar NOT NULL," + "name varchar NOT NULL,"
                + "home varchar NOT NULL," + "brief varchar NOT NULL,"
                + "author varchar NOT NULL," + "icon varchar NOT NULL,"
                + "js integer NOT NULL," + "html integer NOT NULL,"
                + "system integer NOT NULL," + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建HTML表
        sql = "CREATE TABLE html(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "appid integer NOT NULL,"
                + "enable integer NOT NULL," + "keyword varchar NOT NULL,"
                + "regex varchar NOT NULL," + "url varchar NOT NULL,"
                + "name varchar NOT NULL," + "debug varchar NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建JS脚本表
        sql = "CREATE TABLE js(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "appid integer NOT NULL,"
                + "enable integer NOT NULL," + "keyword varchar NOT NULL,"
                + "regex varchar NOT NULL," + "url varchar NOT NULL,"
                + "name varchar NOT NULL," + "debug varchar NOT NULL,"
                + "runat varchar NOT NULL," + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建资源表
        sql = "CREATE TABLE res(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "appid integer NOT NULL,"
                + "enable integer NOT NULL," + "url varchar NOT NULL,"
                + "name varchar NOT NULL," + "mime varchar NOT NULL,"
                + "encoding varchar NOT NULL," + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    /**
     * Creates adb, whose type column is text unlike block's integer type, and adbsrc. onCreate
     * runs this group, and onUpgrade runs it once for any version below 9.
     */
    private void createAdTables(SQLiteDatabase db) {
        // 创建广告规则表
        String sql = "CREATE TABLE adb(" + "id integer NOT NULL,"
                + "time integer NOT NULL," + "type varchar NOT NULL,"
                + "host varchar NOT NULL," + "rule varchar NOT NULL,"
                + "origin varchar NOT NULL," + "enable integer NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
        // 创建广告规则来源表
        sql = "CREATE TABLE adbsrc(" + "id integer NOT NULL,"
                + "url varchar NOT NULL," + "enable integer NOT NULL,"
                + "PRIMARY KEY(id))";
        db.execSQL(sql);
    }

    /**
     * Reached only from version 7. Databases below 7 get manifest from createManifestTables with
     * these columns already present, where the ALTERs would fail on duplicate columns.
     */
    private void upgradeManifestColumns(SQLiteDatabase db) {
        // 添加分类字段
        String sql = "ALTER TABLE manifest ADD COLUMN js integer NOT NULL DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE manifest ADD COLUMN html integer NOT NULL DEFAULT 0";
        db.execSQL(sql);
        sql = "ALTER TABLE manifest ADD COLUMN system integer NOT NULL DEFAULT 0";
        db.execSQL(sql);
        // 更新匹配表达式
        sql = "update " + "html" + " set regex=replace(regex,'\\?','?')";
        // For html and then js, each escaped \? in a pattern becomes ? and each .* becomes *; for
        // example a.*b\?c turns into a*b?c.
        db.execSQL(sql);
        sql = "update " + "html" + " set regex=replace(regex,'.*','*')";
        db.execSQL(sql);
        sql = "update " + "js" + " set regex=replace(regex,'\\?','?')";
        db.execSQL(sql);
        sql = "update " + "js" + " set regex=replace(regex,'.*','*')";
        db.execSQL(sql);
        // 迁移内置资源地址
        sql = "update " + "record" + " set url=replace(url,'android_asset','meta_asset')";
        // Every record url and icon containing android_asset gets meta_asset in its place; rows
        // without it are left unchanged.
        db.execSQL(sql);
        sql = "update " + "record" + " set icon=replace(icon,'android_asset','meta_asset')";
        db.execSQL(sql);
        // 迁移缓存文件
        Cursor cursor = db.rawQuery("select url from res", new String[]{});
        // Each res file moves from its old name, resDir plus the URL's hashCode, to the path
        // CachePaths gives for the same URL. A file that is missing under the old name is skipped,
        // and renameTo returns false rather than throwing, so the loop goes on.
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String oldPath = StoragePaths.resDir + "/" + url.hashCode();
            String newPath = CachePaths.cachePathFor(url);
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                oldFile.renameTo(new File(newPath));
            }
        }
        cursor.close();
    }

    /**
     * Drops history, rule, record, catalog, info and site, then recreates the base, task, custom
     * and manifest groups. The ad tables are not made here; onUpgrade adds them afterwards.
     */
    private void rebuildTables(SQLiteDatabase db) {
        // 删除旧表
        String sql = "DROP TABLE history";
        db.execSQL(sql);
        sql = "DROP TABLE rule";
        db.execSQL(sql);
        sql = "DROP TABLE record";
        db.execSQL(sql);
        sql = "DROP TABLE catalog";
        db.execSQL(sql);
        sql = "DROP TABLE info";
        db.execSQL(sql);
        sql = "DROP TABLE site";
        db.execSQL(sql);
        // 创建最基本的使用记录表
        createBaseTables(db);
        // 创建任务下载相关的表
        createTaskTables(db);
        // 创建自定义表
        createCustomTable(db);
        // 创建JS管理相关的表
        createManifestTables(db);
    }

    /**
     * 创建数据库及其表结构
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Upgraded databases never pass through onCreate, so a table added here also needs a
        // version branch in onUpgrade.
        createBaseTables(db);
        // 创建任务下载相关的表
        createTaskTables(db);
        // 创建自定义表
        createCustomTable(db);
        // 创建JS管理相关的表
        createManifestTables(db);
        // 创建广告规则相关的表
        createAdTables(db);
    }

    /**
     * 应用更新时更新数据库及其表结构
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
        // Worked paths: the book-downloader flavor from version 3 is rebuilt, then gets the ad
        // tables. Other flavors from 3 get task, custom, manifest and ad tables. From 4 they get
        // custom, manifest, the book refresh column and ad tables. From 7 they get the manifest
        // upgrade and ad tables, and from 8 only the ad tables.
        if (oldver < 5 && AppFlavor.isBookDownloader()) {
            // 重建所有表
            rebuildTables(db);
        } else {
            if (oldver < 2) {
                // 创建拦截规则表
                createBlockTable(db);
            }
            if (oldver < 3) {
                // 清除记录表中保存的图标
                clearRecordIcons(db);
            }
            if (oldver < 4) {
                // 创建任务下载相关的表
                createTaskTables(db);
            }
            if (oldver < 6) {
                // 创建自定义表
                createCustomTable(db);
            }
            if (oldver < 7) {
                // 创建JS管理相关的表
                createManifestTables(db);
            }
            if (oldver == 4) {
                // 添加书本刷新字段
                addBookRefreshColumn(db);
            }
            if (oldver == 7) {
                // 升级JS管理相关的表
                upgradeManifestColumns(db);
            }
        }
        // Placed outside the if/else, so both the rebuilt path and the stepwise path end with the
        // ad tables.
        if (oldver < 9) {
            // 创建广告规则相关的表
            createAdTables(db);
        }
    }
}
