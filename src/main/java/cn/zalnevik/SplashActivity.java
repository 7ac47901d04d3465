/*
 * Start-up screen that picks the first URL to open and then passes control on. onCreate styles the
 * status bar, calls HtmlRuleDao.getInstance and resolves targetUrl from the settings and the
 * launching intent. It then posts an empty message delayed by 50 ms. The handler starts
 * BrowseActivity with that URL in browser builds, or TaskActivity otherwise, and closes the splash
 * with a fade.
 */
package cn.zalnevik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import cn.zalnevik.activity.TaskActivity;
import cn.zalnevik.activity.browser.BrowseActivity;
import cn.zalnevik.dao.HtmlRuleDao;
import cn.zalnevik.h.settings.AppConfig;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.h.settings.BrowserSettings;
import cn.zalnevik.h.settings.LayoutSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.StatusBarUtils;
import cn.zalnevik.backup.SearchUrlBuilder;

/**
 * Class SplashActivity
 * SplashActivity继承AppCompatActivity，以此作为启动页面的界面
 */
public class SplashActivity extends AppCompatActivity {

    //成员变量,保存目标url
    private String targetUrl;


    //创建Handler对象
    Handler handler = new Handler() {
        //该handler中重写handleMessage函数,用以处理消息
        @Override
        public void handleMessage(Message msg) {
            //在handleMessage函数中,首先调用父类Handler的handleMessage函数
            super.handleMessage(msg);
            //然后,如果是浏览模式,则创建一个Intent对象,启动BrowseActivity
            if (AppFlavor.isBrowser()) {
                // targetUrl is read when the delayed message arrives, after onCreate has already
                // resolved it. It is passed as the intent data.
                Intent intent = new Intent(SplashActivity.this, BrowseActivity.class);
                intent.setData(Uri.parse(targetUrl));
                startActivity(intent);
            }
            //否则,创建一个Intent对象,启动TaskActivity
            else {
                // TaskActivity is started without a URL, so targetUrl only matters in browser
                // builds.
                Intent intent = new Intent(SplashActivity.this, TaskActivity.class);
                startActivity(intent);
            }
            //在handleMessage函数中,调用Activity的overridePendingTransition函数,用以设置Activity切换的动画
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            //最后,调用Activity的finish函数,结束当前的Activity
            finish();
        }
    };

    //根据intent的数据解析要打开的目标url
    protected void resolveTargetUrl(Intent intent) {
        //判断是否是浏览模式,并且启动模式为恢复模式
        boolean recoverMode = AppFlavor.isBrowser() && AppSettings.getInstance().isRecover();
        //如果是恢复模式,则获取最后一次打开的url,否则获取主页
        targetUrl = recoverMode ? BrowserSettings.getInstance().getLastUrl() : LayoutSettings.getInstance().getHome();

        // addExp(1) is called on every launch that reaches this method, whatever the intent
        // carries.
        AppConfig.getInstance().addExp(1);

        //intent带有数据或查询词时,以其对应的url启动
        if (intent != null) {
            // Starting value: the last URL in recover mode, otherwise the home page.
            String data = intent.getDataString();
            //getStringExtra获得name指定的值
            String query = intent.getStringExtra("query");
            // A query extra takes precedence over the intent data. The query goes through
            // SearchUrlBuilder.resolveInput, while data is used as it is. When both are null, the
            // URL from the settings stays. Example: with data set and query "cats", the URL comes
            // from resolveInput(true, "cats") and data is ignored.
            if (data != null || query != null) {
                targetUrl = query != null ? SearchUrlBuilder.getInstance().resolveInput(true, query) : data;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //首先调用父类的onCreate函数
        super.onCreate(savedInstanceState);
        // Status bar mode detection runs only while the stored mode is -1.
        if (StatusBarUtils.getStatusBarMode() == -1) {
            StatusBarUtils.detectStatusBarMode(this);
        }
        StatusBarUtils.setStatusBarStyle(this);
        StatusBarUtils.setStatusBarIcons(this, true);

        // The returned instance is discarded. The call is made at start-up for whatever
        // getInstance does when it runs.
        HtmlRuleDao.getInstance();

        //再接着调用resolveTargetUrl函数，并把intent获取到的值当参数传进去，给targetUrl赋值
        resolveTargetUrl(getIntent());
        //延迟50毫秒后发送消息,启动目标页面
        handler.sendEmptyMessageDelayed(0, 50);
    }

}
