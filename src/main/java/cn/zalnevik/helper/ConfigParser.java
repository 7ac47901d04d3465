/*
 * Collects the trimmed text of the version, url, name and info elements of an XML stream into a
 * map, and closes the stream even when parsing fails.
 */
package cn.zalnevik.helper;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads update.xml: the text of its version, url, name and info elements, by element name.
 */
public class ConfigParser {

    public HashMap<String, String> parse(InputStream in) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("version".equals(name) || "url".equals(name) || "name".equals(name) || "info".equals(name)) {
                        // A later element with the same name overwrites the earlier one; nextText
                        // throws if the element holds anything but text.
                        map.put(name, parser.nextText().trim());
                    }
                }
            }
        } finally {
            in.close();
        }
        return map;
    }
}
