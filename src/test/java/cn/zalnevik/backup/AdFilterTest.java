package cn.zalnevik.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.Singletons;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.settings.FilterSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule kinds of AdFilter: built-in global domains and hosts from raw ad_block_rules, per-page
 * resource rules, trusted and force-blocked hosts, element-hiding selectors, and EasyList lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterTest {
    private static final String PAGE = "www.news.example";
    private AdFilter filter;

    @Before
    public void setUp() throws Exception {
        // EasyList is fetched over https on the first start: the tests' https proxy (pom argLine) refuses it at once.
        Singletons.reset(AdFilter.class, BlockDao.class, StorageDao.class, FilterSettings.class);
        FilterSettings.getInstance().setFilterOpen(true);
        filter = AdFilter.getInstance();
        Singletons.awaitLoaders(AdFilter.class);
    }


    @Test
    public void builtInRootDomainsAndHostsBlockThirdPartyRequests() {
        // doubleclick.net is a two-label line: every host under it is blocked from other sites
        assertEquals(1, filter.checkRequest(PAGE, "http://stats.g.doubleclick.net/track?id=1", false));
        assertEquals(0, filter.checkRequest("www.doubleclick.net", "http://stats.g.doubleclick.net/track", false));
        // pos.baidu.com is a host line: only that host
        assertEquals(2, filter.checkRequest(PAGE, "http://pos.baidu.com/s?u=1", false));
        assertEquals(0, filter.checkRequest(PAGE, "http://www.baidu.com/s?u=1", false));
        assertTrue(filter.shouldBlock(PAGE, "http://cpro.baidustatic.com/cpro/ui"));
    }

    @Test
    public void perPageRulesTrustedAndForceBlockedHosts() throws Exception {
        filter.addRule("http://" + PAGE + "/index.html", "img.cdn.example", 3);
        assertEquals(3, filter.checkRequest(PAGE, "http://img.cdn.example/banner", false));
        assertEquals(0, filter.checkRequest("www.other.example", "http://img.cdn.example/banner", false));
        filter.addUrlRule(PAGE, "http://cdn.example/ad/slot?id=7");
        assertEquals(4, filter.checkRequest(PAGE, "http://cdn.example/ad/slot?id=8", false));

        filter.addForceBlockedHost("http://www.novel.example/book/1");
        assertTrue(filter.isForceBlocked("www.novel.example"));
        assertEquals(5, filter.checkRequest("www.novel.example", "http://unknown.example/x", false));
        assertEquals(0, filter.checkRequest("www.novel.example", "http://img.novel.example/x", false));

        filter.addTrustedHost(PAGE);
        assertEquals(-1, filter.checkRequest(PAGE, "http://stats.g.doubleclick.net/track", false));
        filter.addRule(null, "pos.baidu.com", -2);
        assertEquals(-2, filter.checkRequest("www.other.example", "http://pos.baidu.com/s", false));

        // the rules are stored: a new filter reads them back
        Singletons.reset(AdFilter.class);
        AdFilter again = AdFilter.getInstance();
        Singletons.awaitLoaders(AdFilter.class);
        assertTrue(again.isTrustedHost(PAGE));
        assertEquals(5, again.checkRequest("www.novel.example", "http://unknown.example/x", false));
    }

    @Test
    public void clearingAHostDropsItsRulesOfEveryKind() {
        // a page's global-host (2) and trusted-resource (-2) rules, as the page bridge's putBlock adds them
        filter.addRule(PAGE, "tracker.cdn.example", 2);
        filter.addRule(PAGE, "pos.baidu.com", -2);
        filter.addSelectorRule(PAGE, ".sponsor");
        assertEquals(2, filter.checkRequest("www.other.example", "http://tracker.cdn.example/t", false));
        filter.clearRules(PAGE);
        assertEquals(0, filter.checkRequest("www.other.example", "http://tracker.cdn.example/t", false));
        assertEquals(2, filter.checkRequest("www.other.example", "http://pos.baidu.com/s", false));
        assertFalse(filter.getSelectors(PAGE).contains(".sponsor"));
    }

    @Test
    public void easyListLinesAddPatternsExceptionsAndSelectorsAndKeepTheBuiltInOnes() throws Exception {
        filter.addSelectorRule("m.baidu.com", ".user-hidden");
        // the download starts by dropping the previous list: the connection is refused here
        filter.downloadEasyList();
        assertTrue(filter.getSelectors("m.baidu.com").contains(".ec_ad_results"));
        assertTrue(filter.getSelectors("m.baidu.com").contains(".user-hidden"));
        assertTrue(filter.getSelectors("news.baidu.com").contains("#ad-container"));

        // the lines of easylistchina.txt go through the same parser as the downloaded stream
        Method parse = AdFilter.class.getDeclaredMethod("parseRuleLine", String.class);
        parse.setAccessible(true);
        String list = "[Adblock Plus 2.0]\n! Title: stand-in list\n||adserver.example.org^\n"
                + "@@||adserver.example.org/allowed/path^\n/banner-slot/*\nnews.example,shop.example##.float-ad\n"
                + "##.everywhere\n||x.doubleclick.net^\n";
        for (String line : list.split("\n")) {
            parse.invoke(filter, line);
        }
        FilterSettings.getInstance().setFilterAbp(true);
        assertEquals(6, filter.checkRequest(PAGE, "http://adserver.example.org/serve?x=1", false));
        assertEquals(0, filter.checkRequest(PAGE, "http://adserver.example.org/allowed/path/a", false));
        assertEquals(6, filter.checkRequest(PAGE, "http://cdn.other.example/banner-slot/a", false));
        assertTrue(filter.getSelectors("shop.example").contains(".float-ad"));
        assertTrue(filter.getSelectors("").isEmpty());
    }
}
