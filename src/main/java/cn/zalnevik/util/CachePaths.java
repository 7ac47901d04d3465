/*
 * Builds a cache location for a URL by joining the resource directory with the URL's MD5 digest.
 */
package cn.zalnevik.util;

import cn.zalnevik.backup.DigestHelper;
import cn.zalnevik.config.StoragePaths;

/**
 * 缓存路径工具类
 */
public class CachePaths {

    /**
     * 获取cache目录路径
     * @param url
     * @return
     */
    public static String cachePathFor(String url) {
        return StoragePaths.resDir + "/" + DigestHelper.getInstance().md5(url);
    }
    
}
