/*
 * Keeps an in-memory ad-filter rule set built from downloaded rule files and stored rules, and
 * records rules added at run time in the rule database. Building the single instance starts a
 * background thread that reads every enabled source file and then every enabled stored rule,
 * passing each line through parseRuleLine. Each line is routed by its markers: "##" rules go to
 * per-domain selector sets, "==" rules to the white-list or third-party block sets, and the rest
 * to the key-indexed plain-rule map; a "~~" prefix undoes the rule in each of these branches. The
 * two synchronized entry points share the instance lock, so file loading and addRule never change
 * the collections at the same time.
 */
package cn.zalnevik.browser.manager;

import android.text.TextUtils;

import cn.zalnevik.browser.R;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.dao.AdRuleDao;
import cn.zalnevik.dao.AdSourceDao;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AdFilterManager {

    private static AdFilterManager instance;

    /**
     * Domain to the set of CSS selectors taken from "##" rules for that domain.
     */
    private HashMap<String, HashSet<String>> domainRules = new HashMap<>();
    /**
     * Domain parts of "==white-list" rules.
     */
    private HashSet<String> whiteList = new HashSet<>();
    /**
     * Domain parts of "==3p-block" rules.
     */
    private HashSet<String> thirdPartyBlockList = new HashSet<>();
    /**
     * Six-character key to full plain rule; keys are unique, and lookups by rule text scan every
     * entry.
     */
    private HashMap<String, String> ruleKeys = new HashMap<>();
    private HashMap<String, String> extraRules = new HashMap<>();
    private HashMap<String, Long> timestamps = new HashMap<>();
    /**
     * A key candidate that contains any of these substrings is skipped by findRuleKey.
     */
    private String[] reservedTokens = new String[] { "*", "://", "@", "|", "$", "^" };

    /**
     * Loading is asynchronous, so getInstance returns before the rules are in memory and early
     * callers can see a partial set.
     */
    private AdFilterManager() {
        loadRuleFiles();
    }

    public static AdFilterManager getInstance() {
        if (instance == null) {
            synchronized (AdFilterManager.class) {
                if (instance == null) {
                    instance = new AdFilterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the rule to memory as parseRuleLine does, except that lines starting with "!" are
     * not skipped, then stores it with its type and domain; a null source is stored as an empty
     * string. Example: "~~a.com##.ad" removes ".ad" from the selectors of a.com and is stored with
     * type css-selector and domain a.com.
     */
    private synchronized void addRuleFromSource(String rule, String source) {
        if (isCssSelectorRule(rule)) {
            parseCssSelectorRule(rule);
        } else if (isOptionRule(rule)) {
            parseOptionRule(rule);
        } else {
            addPlainRule(rule);
        }
        String ruleType = getRuleType(rule);
        String domain = extractDomain(rule);
        if (source == null) {
            source = "";
        }
        AdRuleDao.getInstance().insertRule(ruleType, domain, rule, source);
    }

    private boolean isCssSelectorRule(String rule) {
        return rule.contains("##");
    }

    /**
     * The first selector for a domain creates its set; a repeated selector collapses in the
     * HashSet.
     */
    private void addDomainRule(String domain, String rule) {
        if (domainRules.containsKey(domain)) {
            domainRules.get(domain).add(rule);
        } else {
            HashSet<String> rules = new HashSet<>();
            rules.add(rule);
            domainRules.put(domain, rules);
        }
    }

    /**
     * An unknown domain is a no-op; a set emptied here stays in the map.
     */
    private void removeDomainRule(String domain, String rule) {
        if (domainRules.containsKey(domain)) {
            domainRules.get(domain).remove(rule);
        }
    }

    private boolean isThirdPartyBlock(String rule) {
        return rule.endsWith("==3p-block");
    }

    private boolean isWhiteList(String rule) {
        return rule.endsWith("==white-list");
    }

    private boolean isOptionRule(String rule) {
        return rule.contains("==");
    }

    /**
     * Text already stored under a key is ignored, so reading the same rule twice does not use a
     * second key. When findRuleKey finds no free key the rule is dropped without notice.
     */
    private void addPlainRule(String rule) {
        if (isRuleRegistered(rule)) {
            return;
        }
        // A "~~" prefix removes a previously added rule
        if (isForbidden(rule)) {
            String forbiddenRule = rule.substring("~~".length());
            String key = findKeyByRule(forbiddenRule);
            if (key != null) {
                ruleKeys.remove(key);
            }
        } else {
            String key = findRuleKey(rule);
            if (key != null) {
                ruleKeys.put(key, rule);
            }
        }
    }

    // Picks the last 6-character substring that has no reserved token and is not used as a key yet
    private String findRuleKey(String rule) {
        // Example: for "example.com/ads" the first window tried is "om/ads", the last six
        // characters; it has no reserved token, so it becomes the key unless taken, in which case
        // the window moves one character left. A rule shorter than six characters never enters the
        // loop and gets null, and "||ads^" gets null because its only window contains "|".
        int keyLength = 6;
        for (int i = rule.length() - 1; i >= keyLength - 1; i--) {
            String candidate = rule.substring(i - keyLength + 1, i + 1);
            if (!containsReservedToken(candidate) && !ruleKeys.containsKey(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Tokens such as "://" are matched as whole substrings; the loop stops at the first hit.
     */
    private boolean containsReservedToken(String candidate) {
        boolean contains = false;
        for (int i = 0; i < reservedTokens.length; i++) {
            if (candidate.contains(reservedTokens[i])) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    private boolean isRuleRegistered(String rule) {
        return findKeyByRule(rule) != null;
    }

    /**
     * Returns null when no entry holds exactly this text.
     */
    private String findKeyByRule(String rule) {
        String result = null;
        for (Map.Entry<String, String> entry : ruleKeys.entrySet()) {
            if (entry.getValue().equals(rule)) {
                result = entry.getKey();
                break;
            }
        }
        return result;
    }

    private boolean isException(String rule) {
        return rule.startsWith("@@");
    }

    private boolean isForbidden(String rule) {
        return rule.startsWith("~~");
    }

    private void parseCssSelectorRule(String rule) {
        // "@@" selector rules are kept out of memory, though addRuleFromSource still stores them
        // as type exception.
        if (isException(rule)) {
            return;
        }
        boolean forbidden = isForbidden(rule);
        String parsedRule = forbidden ? rule.substring("~~".length()) : rule;
        String[] parts = parsedRule.split("##");
        // split drops trailing empty strings, so "a.com##" yields one part and changes nothing.
        if (parts.length < 2) {
            return;
        }
        String selector = parts[1].replace("\"", "'");
        // Example: "a.com,b.com##.ad" gives ".ad" to both domains; "##.ad" has an empty domain
        // part and is skipped by the isEmpty check.
        String[] domains = parts[0].split(",");
        for (String domain : domains) {
            if (!TextUtils.isEmpty(domain)) {
                if (forbidden) {
                    removeDomainRule(domain, selector);
                } else {
                    addDomainRule(domain, selector);
                }
            }
        }
    }

    /**
     * Example: "x.com==white-list" adds x.com to whiteList and "~~x.com==white-list" removes it;
     * any option word other than the two checked below is ignored, and a rule that starts with
     * "==" has no domain and is skipped.
     */
    private void parseOptionRule(String rule) {
        if (rule.startsWith("==")) {
            return;
        }
        boolean forbidden = isForbidden(rule);
        String parsedRule = forbidden ? rule.substring("~~".length()) : rule;
        String[] parts = parsedRule.split("==");
        if (parts.length < 2) {
            return;
        }
        if ("3p-block".equals(parts[1])) {
            if (forbidden) {
                thirdPartyBlockList.remove(parts[0]);
            } else {
                thirdPartyBlockList.add(parts[0]);
            }
        } else if ("white-list".equals(parts[1])) {
            if (forbidden) {
                whiteList.remove(parts[0]);
            } else {
                whiteList.add(parts[0]);
            }
        }
    }

    /**
     * Source files are read before stored rules, so a stored "~~" rule can undo a rule that came
     * from a file. Each file is named by the hashCode of its source name inside adbDir.
     */
    private void loadRuleFiles() {
        new Thread() {

            @Override
            public void run() {
                for (String fileName : AdSourceDao.getInstance().getEnabledSources()) {
                    String path = StoragePaths.adbDir + "/" + fileName.hashCode();
                    loadRulesFromStream(path);
                }
                for (String rule : AdRuleDao.getInstance().getEnabledRules()) {
                    parseRuleLine(rule);
                }
            }
        }.start();
    }

    /**
     * A null stream, i.e. no file, is skipped; an exception stops this file at the failing line,
     * keeping the lines already parsed, and the stream is closed in finally either way.
     */
    private void loadRulesFromStream(String streamName) {
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openFileStream(streamName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8 * 1024);
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    parseRuleLine(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Lines starting with "!" are comments
    private synchronized void parseRuleLine(String line) {
        if (line.startsWith("!")) {
            return;
        }
        // "##" is tested before "==", so a rule holding both markers is treated as a selector
        // rule.
        if (isCssSelectorRule(line)) {
            parseCssSelectorRule(line);
        } else if (isOptionRule(line)) {
            parseOptionRule(line);
        } else {
            addPlainRule(line);
        }
    }

    /**
     * split with limit -1 keeps trailing empty strings, so index 0 always exists. The "$domain="
     * branch applies only when the whole rule is "$domain=" followed by letters, digits and dots,
     * because matches() needs a full match; any other plain rule gets an empty domain. A leading
     * "~~" is stripped, e.g. "~~a.com==white-list" gives "a.com".
     */
    private String extractDomain(String rule) {
        String domain = "";
        if (isCssSelectorRule(rule)) {
            domain = rule.split("##", -1)[0];
        } else if (isOptionRule(rule)) {
            domain = rule.split("==", -1)[0];
        } else if (rule.matches("\\$domain=[0-9A-Za-z\\.]{1,}")) {
            domain = rule.substring(rule.indexOf("$domain=") + "$domain=".length());
        }
        if (isForbidden(domain)) {
            domain = domain.substring("~~".length());
        }
        return domain;
    }

    private String getRuleType(String rule) {
        String type = "url-filter";
        if (isException(rule)) {
            type = "exception";
        } else if (isCssSelectorRule(rule)) {
            type = "css-selector";
        } else if (isWhiteList(rule)) {
            type = "white-list";
        } else if (isThirdPartyBlock(rule)) {
            type = "3p-block";
        } else if (isForbidden(rule)) {
            type = "forbidden";
        }
        return type;
    }

    public void addRule(String rule) {
        addRuleFromSource(rule, null);
    }

    /**
     * Keys are the six type strings getRuleType can return; the map is rebuilt on each call.
     */
    public HashMap<String, String> getRuleTypeLabels() {
        HashMap<String, String> types = new HashMap<>();
        types.put("exception", ResourceUtils.getString2(R.string.ad_rule_type_exception));
        types.put("url-filter", ResourceUtils.getString2(R.string.ad_rule_type_url));
        types.put("forbidden", ResourceUtils.getString2(R.string.ad_rule_type_forbidden));
        types.put("3p-block", ResourceUtils.getString2(R.string.ad_rule_type_third_party));
        types.put("css-selector", ResourceUtils.getString2(R.string.ad_rule_type_css));
        types.put("white-list", ResourceUtils.getString2(R.string.ad_rule_type_whitelist));
        return types;
    }

}
