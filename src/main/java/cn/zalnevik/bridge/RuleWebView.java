/*
 * NestedWebView whose one-argument loadUrl first asks HtmlRuleDao for stored content and loads it
 * as data; URLs with no rule, including javascript: URLs from evaluateScript, load normally.
 */
package cn.zalnevik.bridge;

import android.content.Context;

import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.util.StreamUtils;

public class RuleWebView extends NestedWebView
{
	public RuleWebView(Context context)
	{
		super(context);
	}

	@Override
	public void loadUrl(String url)
	{
		CachedResource resource = HtmlRuleDao.getInstance().findRule(url);
		if(resource == null)
		{
			super.loadUrl(url);
		}
		else
		{
			String data = StreamUtils.readStreamText(resource.stream);

			loadData(url, data, resource.mimeType, resource.encoding);
		}
	}

}
