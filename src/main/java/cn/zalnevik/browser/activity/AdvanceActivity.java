/*
 * Shows the advanced browser settings as a screen of switches plus three text rows whose labels
 * are derived from stored choices. onCreate finds the views and attaches one listener object per
 * control. It then reads every current value from the AdvanceSettings singleton and calls the
 * three update methods. The static dialog methods open list or edit dialogs whose listeners
 * receive this activity, and edit dialogs also pass the dialog itself. The package-visible update
 * methods turn a stored downloader, player or translate engine back into a label.
 */
package cn.zalnevik.browser.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.manager.settings.AdvanceSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.ThemeUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.setting.TvSwView;

public class AdvanceActivity extends BaseViewActivity {

    private LinearLayout containerLayout;

    private LinearLayout listLayout;

    /**
     * A combined text-and-switch row; unlike the plain Switch fields, it is filled through setup,
     * which takes the label and the stored slide flag in one call.
     */
    private TvSwView slideSetting;
    private Switch voiceTurnSwitch;
    private Switch preloadSwitch;
    private Switch translateSwitch;
    private Switch snifferSwitch;
    private ImageView ttsButton;
    private TextView downloadText;
    private TextView playerText;
    private TextView translateText;
    private Switch recoverSwitch;
    private Switch translateWordSwitch;

    static void showDownloaderDialog(AdvanceActivity activity) {
        // Four choices in this order: default, two fixed download managers, custom;
        // updateDownloadText derives these same four labels back from the stored value.
        String[] items = {activity.getString(R.string.dialog_dm_default), activity.getString(R.string.dialog_dm_adm),
                activity.getString(R.string.dialog_dm_idm), activity.getString(R.string.dialog_dm_custom)};
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(items, new AdvanceDownloaderSelectListener(activity));
        dialog.show();
    }

    static void showPlayerDialog(AdvanceActivity activity) {
        // Three choices, default, system and custom, matching the three labels that
        // updatePlayerText picks from the stored player.
        String[] items = {activity.getString(R.string.dialog_player_default),
                activity.getString(R.string.dialog_player_system), activity.getString(R.string.dialog_player_custom)};
        ListDialog dialog = new ListDialog(activity);
        dialog.setItems(items, new AdvancePlayerSelectListener(activity));
        dialog.show();
    }

    static void showTranslateDialog(AdvanceActivity activity) {
        ListDialog dialog = new ListDialog(activity);
        // Unlike the other two list dialogs, the entries come straight from an array resource and
        // the listener is set apart from the items.
        dialog.setItemArray(R.array.translate_text);
        dialog.setOnItemClickListener(new AdvanceTranslateSelectListener(activity));
        dialog.show();
    }

    final void updateTranslateText() {

        int engine = AdvanceSettings.getInstance().getTranslateEngine();
        // Engine 1 picks the first label and engine 2 the second; every other value, including 0
        // or a negative number, falls to the third. For example, engine 5 shows the same text as
        // engine 0.
        int text = engine == 1 ? R.string.dialog_translate_google : engine == 2 ? R.string.dialog_translate_bing : R.string.dialog_translate_youdao;

        translateText.setText(text);
    }

    // A null player means the default one, an empty one the system player
    final void updatePlayerText() {

        String player = AdvanceSettings.getInstance().getPlayer();
        if (player == null) {
            playerText.setText(R.string.dialog_player_default);
        } else if (TextUtils.isEmpty(player)) {
            playerText.setText(R.string.dialog_player_system);
        } else {
            // Any other string counts as a custom player; its content is not shown in the row.
            playerText.setText(R.string.dialog_player_custom);
        }
    }

    static void showCustomPlayerDialog(AdvanceActivity activity) {
        EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.dialog_player_custom);
        dialog.setHint(R.string.dialog_app_hint);
        String player = AdvanceSettings.getInstance().getPlayer();
        // A null player becomes an empty field, so the dialog opens blank for both the default and
        // the system player.
        dialog.setText(player == null ? "" : player);
        dialog.setOnConfirmListener(new AdvanceCustomPlayerListener(activity, dialog));
        dialog.show();
    }

    final void updateDownloadText() {

        String manager = AdvanceSettings.getInstance().getDownloadManager();
        // TextUtils.isEmpty is true for null as well as "", so both show the default downloader
        // label.
        if (TextUtils.isEmpty(manager)) {
            downloadText.setText(R.string.dialog_dm_default);
        } else {
            // Only an exact, case-sensitive match of one of these two package names gets its own
            // label; any other non-empty value shows the custom label.
            String adm = "com.dv.adm.pay";
            if (adm.equals(manager)) {
                downloadText.setText(R.string.dialog_dm_adm);
            } else {
                String idm = "idm.internet.download.manager.plus";
                if (idm.equals(manager)) {
                    downloadText.setText(R.string.dialog_dm_idm);
                } else {
                    downloadText.setText(R.string.dialog_dm_custom);
                }
            }
        }
    }

    static void showCustomDownloaderDialog(AdvanceActivity activity) {
        EditDialog dialog = new EditDialog(activity);
        dialog.setTitle(R.string.dialog_dm_custom);
        dialog.setHint(R.string.dialog_app_hint);
        dialog.setText(AdvanceSettings.getInstance().getDownloadManager());
        // The listener gets the dialog as well as the activity, the same pairing as the custom
        // player dialog.
        dialog.setOnConfirmListener(new AdvanceCustomDownloaderListener(activity, dialog));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        setContentView(R.layout.browser_activity_advance);

        backView = findViewById(R.id.advance_back);
        titleView = findViewById(R.id.advance_title);

        containerLayout = findViewById(R.id.advance_container);
        listLayout = findViewById(R.id.advance_list);

        slideSetting = findViewById(R.id.setting_slide);
        voiceTurnSwitch = findViewById(R.id.setting_voiceturn);
        preloadSwitch = findViewById(R.id.setting_preload);
        translateSwitch = findViewById(R.id.setting_trans);
        snifferSwitch = findViewById(R.id.setting_sniffer);
        ttsButton = findViewById(R.id.setting_tts);
        downloadText = findViewById(R.id.setting_dm);
        playerText = findViewById(R.id.setting_player);
        translateText = findViewById(R.id.setting_translate);
        recoverSwitch = findViewById(R.id.setting_recover);
        translateWordSwitch = findViewById(R.id.setting_transword);

        // One divider drawable is shared by both layouts.
        Drawable drawable = ThemeUtils.getDividerDrawable();
        containerLayout.setDividerDrawable(drawable);
        listLayout.setDividerDrawable(drawable);

        // The slide row gets its label and stored flag in one call, before its listener is
        // attached.
        slideSetting.setup(R.string.setting_slide, AdvanceSettings.getInstance().isSlideEnabled());
        slideSetting.setOnSwitchListener(new AdvanceSlideListener(this));

        voiceTurnSwitch.setOnCheckedChangeListener(new AdvanceVoiceTurnListener(this));
        preloadSwitch.setOnCheckedChangeListener(new AdvancePreloadListener(this));
        translateSwitch.setOnCheckedChangeListener(new AdvanceTransListener(this));
        snifferSwitch.setOnCheckedChangeListener(new AdvanceSnifferListener(this));
        ttsButton.setOnClickListener(new AdvanceTtsClickListener(this));
        downloadText.setOnClickListener(new AdvanceDownloaderClickListener(this));
        playerText.setOnClickListener(new AdvancePlayerClickListener(this));
        recoverSwitch.setOnCheckedChangeListener(new AdvanceRecoverListener(this));
        translateWordSwitch.setOnCheckedChangeListener(new AdvanceTransWordListener(this));
        translateText.setOnClickListener(new AdvanceTranslateClickListener(this));

        setHeaderTitle(R.string.setting_advance);
        // The listeners were attached above, so each setChecked that changes a switch's state also
        // calls that switch's listener with the stored value, as CompoundButton does.
        voiceTurnSwitch.setChecked(AdvanceSettings.getInstance().isVoiceTurn());
        recoverSwitch.setChecked(AdvanceSettings.getInstance().isRecover());
        preloadSwitch.setChecked(AdvanceSettings.getInstance().isPreload());
        translateSwitch.setChecked(AdvanceSettings.getInstance().isTranslate());
        snifferSwitch.setChecked(AdvanceSettings.getInstance().isSniffer());
        translateWordSwitch.setChecked(AdvanceSettings.getInstance().isTransWord());

        // The text rows are labelled last, because each update method writes into a view field
        // assigned above.
        updateDownloadText();
        updatePlayerText();
        updateTranslateText();
    }
}
