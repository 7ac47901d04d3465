/*
 * Checks that TaskDao keeps a download task under the id its caller set, not one taken from its
 * current URL, and finds it again by that id and, for deletion, by the URL. The id is the starting
 * URL's hashCode while the stored URL is the redirect target, so the two keys differ.
 */
package cn.zalnevik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.Singletons;
import cn.zalnevik.meta.prefs.ReaderPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDaoTest {

    @Before
    public void setUp() {
        // Resets only TaskDao's singleton, the one store this test uses.
        Singletons.reset(TaskDao.class);
    }

    @Test
    public void aTaskComesBackByTheIdItsCallerGave() {
        // a download whose URL changed after a redirect keeps the id of the URL it started from
        ReaderPrefs task = new ReaderPrefs();
        task.setId("http://dl.example/file".hashCode());
        task.setUrl("http://cdn.example/real/file.zip");
        task.setName("file.zip");
        task.setType(1);
        task.setDir("/sdcard/download");
        TaskDao.getInstance().saveTask(task);

        ReaderPrefs back = TaskDao.getInstance().getTask("http://dl.example/file".hashCode());
        assertEquals("http://cdn.example/real/file.zip", back.getUrl());
        assertEquals("file.zip", back.getName());
        assertEquals(1, back.getType());
        assertEquals("/sdcard/download", back.getDir());
        assertTrue(TaskDao.getInstance().hasTask(back.getId()));

        // the item views delete a task by its URL
        TaskDao.getInstance().deleteByKey(back.getUrl());
        assertNull(TaskDao.getInstance().getTask(back.getId()));
    }
}
