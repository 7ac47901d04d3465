/*
 * Holds the advanced browser settings: six switches, a link to the system text-to-speech settings,
 * and choosers for an external download manager and a video player. Every change is written
 * straight into AppSettings. Changes to the first four switches or to either chooser also set
 * dirty, and onDestroy uploads the settings through BookRecordBackup only when dirty is set.
 * onCreate must bind the views, then attach the listeners, then load the stored values, because
 * loadSettings clears dirty after its own setChecked calls have already triggered those listeners.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.R;
import cn.zalnevik.backup.BookRecordBackup;
import cn.zalnevik.h.settings.AppSettings;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ToastUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;

public class AdvanceSettingActivity extends BaseViewActivity {

    private LinearLayout topGroup;
    private LinearLayout bottomGroup;
    private Switch primarySwitch;
    private Switch secondarySwitch;
    private Switch tertiarySwitch;
    private Switch quaternarySwitch;
    private ImageView ttsIcon;
    private TextView downloaderText;
    private TextView packageText;
    private Switch sideSwitch;
    private Switch lastSwitch;

    /**
     * Set when a tracked setting changes, cleared at the end of loadSettings, and checked once in
     * onDestroy.
     */
    private boolean dirty = false;

    /**
     * 播放器选择对话框，包括默认、无、本应用、自定义四个选项
     */
    private void showPackageChooser() {
        // The position of each label in this array decides which value the listener below stores.
        String[] choices = new String[] {
                getString(R.string.player_default),
                getString(R.string.player_none),
                getString(R.string.player_vlc),
                getString(R.string.player_custom),
        };
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(choices, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // The stored player encodes its cases by value: null means the default player, an
                // empty string means no player, and the app's own package name means its built-in
                // player. Any other value is a custom package.
                if (position == 0) {
                    AppSettings.getInstance().setPlayer(null);
                } else if (position == 1) {
                    AppSettings.getInstance().setPlayer("");
                } else if (position == 2) {
                    AppSettings.getInstance().setPlayer(getPackageName());
                } else if (position == 3) {
                    // This opens a second dialog and returns at once, so the refresh below still
                    // shows the old value; the custom dialog refreshes the text itself on confirm.
                    // dirty is set here even if that dialog is dismissed without input.
                    showCustomPackageDialog();
                }
                refreshPackageText();
                dirty = true;
            }
        });
        dialog.show();
    }

    private void showCustomPackageDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.player_custom);
        dialog.showFirstHint(R.string.player_custom_hint);
        String value = AppSettings.getInstance().getPlayer();
        // A null setting is shown as an empty field. Because empty input is ignored on confirm,
        // this dialog can never store null or the empty "none" value.
        dialog.setFirstText(value == null ? "" : value);
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String input = dialog.getFirstText();
                if (!TextUtils.isEmpty(input)) {
                    AppSettings.getInstance().setPlayer(input);
                    AppSettings.getInstance().setPlayer(input);
                    refreshPackageText();
                }
            }
            @Override
            public void onNegative() { }
            @Override
            public void onNeutral() { }
        });
        dialog.show();
    }

    private void refreshPackageText() {
        String player = AppSettings.getInstance().getPlayer();
        // The null check must come first, since TextUtils.isEmpty is also true for null and would
        // otherwise show the none label for the default setting.
        if (player == null) {
            packageText.setText(R.string.player_default);
        } else if (TextUtils.isEmpty(player)) {
            packageText.setText(R.string.player_none);
        } else if (getPackageName().equals(player)) {
            packageText.setText(R.string.player_vlc);
        } else {
            packageText.setText(R.string.player_custom);
        }
    }

    private void showDownloaderChooser() {
        String[] labels = new String[] {
                getString(R.string.download_none),
                getString(R.string.download_adm),
                getString(R.string.download_idm),
                getString(R.string.download_xdownloader),
                getString(R.string.download_custom),
        };
        ListDialog dialog = new ListDialog(this);
        dialog.setItems(labels, new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                // Position 0 stores an empty string for no download manager, positions 1 to 3 each
                // store a fixed package name, and position 4 asks for a custom one.
                if (position == 0) {
                    AppSettings.getInstance().setDm("");
                } else if (position == 1) {
                    AppSettings.getInstance().setDm("com.dv.adm.pay");
                } else if (position == 2) {
                    AppSettings.getInstance().setDm("idm.internet.download.manager.plus");
                } else if (position == 3) {
                    AppSettings.getInstance().setDm("com.luckyxu.xdownloader");
                } else if (position == 4) {
                    // As with the player, the custom dialog returns immediately and updates the
                    // label itself when confirmed.
                    showCustomDownloaderDialog();
                }
                refreshDownloaderText();
                dirty = true;
            }
        });
        dialog.show();
    }

    private void refreshDownloaderText() {
        String package_ = AppSettings.getInstance().getDm();
        // Both null and empty read as no download manager. A package typed by hand that matches
        // one of the three fixed names shows that name's label; any other package is labeled
        // custom.
        if (TextUtils.isEmpty(package_)) {
            downloaderText.setText(R.string.download_none);
        } else if ("com.dv.adm.pay".equals(package_)) {
            downloaderText.setText(R.string.download_adm);
        } else if ("idm.internet.download.manager.plus".equals(package_)) {
            downloaderText.setText(R.string.download_idm);
        } else if ("com.luckyxu.xdownloader".equals(package_)) {
            downloaderText.setText(R.string.download_xdownloader);
        } else {
            downloaderText.setText(R.string.download_custom);
        }
    }

    /**
     * 显示自定义下载器包名对话框
     */
    private void showCustomDownloaderDialog() {
        final EditDialog dialog = new EditDialog(this);
        dialog.setTitle(R.string.download_custom);
        dialog.showFirstHint(R.string.player_custom_hint);
        dialog.setFirstText(AppSettings.getInstance().getDm());
        dialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String input = dialog.getFirstText();
                if (! TextUtils.isEmpty(input)) {
                    AppSettings.getInstance().setDm(input);
                    AppSettings.getInstance().setDm(input);
                    refreshDownloaderText();
                }
            }

            @Override
            public void onNegative() {}

            @Override
            public void onNeutral() {}
        });
        dialog.show();
    }

    public void findViews() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        topGroup = findViewById(R.id.layout_top);
        bottomGroup = findViewById(R.id.layout_bottom);
        primarySwitch = findViewById(R.id.switch_primary);
        secondarySwitch = findViewById(R.id.switch_secondary);
        tertiarySwitch = findViewById(R.id.switch_tertiary);
        quaternarySwitch = findViewById(R.id.switch_quaternary);
        ttsIcon = findViewById(R.id.tts);
        downloaderText = findViewById(R.id.download_manager);
        packageText = findViewById(R.id.player);
        sideSwitch = findViewById(R.id.switch_side);
        lastSwitch = findViewById(R.id.switch_last);
    }

    public void initListeners() {
        // One divider drawable is shared by both groups.
        Drawable divider = ResourceUtils.getDefaultDrawable();
        topGroup.setDividerDrawable(divider);
        bottomGroup.setDividerDrawable(divider);
        primarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setVoiceTurn(isChecked);
                dirty = true;
            }
        });
        secondarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setPreload(isChecked);
                dirty = true;
            }
        });
        tertiarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setTrans(isChecked);
                dirty = true;
            }
        });
        quaternarySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance().setSniffer(isChecked);
                dirty = true;
            }
        });
        ttsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no activity handles the
                // settings action; the catch shows a short toast in its place.
                try {
                    Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                    startActivity(intent);
                } catch (Exception e) {
                    ToastUtils.showShort(R.string.tts_open_fail);
                }
            }
        });
        downloaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownloaderChooser();
            }
        });
        packageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPackageChooser();
            }
        });
        sideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the four switches above, this one stores the setting without setting
                // dirty, so changing it alone does not lead to an upload in onDestroy.
                AppSettings.getInstance().setRecover(isChecked);
            }
        });
        lastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like the side switch, this one stores the setting without marking it for upload.
                AppSettings.getInstance().setTransWord(isChecked);
            }
        });
    }

    /**
     * Switch.setChecked fires the listeners from initListeners when the state changes. Loading a
     * stored true therefore writes it back and sets dirty, which is cleared again at the end, so
     * only the user's edits lead to an upload.
     */
    public void loadSettings() {
        setBackButtonTitle(R.string.setting);
        primarySwitch.setChecked(AppSettings.getInstance().isVoiceTurn());
        sideSwitch.setChecked(AppSettings.getInstance().isRecover());
        secondarySwitch.setChecked(AppSettings.getInstance().isPreload());
        tertiarySwitch.setChecked(AppSettings.getInstance().isTrans());
        quaternarySwitch.setChecked(AppSettings.getInstance().isSniffer());
        lastSwitch.setChecked(AppSettings.getInstance().isTransWord());
        // The two labels are filled from storage here, because they have no listener that would
        // update them on load.
        refreshDownloaderText();
        refreshPackageText();
        dirty = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        findViews();
        initListeners();
        loadSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The upload runs at most once for each screen, and only if a tracked setting changed
        // after loadSettings finished.
        if (dirty) {
            BookRecordBackup.getInstance().uploadSettings();
        }
    }
}
