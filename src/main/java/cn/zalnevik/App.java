/*
 * Creates the process-wide objects when the application starts and hands them out through static
 * getters: the application context, a Preferences instance and a writable SQLite database opened
 * through DatabaseHelper. Until onCreate has run, each getter returns null. Other classes can
 * therefore rely on them only after the Application object has been created.
 */
package cn.zalnevik;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.helper.DatabaseHelper;
import cn.zalnevik.helper.Preferences;

/**
 * Class App
 * 扩展Application类,实现自定义应用程序类
 *
 */
public class App extends Application {
    /**
     * Kept static so that code without its own Context can reach it. It is assigned once, in
     * onCreate.
     */
    private static Context appContext;
    private static SQLiteDatabase database;
    private static Preferences dataStore;
    @SuppressLint("StaticFieldLeak")
    public static boolean debugMode = false;

    //返回在onCreate中保存的应用程序上下文,供其他类使用
    public static Context getAppContext() {
        return appContext;
    }

    public static Preferences getDataStore() {
        return dataStore;
    }

    //返回在onCreate中打开的可写数据库,供其他类使用
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    //在onCreate函数中,重写Application类的onCreate函数
    @Override
    public void onCreate() {
        //首先,调用父类Application的onCreate函数
        super.onCreate();
        //接着,通过Context的getApplicationContext函数获取应用程序的上下文
        appContext = getApplicationContext();
        //然后,创建一个Preferences对象
        dataStore = new Preferences();
        //最后,通过DatabaseHelper的getWritableDatabase函数获取数据库
        database = new DatabaseHelper().getWritableDatabase();
    }

}
