/*
 * Builds small tip popups in which tapping the title view runs the popup's action and tapping the
 * icon view only dismisses it. Each show method creates a TipPopup over the held Context, anchored
 * on the given root view, and wires those two listeners. How the popup is displayed is left to
 * TipPopup. showOpenLinkDialog chains into showForbidAppDialog when its icon is tapped, passing
 * along the link's url. showClearDataDialog and showSearchEngineDialogAsync post their work to the
 * UI thread through an Activity cast, so for those two the Context must be an Activity.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import cn.zalnevik.R;
import cn.zalnevik.browser.controller.BrowserController;
import cn.zalnevik.browser.listener.BrowserHost;
import cn.zalnevik.config.WebUrls;
import cn.zalnevik.dao.StorageDao;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.util.UrlUtils2;
import cn.zalnevik.view.TipPopup;

public class ActionDialogs {
    /**
     * Used to build every popup and to start activities. The two async methods also cast it to
     * Activity, which throws ClassCastException for any other Context.
     */
    private Context context;

    public ActionDialogs(Context context) {
        this.context = context;
    }

    /**
     * A title tap saves the "forbid_app" flag under the host of the given string. Any other
     * dismissal, including an icon tap, adds the string to the blocked hosts and shows a toast
     * instead.
     */
    private void showForbidAppDialog(final String packageName, View rootView) {
        // This is a one-element array because anonymous listeners can only capture effectively
        // final locals, yet the dismiss listener must read a flag that the title listener writes.
        final boolean[] clicked = new boolean[]{false};
        final TipPopup popup = new TipPopup(context, R.string.message_forbid_app, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StorageDao.getInstance().saveBoolean(UrlUtils2.extractHost(packageName), "forbid_app", true);
                // Set before popup.dismiss() so that the dismiss listener sees that the title path
                // was taken and skips the blocking branch.
                clicked[0] = true;
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reached only when the popup closes without a title tap, for example after an
                // icon tap.
                if (!clicked[0]) {
                    // showOpenLinkDialog passes the url here as packageName, so the entry is keyed
                    // by its host.
                    AppState.addBlockedHost(packageName);
                    ToastUtils.showLong(R.string.text_forbidden);
                }
            }
        });
    }

    /**
     * Shows the TTS engine tip. Its title tap hands off to controller.openTtsSettings() and then
     * closes the popup.
     */
    private void showClearHistoryDialog(final BrowserController controller, View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.tts_engine, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.openTtsSettings();
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    public void showCoolapkDialog(final View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.message_coolapk_promo, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fixed store-page link goes on the clipboard first, so the user can paste it
                // into the store app that is launched next.
                IntentUtils.copyToClipboard("https://www.coolapk.com/apk/cn.zalnevik.browser");
                // The launch intent is looked up at tap time from the package manager, so it
                // reflects what is installed at that moment.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.coolapk.market");
                context.startActivity(intent);
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Posts showClearHistoryDialog to the UI thread so that it can be called from any thread. The
     * context must be an Activity.
     */
    public void showClearDataDialog(final BrowserController controller, final View rootView) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showClearHistoryDialog(controller, rootView);
            }
        });
    }

    public void showDonateDialog(final BrowserHost browserHost, View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.message_donate_promo, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The donate page is opened through BrowserHost.openBookmarkFolder rather than
                // through a plain URL load.
                browserHost.openBookmarkFolder(WebUrls.donateUrl);
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * A title tap starts the given intent, which is expected to target an external app. An icon
     * tap opens the forbid popup for the url and then closes this one.
     */
    public void showOpenLinkDialog(final Intent intent, final String url, final View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.message_open_in_app, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(intent);
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The url, not a package name, is passed as showForbidAppDialog's packageName
                // argument.
                showForbidAppDialog(url, rootView);
                popup.dismiss();
            }
        });
    }

    public void showShareAppDialog(final View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.message_invite_friend, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new ShareHelper is made on each tap with the same Context. Its shareApp
                // decides whether the chooser can be cancelled from the ad-free state.
                new ShareHelper(context).shareApp();
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * UI-thread wrapper around showSearchEngineDialog. It has the same Activity requirement as
     * showClearDataDialog.
     */
    public void showSearchEngineDialogAsync(final BrowserController controller, final View rootView) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSearchEngineDialog(controller, rootView);
            }
        });
    }

    public void showSearchEngineDialog(final BrowserController controller, final View rootView) {
        final TipPopup popup = new TipPopup(context, R.string.search_engine, rootView);
        popup.getTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title tap opens a fixed engine-selection page in a tab through the
                // controller.
                controller.openUrlInTab("http://browser-vendor.example/browser/engine.html");
                popup.dismiss();
            }
        });

        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }
}
