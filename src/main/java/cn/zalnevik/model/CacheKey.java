/*
 * Pairs a name and url with a hash of the offset joined to the name.
 */
package cn.zalnevik.model;

public class CacheKey {

    public String name;
    public String url;
    public int hash;

    public CacheKey(int offset, String name, String url) {
        this.name = name;
        this.url = url;
        // For example, offset 3 with name "abc" hashes "3abc"; the url plays no part.
        this.hash = (offset + name).hashCode();
    }

}
