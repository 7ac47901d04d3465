/*
 * A weighted icon-and-text cell whose text and icon share one tint chosen by light or dark mode.
 * init inflates the layout, takes weight 1 so sibling cells in a LinearLayout parent split the
 * space evenly, and applies the starting tint.
 */
package cn.zalnevik.browser.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnevik.util.ResourceUtils;

public class TextIconView extends FrameLayout {
	private boolean		light = true;
	private ImageView	icon;
	private TextView	text;

	public TextIconView(Context context) {
		super(context);

		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(2131492921, this, true);

		text = (TextView) findViewById(2131296927);
		icon = (ImageView) findViewById(2131296925);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f);
		setLayoutParams(params);

		// light starts true, so this call passes the change check and is what gives a new view its
		// first tint.
		setLight(false);
	}

	public void setLight(boolean l) {
		if (light != l) {
			light = l;
			text.setTextColor(ResourceUtils.getColorForMode(l));
			icon.setColorFilter(ResourceUtils.getColorForMode(l));
		}
	}

	public void setText(String t) {
		text.setText(t);
	}
}
