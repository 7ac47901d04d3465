/*
 * Holds an input stream with its MIME type and encoding, the three values this package needs to
 * build a WebResourceResponse or load page data.
 */
package cn.zalnevik.bridge;

import java.io.InputStream;

public class CachedResource {
	public InputStream stream;
	public String mimeType;
	public String encoding;

	public CachedResource(InputStream in, String mime, String code) {
		stream = in;
		mimeType = mime;
		encoding = code;
	}
}
