package cn.zalnevik.backup;

import static org.junit.Assert.assertEquals;

import cn.zalnevik.R;
import cn.zalnevik.Singletons;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.MetaSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchUrlBuilderTest {

    @Before
    public void setUp() {
        // Resetting all three singletons clears any engine chosen by another test, so the default
        // engine applies to the first search.
        Singletons.reset(BrowserSettings.class, MetaSettings.class, SearchUrlBuilder.class);
    }

    @Test
    public void urlHostAndWordsGoToThePageOrTheChosenEngine() {
        SearchUrlBuilder builder = SearchUrlBuilder.getInstance();
        // The input already has a scheme, so only the surrounding spaces are removed.
        assertEquals("https://news.example/a?b=1", builder.resolveInput(true, " https://news.example/a?b=1 "));
        assertEquals("http://news.example.com/a", builder.resolveInput(true, "news.example.com/a"));
        assertEquals("http://10.0.0.2:8080/x", builder.resolveInput(true, "10.0.0.2:8080/x"));

        // nothing chosen yet: the browser's default engine
        assertEquals("https://m.baidu.com/s?word=telecom+news", builder.resolveInput(true, "telecom news"));
        // the engine as the address bar's menu stores it: the engine icon's drawable id
        BrowserSettings.getInstance().setSearchEngine(R.drawable.g_engine_google);
        assertEquals("https://www.google.com/search?q=hello+world", builder.resolveInput(true, "hello world"));

        // the task screens' engine and their own custom template
        MetaSettings.getInstance().setCustomSearch("http://find.example/?k=%s");
        MetaSettings.getInstance().setSearchEngine(R.drawable.g_engine_custom);
        assertEquals("http://find.example/?k=novel", builder.resolveInput(false, "novel"));
        MetaSettings.getInstance().setSearchEngine(R.drawable.g_engine_novel);
        assertEquals("meta:document/search?q=novel", builder.resolveInput(false, "novel"));
    }
}
