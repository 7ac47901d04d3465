/*
 * Date helpers for display and for time-based checks. They use SimpleDateFormat in the default
 * time zone and read install and publish metadata from AppInfo.
 */
package cn.zalnevik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.zalnevik.backup.AppInfo;

public class DateUtils {

    public static String formatDate(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date(time));
    }

    /**
     * 判断是否是夜间使用的时间
     */
    public static boolean isNightTime() {
        // The hour is taken from the first install time, not the current clock, so the result
        // stays the same for the life of the install.
        int hour = Integer.parseInt(new SimpleDateFormat("HH")
                .format(new Date(AppInfo.getInstance().getFirstInstallTime())));
        return hour < 8 || hour >= 20;
    }

    /**
     * 距发布日期是否已超过10天
     */
    public static boolean isPublishExpired() {
        long firstTime = 0L;
        try {
            String publishTime = AppInfo.getInstance().getMetaData("publish");
            SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
            // If parsing fails, firstTime stays 0, so the elapsed time counts from the epoch and
            // the method returns true.
            firstTime = dft.parse(publishTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Ten days is 864,000,000 ms; the long cast comes first so the product is computed in
        // long.
        return System.currentTimeMillis() - firstTime > (long) 10 * 24 * 3600 * 1000;
    }

}
