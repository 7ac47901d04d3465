package cn.zalnevik;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Application starts for real and its database holds the table of every DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void everyDaoFindsItsTable() {
        SQLiteDatabase db = App.getDatabase();
        // record: HistoryDao, menu: MenuDao, block: BlockDao, storage: StorageDao, task: TaskDao,
        // catalog: CatalogDao, book: BookDao, custom: UserAgentDao, manifest: WebAppDao,
        // html: HtmlRuleDao, js: ScriptDao, res: ResourceDao, adb: AdRuleDao, adbsrc: AdSourceDao
        String[] tables = {"record", "menu", "block", "storage", "task", "catalog", "book", "custom",
                "manifest", "html", "js", "res", "adb", "adbsrc"};
        for (String table : tables) {
            Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name=?",
                    new String[]{table});
            assertTrue("table " + table, cursor.moveToFirst());
            cursor.close();
        }
    }
}
