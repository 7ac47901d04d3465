/*
 * Rate-limits share and export actions. When it refuses, it shows a toast with the remaining wait.
 */
package cn.zalnevik.backup;

import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ToastUtils;

public class ExportGuard {

    private static ExportGuard instance;

    private ExportGuard() {}

    public static ExportGuard getInstance() {
        if(instance == null) {
            synchronized (ExportGuard.class) {
                if(instance == null) {
                    instance = new ExportGuard();
                }
            }
        }
        return instance;
    }

    public boolean isCooldownOver() {
        long lastTime = AppConfig.getInstance().getShareTime();
        // Whole elapsed hours are subtracted from 24. For example, a share 10.5 hours ago gives 24
        // - 10 = 14, so the method returns false and shows 14. From 24 hours on it returns true.
        int hourGap = (int) (24L - (System.currentTimeMillis() - lastTime) / 3600000L);
        boolean yes = hourGap <= 0;
        if(!yes) {
            ToastUtils.showLong(String.format("请%d小时后再试", hourGap));
        }
        return yes;
    }

    public boolean canExportNow() {
        long time = System.currentTimeMillis();
        long firstInstallTime = AppInfo.getInstance().getFirstInstallTime();
        long timeSinceExport = time - AppConfig.getInstance().getExportTime();
        int exportNum = ReadSettings.getInstance().getExportNum();
        boolean withinExportDays = (time - firstInstallTime) / 86400000L < exportNum;
        // The wait is 3 minutes per file, counting at least exportNum files. For example, 5 txt
        // files with exportNum 3 give 15 minutes, so an export made 10 minutes ago leaves a gap of
        // 5.
        int fileCount = Math.max(FileUtils.listTxtFiles().size(), exportNum);
        int minuteGap = fileCount * 3 - (int)(timeSinceExport / 60000L);
        // The wait between exports only applies during the first exportNum days after install
        boolean yes = !withinExportDays || minuteGap <= 0;
        if(!yes) {
            ToastUtils.showLong(String.format("导出频繁，请%d分钟后再试", minuteGap));
        }
        return yes;
    }
}
