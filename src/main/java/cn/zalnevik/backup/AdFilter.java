/*
 * Decides, for each request a web page makes, whether to block it, and keeps the rule sets that
 * decision reads. A background thread started by the constructor fills the sets in a fixed order:
 * built-in lines from a raw resource, then user rows read from BlockDao by their integer type,
 * then either the three cache files written by an earlier download or a fresh download of a filter
 * list that parseRuleLine turns into regexes keyed by six-character literals. checkRequest runs
 * its checks in a fixed priority and returns the type of the first rule hit, with positive values
 * meaning block. addRule and removeRule change an in-memory set and the stored row together. Each
 * checked request can be logged against the page set by setCurrentUrl, and the log getters compare
 * their argument with that page.
 */
package cn.zalnevik.backup;

import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.dao.BlockDao;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.h.settings.FilterSettings;
import cn.zalnevik.catalog.PageClassifier;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.model.Chapter;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.FileTypeUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFilter {
    /**
     * Created on the first getInstance call with double-checked locking; the volatile write makes
     * the fully built object visible to other threads.
     */
    private static volatile AdFilter instance;

    /**
     * Host to CSS selectors for element hiding (rule type 7), filled from built-in "##" lines,
     * stored rows, the selector cache file and downloads, and read through getSelectors.
     */
    private HashMap<String, HashSet<String>> domainSelectors = new HashMap<>();

    /**
     * Only loadBuiltinRules adds here, from lines with exactly two dot-separated labels;
     * checkRequest matches it against the request's root domain, and parseRuleLine skips
     * downloaded rules that contain any entry.
     */
    private HashSet<String> globalDomains = new HashSet<>();
    /**
     * Exact request hosts blocked everywhere: built-in lines with any other label count plus type
     * 2 rules, whose rule text is the host. addRule, removeRule, removeEntry and parseRuleLine
     * lock on the set itself.
     */
    private HashSet<String> globalHosts = new HashSet<>();

    /**
     * Type 3 keys: page host followed directly by the rule text with no separator, e.g. page
     * "a.com" and host "cdn.b.net" give "a.comcdn.b.net"; checkRequest builds the same key from
     * page host and request host.
     */
    private HashSet<String> blockedResources = new HashSet<>();
    /**
     * Type 4 keys: page host followed by the request URL without its query string.
     */
    private HashSet<String> blockedLinks = new HashSet<>();

    /**
     * Type -1: page hosts on which no request is blocked, keyed by host alone.
     */
    private HashSet<String> trustedHosts = new HashSet<>();
    /**
     * Type -2: request hosts that are never blocked, keyed by the rule text.
     */
    private HashSet<String> trustedResources = new HashSet<>();
    /**
     * Type 5: page hosts whose cross-site, non-media requests are all blocked.
     */
    private HashSet<String> forceBlockedHosts = new HashSet<>();

    /**
     * Cache files appended by parseRuleLine and read back by loadFilterFiles; each line holds two
     * fields split on one space: key and regex, or domain and selector.
     */
    private String filterPath = StoragePaths.externalCacheDir + "/filter.txt";
    private String exceptPath = StoragePaths.externalCacheDir + "/except.txt";
    private String selectorPath = StoragePaths.externalCacheDir + "/selector.txt";
    /**
     * Set by the loader thread when filter.txt exists, and again when a download starts;
     * checkRequest tries the pattern rules (result 6) only while it is true.
     */
    private boolean rulesLoaded = false;

    /**
     * Request URL to whether it was blocked, for the page last passed to setCurrentUrl; a later
     * check of the same URL overwrites its entry.
     */
    private HashMap<String, Boolean> requestLog = new HashMap<>();
    private String currentUrl;

    private AdFilter() {
        loadRulesAsync();
    }

    public static AdFilter getInstance() {
        if (instance == null) {
            synchronized (AdFilter.class) {
                if (instance == null) {
                    instance = new AdFilter();
                }
            }
        }
        return instance;
    }

    /**
     * 加载规则
     */
    private void loadRulesAsync() {
        // Order matters: the built-in and stored host sets are filled before any download, so
        // parseRuleLine can skip downloaded rules they already cover. The cache files are used
        // only when filter.txt exists; otherwise the list is fetched on this thread, since
        // downloadEasyList does its network I/O on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                // Only filter.txt is checked; a missing except.txt or selector.txt just leaves
                // that map empty when the files are read.
                rulesLoaded = StoragePaths.ensureDirectory(StoragePaths.externalCacheDir)
                        && FileUtils.fileExists(filterPath);
                //区分规则
                loadBuiltinRules();
                populateSets();
                if (rulesLoaded) {
                    loadFilterFiles();
                } else {
                    downloadEasyList();
                }
            }
        }.start();
    }

    // 规则类型: -2 信任资源主机, -1 信任主机, 2 全局主机, 3 拦截资源主机, 4 拦截资源链接, 5 强制拦截主机, 7 元素隐藏
    private void populateSets() {
        // Each stored row is (title = page host, url = rule text, index = type), the same triple
        // addRule persists, so the keys built here equal the ones addRule builds. Rows with a type
        // not listed are ignored.
        for (Chapter c : BlockDao.getInstance().getAllBlocks()) {
            String title = c.getTitle();
            String url = c.getUrl();
            switch (c.getIndex()) {
                case 2:
                    globalHosts.add(url);
                    break;
                case 3:
                    blockedResources.add(title + url);
                    break;
                case 4:
                    blockedLinks.add(title + url);
                    break;
                case -1:
                    trustedHosts.add(title);
                    break;
                case -2:
                    trustedResources.add(url);
                    break;
                case 5:
                    forceBlockedHosts.add(title);
                    break;
                case 7:
                    // Same merge as addDomainSelector: one set per host, and a repeated selector
                    // is kept once.
                    if (domainSelectors.containsKey(title)) {
                        domainSelectors.get(title).add(url);
                    } else {
                        HashSet<String> set = new HashSet<>();
                        set.add(url);
                        domainSelectors.put(title, set);
                    }
                    break;
            }
        }
    }

    /**
     * Drops one stored row from the in-memory sets. clearRules passes the host as title, and for
     * type 7 every selector of that host goes at once. Types 2 and -2 are keyed by the rule text.
     */
    private void removeEntry(String title, String url, int index) {
        switch (index) {
            case 2:
                synchronized (globalHosts) {
                    globalHosts.remove(url);
                }
                break;
            case 3:
                blockedResources.remove(title + url);
                break;
            case 4:
                blockedLinks.remove(title + url);
                break;
            case -1:
                trustedHosts.remove(title);
                break;
            case -2:
                trustedResources.remove(url);
                break;
            case 5:
                forceBlockedHosts.remove(title);
                break;
            case 7:
                domainSelectors.remove(title);
                break;
        }
    }

    /**
     * 加载内置规则
     */
    private void loadBuiltinRules() {
        // Reads the bundled list line by line; any exception, such as a missing resource, ends
        // reading quietly and keeps the lines already added. Calling it again adds nothing new,
        // since every target is a set.
        try {
            InputStream is = App.getAppContext().getResources()
                    .openRawResource(R.raw.ad_block_rules);
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(reader);

            String line;
            while ((line = br.readLine()) != null) {
                // 不同规则加入到不同集合
                if (line.contains("##")) {
                    String[] bb = line.split("##");
                    // A line "a.com##.ad" adds selector ".ad" for host "a.com".
                    addDomainSelector(bb[0], bb[1]);
                } else {
                    //两级域名和其他主机
                    String[] array = line.split("\\.");
                    // Example: "example.com" has two labels and goes to globalDomains, matched
                    // later by root domain; "ads.example.com" has three and goes to globalHosts,
                    // matched by exact host.
                    if (array.length == 2) {
                        globalDomains.add(line);
                    } else {
                        globalHosts.add(line);
                    }
                }
            }
            br.close();
        } catch (Exception e) {
            //不用处理
        }
    }

    /**
     * Creates the host's set on first use; a repeated selector for the same host is kept once.
     */
    private void addDomainSelector(String domain, String selector) {
        if (domainSelectors.containsKey(domain)) {
            domainSelectors.get(domain).add(selector);
        } else {
            HashSet<String> set = new HashSet<>();
            set.add(selector);
            domainSelectors.put(domain, set);
        }
    }

    /**
     * 读取已保存的规则文件
     */
    private void loadFilterFiles() {
        // Each file is read in its own try, so a missing or broken file leaves the others loaded.
        // Lines that do not split into exactly two fields are dropped; parseRuleLine rejects rule
        // lines containing a space, so the written fields hold none.
        try {
            File reader = new File(filterPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(reader), "UTF-8"), 8 * 1024);
            String line;

            while ((line = br.readLine()) != null) {
                // 不同规则加入到不同集合
                String[] arr = line.split(" ");
                if (arr.length == 2) {
                    // Keys were chosen unique across both maps when the line was written, so each
                    // key maps to one regex.
                    filterPatterns.put(arr[0], arr[1]);
                }
            }
            br.close();
        } catch (Exception e) {
            //不用处理
        }
        try {
            File reader = new File(exceptPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(reader), "UTF-8"), 8 * 1024);
            String line;
            while ((line = br.readLine()) != null) {
                // 不同规则加入到不同集合
                String[] arr = line.split(" ");
                if (arr.length == 2) {
                    exceptPatterns.put(arr[0], arr[1]);
                }
            }
            br.close();

        } catch (Exception e) {
            //不用处理
        }
        try {
            File reader = new File(selectorPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(reader), "UTF-8"), 8 * 1024);
            String line;

            while ((line = br.readLine()) != null) {

                String[] arr = line.split(" ");
                if (arr.length == 2) {
                    addDomainSelector(arr[0], arr[1]);
                }
            }
            br.close();
        } catch (Exception e) {
            //不用处理
        }
    }

    /**
     * Turns one line of the downloaded list into a rule. Lines with "!" (comments), spaces or
     * backslashes are skipped. "##" lines become element-hiding selectors, "@@" lines exception
     * patterns and the rest blocking patterns; every kept rule is both added in memory and
     * appended to its cache file.
     */
    private void parseRuleLine(String line) {
        if (!line.contains("!") && !line.contains(" ") && !line.contains("\\")) {
            if (line.contains("##")) {
                String[] bb = line.split("##");
                if (bb.length < 2) {
                    return;
                }
                // Double quotes become single quotes. Example: "a.com,b.com##.ad" adds ".ad" to
                // both hosts and writes two lines, while "##.ad" has an empty domain part and is
                // dropped, so selectors without a host are not kept.
                String selector = bb[1].replace("\"", "'");
                String[] strings = bb[0].split(",");
                for (String domain : strings) {
                    if (!TextUtils.isEmpty(domain)) {
                        addDomainSelector(domain, selector);
                        FileUtils.writeText(selectorPath, domain + " " + selector + "\n", true);
                    }
                }
            } else if (line.startsWith("@@")) {
                // Options after "$" are cut before conversion. Example: "@@||xy.com^$image" gives
                // "@@||xy.com^", eleven characters, which passes the length test; toRegex later
                // removes the "@" signs.
                String s = line.split("\\$")[0];
                if (s.length() > 10) {
                    String unique = findUniqueKey(s);
                    if (unique != null) {
                        String regex = toRegex(s);
                        exceptPatterns.put(unique, regex);
                        FileUtils.writeText(exceptPath, unique + " " + regex + "\n", true);
                    }
                }
            } else {
                //含 ~ @ $ 的规则不处理
                if (!line.contains("~") && !line.contains("@")
                        && !line.contains("$")) {
                    // 已被全局域名或主机覆盖的规则跳过
                    for (String x : globalDomains) {
                        if (line.contains(x)) {
                            return;
                        }
                    }
                    // The lock keeps addRule and removeRule from changing the set while it is
                    // iterated here.
                    synchronized (globalHosts) {
                        for (String x : globalHosts) {
                            if (line.contains(x)) {
                                return;
                            }
                        }
                    }
                    // If no free six-character key exists, the rule is dropped.
                    String unique = findUniqueKey(line);
                    if (unique != null) {
                        String regex = toRegex(line);
                        filterPatterns.put(unique, regex);
                        FileUtils.writeText(filterPath, unique + " " + regex + "\n", true);
                    }
                }
            }
        }
    }

    /**
     * Characters of the rule syntax; a key containing one might not occur literally in the URLs
     * the rule matches, so findUniqueKey rejects such windows.
     */
    private String[] separators = {"|", "^", "@", "*", "//", ":"};

    private boolean containsSeparator(String s) {
        for (String x : separators) {
            if (s.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Six-character literal from the rule to its regex; the key lets matchesFilter and
     * matchesException run a regex only for URLs that contain the key.
     */
    private HashMap<String, String> filterPatterns = new HashMap<>();
    private HashMap<String, String> exceptPatterns = new HashMap<>();

    /**
     * Scans six-character windows from the end of the rule toward the start and returns the first
     * one with no syntax character that is not already a key in either map; null if none. Example:
     * for "||ads.example.net^" the last window "e.net^" holds "^", so the result is "le.net" if
     * still free. A later rule with the same tail gets an earlier window, so no regex is
     * overwritten.
     */
    private String findUniqueKey(String line) {
        for (int i = line.length() - 1; i >= 5; i--) {
            String s = line.substring(i - 5, i + 1);
            if (!containsSeparator(s) && !filterPatterns.containsKey(s) && !exceptPatterns.containsKey(s)) {
                return s;
            }
        }
        return null;
    }

    private String toRegex(String line) {
        // Escapes run before "*" becomes ".*", so the inserted dot stays a wildcard, and before
        // "^" becomes a class, so the class's "\." is not escaped twice. "^" stands for any
        // character other than letters, digits, "_", "-", "." and "%".
        String regex = line.replace("[", "\\[").replace("]", "\\]").replace("(", "\\(").replace(")", "\\)").replace("{", "\\{").replace("}", "\\}")
                .replace(".", "\\.").replace("@", "").replace("?", "\\?").replace("*", ".*").replace("^", "[^A-Za-z0-9_\\-\\.%]");
        if (regex.contains("||")) {
            regex = "[^\\?]{1,}[/\\.]" + regex.replace("||", "");
        } else if (regex.startsWith("|")) {
            regex = "^" + regex.substring(1);
        } else if (!regex.startsWith(".*")) {
            regex = ".*" + regex;
        }

        if (regex.endsWith("|")) {
            regex = regex.substring(0, regex.length() - 1) + "$";
        } else if (!regex.endsWith(".*")) {
            regex = regex + ".*";
        }
        return regex;
    }

    private boolean matchesFilter(String url) {
        boolean available = false;
        // Windows start at the scheme's ":" so scheme letters are not used as keys. Each window
        // found in the map gets its regex tried against the whole URL, and the first full match
        // decides.
        for (int i = url.indexOf(":"); i <= url.length() - 6; i++) {
            String s = url.substring(i, i + 6);
            if (filterPatterns.containsKey(s)) {
                String line = filterPatterns.get(s);
                if (url.matches(line)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    private boolean matchesException(String url) {
        boolean available = false;
        // Same scan as matchesFilter, but starting at the first character.
        for (int i = 0; i <= url.length() - 6; i++) {
            String s = url.substring(i, i + 6);
            if (exceptPatterns.containsKey(s)) {
                String line = exceptPatterns.get(s);
                if (url.matches(line)) {
                    available = true;
                    break;
                }
            }
        }
        return available;
    }

    /**
     * 检查请求
     *
     * @param hostName 根页面主机
     * @param url      网址
     * @param record   是否记录到请求日志
     * @return 命中的规则类型，大于0为拦截
     */
    public int checkRequest(String hostName, String url, boolean record) {

        // Disabled filtering or a non-http URL is logged as allowed and falls through to return 0.
        // The branches below run in priority order and the first hit decides, so trust rules beat
        // every block rule, and the per-page rules (5, 3, 4) beat the media exemption, which beats
        // the global lists and patterns.
        if (!isEnabledFor(url)) {
            if (record) {
                requestLog.put(url, false);
            }
        }
        // 检测信任列表
        else if (trustedHosts.contains(hostName)) {
            if (AppState.isAdShown()) {
                System.out.println("信任当前主机" + hostName + "," + url);
            }
            //存在不拦截
            if (record) {
                requestLog.put(url, false);
            }
            // -1 and -2 are not positive, so isBlocked treats them as allowed.
            return -1;
        } else {
            /**
             * 获取主机名
             */
            final String host = UrlUtils2.extractHost(url);
            // Matched by the request's exact host.
            if (trustedResources.contains(host)) {
                if (AppState.isAdShown()) {
                    System.out.println("信任资源主机" + host + "," + url);
                }
                if (record) {
                    requestLog.put(url, false);
                }
                return -2;
            } else {
                String rootDomain = UrlUtils2.getRootDomain(hostName);//当前域名
                String rootHost = UrlUtils2.getRootDomain(host);//新加域名
                /**
                 * 判断主机是否为空，为空为Android网页
                 */
                if (TextUtils.isEmpty(hostName) && !"browser.example".equals(rootHost)) {
                    //打开本地群内图片无法加载
                    return 5;
                }
                /*
                 * 检查是否强制屏蔽所有资源链接
                 */
                else if (isForceBlocked(hostName)
                        //本域名不拦截
                        && !rootDomain.equals(rootHost)
                        && !rootHost.equals("baidu.com")
                        //图片等可以加载出来
                        && !FileTypeUtils.isLoadableResource(url)) {
                    if (AppState.isAdShown()) {
                        System.out.println("强力拦截主机" + host + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 5;
                }
                else if (blockedResources.contains(hostName + host)) {
                    if (AppState.isAdShown()) {
                        System.out.println("拦截资源主机" + hostName + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 3;
                } else if (blockedLinks.contains(hostName + url.split("\\?")[0])) {
                    if (AppState.isAdShown()) {
                        System.out.println("拦截资源链接" + hostName + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 4;
                }
                /**
                 * 资源文件
                 */
                else if (FileTypeUtils.isLoadableResource(url)) {
                    if (AppState.isAdShown()) {
                        System.out.println("媒体例外链接" + hostName + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, false);
                    }
                }
                // 检测全局黑名单域名
                else if (!rootDomain.equals(rootHost) && globalDomains.contains(rootHost)) {
                    if (AppState.isAdShown()) {
                        System.out.println("拦截全局域名" + rootHost + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 1;
                } else if (!hostName.equals(host) && globalHosts.contains(host)) {
                    if (AppState.isAdShown()) {
                        System.out.println("拦截全局主机" + host + "," + url);
                    }
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 2;
                } else if (rulesLoaded && FilterSettings.getInstance().isFilterAbp() && matchesFilter(url) && !matchesException(url)) {
                    if (record) {
                        requestLog.put(url, true);
                    }
                    return 6;
                }
                else {
                    if (record) {
                        requestLog.put(url, false);
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Starts a fresh log for a new page; the log getters return data only for this exact URL.
     */
    public void setCurrentUrl(String url) {
        currentUrl = url;
        requestLog.clear();
    }


    /**
     * @param domain base host
     * @param str    rules
     * @param type   rule type
     */
    public void addRule(String domain, String str, int type) {
        // Null arguments become "" and a domain containing ":" is taken as a URL and cut to its
        // host, so keys match those checkRequest builds. The in-memory set changes first, then the
        // row is stored as (domain, str, type), which populateSets reads back as title, url and
        // index; a type outside the switch is only stored.
        if (domain == null) {
            domain = "";
        }
        if (domain.contains(":")) {
            domain = UrlUtils2.extractHost(domain);
        }
        if (str == null) {
            str = "";
        }
        switch (type) {
            case 2:
                synchronized (globalHosts) {
                    globalHosts.add(str);
                }
                break;
            case 3:
                blockedResources.add(domain + str);
                break;
            case 4:
                blockedLinks.add(domain + str);
                break;
            case -1:
                trustedHosts.add(domain);
                break;
            case 5:
                forceBlockedHosts.add(domain);
                break;
            case -2:
                trustedResources.add(str);
                break;
            case 7:
                addDomainSelector(domain, str);
                break;
        }
        BlockDao.getInstance().insertBlock(domain, str, type);
    }

    public boolean isBlocked(int result) {
        // Positive results are blocks; 0 and the trust codes -1 and -2 are not.
        return result > 0;
    }

    public boolean shouldBlock(String domain, String requestUrl) {
        // Logs the URL for the current page and raises the filter counter once per blocked
        // request.
        int result = checkRequest(domain, requestUrl, true);
        if (isBlocked(result)) {
            FilterSettings.getInstance().incrementFilterCount();
            return true;
        }
        return false;
    }

    public void downloadEasyList() {
        InputStreamReader fr;
        HttpURLConnection easylist_con = null;
        // Clears the pattern maps, their cache files and all selectors, refills the built-in and
        // stored rules so user selectors return, then feeds each remote line to parseRuleLine,
        // which rewrites the caches. rulesLoaded is set before the fetch, so checkRequest uses
        // patterns as they arrive; on failure the exception is swallowed and whatever was parsed
        // stays. filter.txt exists at the next start only if a blocking rule was written, so a
        // download that stored none is tried again.
        try {
            if (FileUtils.ensureDirectory(StoragePaths.externalCacheDir)) {
                rulesLoaded = true;

                new File(filterPath).delete();
                new File(exceptPath).delete();
                new File(selectorPath).delete();
                filterPatterns.clear();
                exceptPatterns.clear();
                // The downloaded selectors go; the built-in and the user's (type 7) are read again.
                domainSelectors.clear();
                loadBuiltinRules();
                populateSets();

                URL easylist_Url = new URL(
                        "https://easylist-downloads.adblockplus.org/easylistchina.txt");
                easylist_con = (HttpURLConnection) easylist_Url
                        .openConnection();
                fr = new InputStreamReader(easylist_con.getInputStream(), "UTF-8");

                BufferedReader br = new BufferedReader(fr);

                String line;
                while ((line = br.readLine()) != null) {
                    parseRuleLine(line);
                }
                br.close();

            }
        } catch (final Exception e) {
            //这里不要弹出异常
        } finally {
            // disconnect runs on success and failure alike.
            if (easylist_con != null) {
                easylist_con.disconnect();
            }
        }
    }

    public void addUrlRule(String domain, String url) {
        int type;
        if (UrlUtils2.startsWithHttp(url)) {
            type = 4;
        } else {
            type = 3;
        }
        addRule(domain, url.split("\\?")[0], type);
    }


    /**
     * 删单条规则
     *
     * @param domain host
     * @param s      url or script
     * @param type   rule type
     */
    public void removeRule(String domain, String s, int type) {
        // Normalises its arguments like addRule so it finds the same keys. For type 7 only the
        // given selector goes, unlike clearRules, which drops the host's whole set; the stored row
        // is deleted by the same triple.
        if (domain == null) {
            domain = "";
        }
        if (domain.contains(":")) {
            domain = UrlUtils2.extractHost(domain);
        }
        if (s == null) {
            s = "";
        }
        switch (type) {
            case 2:
                synchronized (globalHosts) {
                    globalHosts.remove(s);
                }
                break;
            case 3:
                blockedResources.remove(domain + s);
                break;
            case 4:
                blockedLinks.remove(domain + s);
                break;
            case -1:
                trustedHosts.remove(domain);
                break;
            case 5:
                forceBlockedHosts.remove(domain);
                break;
            case -2:
                trustedResources.remove(s);
                break;
            case 7:
                if (domainSelectors.containsKey(domain)) {
                    domainSelectors.get(domain).remove(s);
                }
                break;
        }
        BlockDao.getInstance().deleteByKey(domain, s, type);
    }

    /**
     * 使能
     *
     * @param url url网址
     * @return boolean
     */
    public boolean isEnabledFor(String url) {
        // Off when the filter setting is off or the URL does not start with http.
        return FilterSettings.getInstance().isFilterOpen() && UrlUtils2.startsWithHttp(url);
    }

    public HashSet<String> getSelectors(String domain) {
        // Returns a new set merging the selectors stored for the exact host and for its root
        // domain, e.g. "m.a.com" gets those of "m.a.com" and "a.com"; callers may change it
        // without touching the rules.
        HashSet<String> selectors = new HashSet<>();
        if (domainSelectors.containsKey(domain)) {
            selectors.addAll(domainSelectors.get(domain));
        }
        String rootDomain = UrlUtils2.getRootDomain(domain);
        if (!TextUtils.isEmpty(rootDomain) && domainSelectors.containsKey(rootDomain)) {
            selectors.addAll(domainSelectors.get(rootDomain));
        }
        return selectors;
    }

    public void addSelectorRule(String domain, String selector) {
        addRule(domain, selector, 7);
    }

    public void showFirstVisitNotice(String host, String title) {
        // Callers pass the page URL; the mark is kept per host.
        if (host.contains(":")) {
            host = UrlUtils2.extractHost(host);
        }
        // The visited mark is saved before the page is classified, so the check runs only on a
        // host's first call; when the title looks like a novel page, the host is force-blocked
        // (type 5) and a notice is shown.
        if (!StorageDao.getInstance().hasValue(host, "visited")) {
            StorageDao.getInstance().saveBoolean(host, "visited", true);
            //title为空，首页加载过程中，无法识别，否则一次
            if (PageClassifier.looksLikeNovelPage(title)) {
                addForceBlockedHost(host);
                ToastUtils.showLong(R.string.first_visit_notice);
            }
        }
    }

    public boolean isForceBlocked(String host) {
        return forceBlockedHosts.contains(host);
    }

    public boolean isTrustedHost(String host) {
        return trustedHosts.contains(host);
    }


    public void addTrustedHost(String host) {
        addRule(host, null, -1);
    }

    public void addForceBlockedHost(String host) {
        addRule(host, null, 5);
    }

    public void addGlobalHost(String host) {
        // The host is the rule text and the page host stays empty, since type 2 keys ignore it.
        addRule(null, host, 2);
    }

    /**
     * 删除主机的所有单独规则
     *
     * @param host
     */
    public void clearRules(String host) {
        // Stored rows tell which in-memory entries belong to the host; passing the host as title
        // lets removeEntry rebuild the keys addRule made, and then every row for the host is
        // deleted.
        for (Chapter c : BlockDao.getInstance().queryByHost(host)) {
            removeEntry(host, c.getUrl(), c.getIndex());
        }
        BlockDao.getInstance().deleteByHost(host);
    }

    /**
     * @param tabUrl tabUrl
     * @return log for the given tab
     */
    public HashMap<String, Boolean> getRequestLog(String tabUrl) {
        // Returns null for any URL other than the current page, else a copy that later checks do
        // not change.
        if (!tabUrl.equals(currentUrl)) {
            return null;
        }
        HashMap<String, Boolean> result = new HashMap<>();
        result.putAll(requestLog);
        return result;
    }

    /**
     * @param domain domain
     * @return blocked urls for the given tab
     */
    public String getBlockedUrls(String domain) {
        // Comma-joined blocked URLs with a trailing comma, or "" when none were blocked; null
        // unless the argument equals the current page URL. An exception ends the listing with what
        // was appended so far.
        if (!domain.equals(currentUrl)) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        try {
            for (String url : requestLog.keySet()) {
                if (requestLog.get(url)) {
                    result.append(url).append(",");
                }
            }
        } catch (Exception ignored) {

        }
        return result.toString();
    }

    public String getRequestLogJson(String host) {
        JSONArray arrs = new JSONArray();
        // Not the current page: the empty array "[]".
        if (!host.equals(currentUrl)) {
            return arrs.toString();
        }
        // Each logged URL except the page itself is checked again without logging, with the page
        // URL's host as page host, so "type" shows the result under the current rules; an entry
        // whose JSON fails to build is skipped.
        String hostName = UrlUtils2.extractHost(host);
        try {
            for (String url : requestLog.keySet()) {
                if (url.equals(host)) {
                    continue;
                }
                try {
                    int result = checkRequest(hostName, url, false);
                    JSONObject obj = new JSONObject();
                    String ext = FileTypeUtils.getExtension(url);
                    obj.put("ext", ext);
                    obj.put("tag", FileTypeUtils.getResourceCategory(ext));
                    obj.put("url", url);
                    obj.put("host", UrlUtils2.extractHost(url));
                    obj.put("type", result);
                    arrs.put(obj);
                } catch (JSONException ignored) {

                }
            }
        } catch (Exception ignored) {

        }
        return arrs.toString();
    }
}
