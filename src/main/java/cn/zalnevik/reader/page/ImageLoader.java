/*
 * Decodes a background image with the largest power-of-two sample that keeps both sides at least
 * screen-sized, reading the file once for its size and once for its pixels.
 */
package cn.zalnevik.reader.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.zalnevik.util.ScreenUtils;

import java.io.File;

/**
 * 加载阅读背景图片，按屏幕大小缩小采样；路径为空或文件不存在时返回 null。
 */
public class ImageLoader {

    public Bitmap load(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        int width = Math.max(1, ScreenUtils.getScreenWidth());
        int height = Math.max(1, ScreenUtils.getScreenHeight());
        // Example: a 4320x7680 image on a 1080x1920 screen doubles to 2, then to 4 (exactly
        // 1080x1920), and stops there because halving again would fall short of the screen.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
