/*
 * Shows one toolbar icon that takes an equal share of a LinearLayout row. The constructor picks
 * the icon through getResourceIds, and setType later swaps in icons from a separate table. The
 * tint comes from ResourceUtils and depends on the on/off state, on whether a positive type was
 * set, and on light mode. setLight recolors only while the button is on.
 */
package cn.zalnevik.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.zalnevik.util.ResourceUtils;

@SuppressLint("ViewConstructor")
public class ToolbarButton extends FrameLayout {
  private ImageView icon;
  /**
   * Holds the last value given to setPress. setLight checks it before retinting.
   */
  private boolean pressed = true;
  private boolean light = false;
  /**
   * Stays 0 until setType runs. The constructor's type is not stored here.
   */
  private int type = 0;

  public ToolbarButton(Context context, int type) {
    super(context);
    this.init(context, type);
  }

  /**
   * Returns {titleId, imageId}: the title at index 0 and the image at index 1. Types outside 1–5
   * give zeros for both.
   */
  public static int[] getResourceIds(int type) {
    int titleId = 0;
    int imageId = 0;

    switch(type) {
      case 1:
        imageId = 2131230817;
        titleId = 2131755122;
        break;
      case 2:
        imageId = 2131230864;
        titleId = 2131755123;
        break;
      case 3:
        imageId = 2131230904;
        titleId = 2131755125;
        break;
      case 4:
        imageId = 2131230988;
        titleId = 2131755127;
        break;
      case 5:
        imageId = 2131230869;
        titleId = 2131755124;
        break;
      default:
        break;
    }

    return new int[]{titleId, imageId};
  }

  private void applyType(int type) {
    int[] ids = getResourceIds(type);
    int ic = ids[1];
    // Types 1 and 2 start in the off state, and every other type starts on.
    boolean present = type != 1 && type != 2;
    this.icon.setImageResource(ic);
    this.setPress(present);
  }

  private void setPress(boolean on) {
    this.pressed = on;
    int color;
    // The separate off color applies only while type is 0 or below, that is, before setType has
    // set a positive type. After that, on and off both use getColorForMode. For example, a button
    // built with type 1 gets the off color, since type is still 0.
    if (!on && this.type <= 0) {
      color = this.light ? ResourceUtils.getColor(2131099707) : ResourceUtils.getColor(2131099734);
    } else {
      color = ResourceUtils.getColorForMode(this.light);
    }

    this.icon.setColorFilter(color);
  }

  public void resetIcon() {
    this.icon.setImageResource(2131230957);
    this.setPress(true);
  }

  public void setType(int type, boolean press) {
    this.type = type;
    // Types with no case below, such as 0 and 10, keep this default image.
    int imgId = 2131230864;

    switch(type) {
      case 1:
        imgId = 2131230831;
        break;
      case 2:
        imgId = 2131230917;
        break;
      case 3:
        imgId = 2131230873;
        break;
      case 4:
      case 12:
        imgId = 2131230828;
        break;
      case 5:
        imgId = 2131230858;
        break;
      case 6:
        imgId = 2131230907;
        break;
      case 7:
        imgId = 2131230930;
        break;
      case 8:
        imgId = 2131230964;
        break;
      case 9:
      case 15:
        imgId = 2131230850;
        break;
      case 11:
        imgId = 2131230960;
        break;
      case 13:
        imgId = 2131230934;
        break;
      case 14:
        imgId = 2131230833;
        break;
      default:
        break;
    }

    this.icon.setImageResource(imgId);
    // Type 10 gets a fixed tint that ignores press and light mode, and it leaves pressed
    // unchanged.
    if (type != 10) {
      this.setPress(press);
    } else {
      this.icon.setColorFilter(ResourceUtils.getColor(2131099731));
    }

  }

  public void init(Context context, int spriteType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(2131492919, this, true);
    this.icon = (ImageView) this.findViewById(2131296347);
    // Full width and height with weight 1 make the buttons in a horizontal row share its space
    // equally.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
    this.setLayoutParams(layoutParams);
    this.applyType(spriteType);
  }

  public void setBack(boolean on) {
    this.icon.setImageResource(2131230817);
    this.setPress(on);
  }

  public void setLight(boolean on) {
    // Nothing happens when the mode is unchanged. While the button is off, the tint is left as is
    // until the next setPress.
    if (this.light != on) {
      this.light = on;
      if (this.pressed) {
        this.icon.setColorFilter(ResourceUtils.getColorForMode(on));
      }

    }
  }
}
