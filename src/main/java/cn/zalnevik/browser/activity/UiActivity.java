/*
 * Settings screen for the browser's look. It covers a custom home address, a background image,
 * square icons, several hide options and centering. It also holds four numbers: top margin, box
 * radius, icon radius and column count. onCreate copies each value from UiSettings into its widget
 * before attaching listeners, and the static helpers open EditDialog or SeekBarDialog instances
 * whose confirm listeners hold the activity. Choosing a background takes two activity results: a
 * file pick, whose path and darkness flag are stored, then a crop whose output file becomes the
 * image path.
 */
package cn.zalnevik.browser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.b.a_2;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Switch;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.control.BrowserController;
import cn.zalnevik.common.StoragePaths;
import cn.zalnevik.manager.setting.UiSettings;
import cn.zalnevik.reader.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ThemeUtils;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UiActivity extends BaseViewActivity {

    Switch homeSwitch;
    private Switch imageSwitch;
    Switch squareIconSwitch;
    private Switch hideAddSwitch;
    private Switch hideTopSwitch;
    TextView marginTopText;
    TextView boxRadiusText;
    TextView iconRadiusText;
    TextView columnText;
    private Switch hideBoxSwitch;
    private Switch centerSwitch;

    /**
     * Fixed destination for the cropped background under StoragePaths.basePath. A successful crop
     * makes this the stored image path.
     */
    private String backgroundPath = StoragePaths.basePath + "/background.png";

    /**
     * The seek bar limits the top margin to 0 through 50, starts at the stored value, and onCreate
     * shows the value with a "%" sign.
     */
    static void showMarginTopDialog(UiActivity activity) {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setTitleRes(R.string.dialog_margintop);
        dialog.setMax(50);
        dialog.setProgress(UiSettings.getInstance().getMarginTop());
        dialog.setOnConfirmListener(new MarginTopConfirmListener(activity));
        dialog.show();
    }

    /**
     * Checking the switch opens an EditDialog for a home address. Unchecking stores "meta:home",
     * which onCreate reads as the default, so the switch shows unchecked on the next visit.
     */
    static void onHomeSwitchChanged(UiActivity activity, boolean checked) {
        if (checked) {
            EditDialog dialog = new EditDialog(activity);
            dialog.setTitle(R.string.setting_custom_home);
            dialog.setHintRes(R.string.setting_hint_home);
            dialog.setOnConfirmListener(new HomeConfirmListener(activity, dialog));
            dialog.show();
        } else {
            UiSettings.getInstance().setHome("meta:home");
        }
    }

    /**
     * Same 0 to 50 range as the top margin, here for the box radius.
     */
    static void showBoxRadiusDialog(UiActivity activity) {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setTitleRes(R.string.dialog_boxradius);
        dialog.setMax(50);
        dialog.setProgress(UiSettings.getInstance().getBoxRadius());
        dialog.setOnConfirmListener(new BoxRadiusConfirmListener(activity));
        dialog.show();
    }

    /**
     * Checking starts a system chooser for any openable image, and its result arrives in
     * onActivityResult under REQUEST_CHOOSE_FILE. Unchecking stores an empty path, which onCreate
     * reads as no image.
     */
    static void onImageSwitchChanged(UiActivity activity, boolean checked) {
        if (checked) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, App.getInstance().getString(R.string.file_chooser)),
                    IntentUtils.REQUEST_CHOOSE_FILE);
        } else {
            UiSettings.getInstance().setImagePath("");
        }
    }

    static void showIconRadiusDialog(UiActivity activity) {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setTitleRes(R.string.dialog_iconradius);
        dialog.setMax(50);
        dialog.setProgress(UiSettings.getInstance().getIconRadius());
        dialog.setOnConfirmListener(new IconRadiusConfirmListener(activity));
        dialog.show();
    }

    /**
     * The seek bar's max limits the column count to 0 through 5.
     */
    static void showColumnDialog(UiActivity activity) {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setTitleRes(R.string.dialog_column);
        dialog.setMax(5);
        dialog.setProgress(UiSettings.getInstance().getColumn());
        dialog.setOnConfirmListener(new ColumnConfirmListener(activity));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_ui);

        backView = findViewById(R.id.ui_back);
        titleView = findViewById(R.id.ui_title);

        homeSwitch = findViewById(R.id.setting_home);
        imageSwitch = findViewById(R.id.setting_image);
        hideAddSwitch = findViewById(R.id.setting_hideadd);
        squareIconSwitch = findViewById(R.id.setting_squareicon);
        hideTopSwitch = findViewById(R.id.setting_hidetop);
        marginTopText = findViewById(R.id.setting_margintop);
        boxRadiusText = findViewById(R.id.setting_boxradius);
        iconRadiusText = findViewById(R.id.setting_iconradius);
        columnText = findViewById(R.id.setting_column);
        hideBoxSwitch = findViewById(R.id.setting_hidebox);
        centerSwitch = findViewById(R.id.setting_center);

        setTitleRes(R.string.setting_ui);

        // All initial values are set before any listener is attached, so these setChecked calls
        // run no handlers. For example, the home switch does not open its dialog each time the
        // screen starts.
        hideAddSwitch.setChecked(UiSettings.getInstance().isHideAdd());
        hideTopSwitch.setChecked(UiSettings.getInstance().isHideTop());
        hideBoxSwitch.setChecked(UiSettings.getInstance().isHideBox());

        // The home switch is on whenever the stored home is not "meta:home", and the image switch
        // is on whenever the stored image path is non-empty.
        homeSwitch.setChecked(!"meta:home".equals(UiSettings.getInstance().getHome()));
        imageSwitch.setChecked(!TextUtils.isEmpty(UiSettings.getInstance().getImagePath()));
        squareIconSwitch.setChecked(UiSettings.getInstance().isSquareIcon());
        marginTopText.setText(UiSettings.getInstance().getMarginTop() + "%");
        boxRadiusText.setText(UiSettings.getInstance().getBoxRadius() + "%");
        iconRadiusText.setText(UiSettings.getInstance().getIconRadius() + "%");
        // The column count is formatted into a template string from the resources.
        columnText.setText(String.format(ThemeUtils.getString(R.string.setting_column_text),
                UiSettings.getInstance().getColumn()));
        centerSwitch.setChecked(UiSettings.getInstance().isCenter());

        homeSwitch.setOnCheckedChangeListener(new HomeSwitchListener(this));
        imageSwitch.setOnCheckedChangeListener(new ImageSwitchListener(this));
        squareIconSwitch.setOnCheckedChangeListener(new SquareIconSwitchListener(this));
        hideAddSwitch.setOnCheckedChangeListener(new HideAddSwitchListener(this));
        hideTopSwitch.setOnCheckedChangeListener(new HideTopSwitchListener(this));
        marginTopText.setOnClickListener(new MarginTopClickListener(this));
        hideBoxSwitch.setOnCheckedChangeListener(new HideBoxSwitchListener(this));
        boxRadiusText.setOnClickListener(new BoxRadiusClickListener(this));
        iconRadiusText.setOnClickListener(new IconRadiusClickListener(this));
        centerSwitch.setOnCheckedChangeListener(new CenterSwitchListener(this));
        columnText.setOnClickListener(new ColumnClickListener(this));

        BrowserController.getInstance().reload();
    }

    // Samples 49 random pixels; the image counts as dark when most of them fall below the brightness threshold.
    private boolean isDarkImage(String path) {
        // Stays false when the file cannot be opened, read or decoded. FileNotFoundException is an
        // IOException, so the catch below covers a missing file too.
        boolean isDark = false;
        try {
            FileInputStream in = new FileInputStream(path);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed whether or not decoding succeeds, because sampling needs
                // only the decoded bitmap.
                in.close();
            }
            if (bitmap == null) {
                return isDark;
            }
            int w = bitmap.getWidth() ;
            int h = bitmap.getHeight() ;
            int dark = 0;
            for(int i = 0; i < 49; i++) {
                // x lies in [0, w) and y in [0, h), so every sample is a valid pixel. Because the
                // samples are random, two calls on one image can give different answers near the
                // threshold.
                int x = (int)(Math.random() * w);
                int y = (int)(Math.random() * h);
                int pixel = bitmap.getPixel(x, y) ;
                int red = Color.red(pixel) ;
                int green = Color.green(pixel) ;
                int blue = Color.blue(pixel) ;
                // Weighted brightness runs from 0 to 255. Pure white gives 255 and counts as
                // light, while mid gray (128, 128, 128) gives about 128 and counts as dark.
                double gray = green * 0.587 + red * 0.299 + blue * 0.114;

                if (gray < 192.0) {
                    dark++;
                }
            }

            // At least 26 of the 49 samples must fall below 192.
            if(dark > 25) {
                isDark = true;
            }

        } catch (IOException e) {
        }

        return isDark;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns no data, so the image switch is turned back off. Its listener
        // is attached, so this change fires its checked-change handler too.
        if (data == null && requestCode == IntentUtils.REQUEST_CHOOSE_FILE) {
            imageSwitch.setChecked(false);
        }
        if (data != null) {
            if (requestCode == IntentUtils.REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
                // FileUtils turns the returned URI into a file path. A null result stops here
                // without storing anything.
                String path = FileUtils.getFilePath(this, data.getData());
                if(path == null) {
                    a_2.c(R.string.toast_path_error);
                    return;
                }

                // The picked file is stored and classed as dark or light before cropping. If the
                // crop is cancelled or fails, the uncropped image stays in use.
                UiSettings.getInstance().setImagePath(path);
                UiSettings.getInstance().setDarkImage(isDarkImage(path));

                File inputFile = new File(path);
                // The crop activity gets a content URI from this app's FileProvider, whose
                // authority is the package name plus ".fileprovider". The read-permission flag
                // lets that activity open the URI.
                Uri inputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", inputFile);

                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(inputUri, "image/*");
                intent.putExtra("crop", true);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", a_2.e());
                intent.putExtra("aspectY", a_2.f());
                intent.putExtra("outputX", a_2.e(a_2.e()));
                intent.putExtra("outputY", a_2.e(a_2.f()));
                // With return-data off, the crop result is written to the output file at
                // backgroundPath instead of coming back in the intent.
                intent.putExtra("return-data", false);
                intent.putExtra("output", Uri.fromFile(new File(backgroundPath)));
                // 10004 is the request code matched below to recognise the crop result.
                startActivityForResult(intent, 10004);
            } else if (requestCode == 10004) {
                // Only a successful crop moves the stored path to the cropped file. Otherwise the
                // path saved from the pick remains.
                if (resultCode == Activity.RESULT_OK) {
                    UiSettings.getInstance().setImagePath(backgroundPath);
                }
            } else {
                imageSwitch.setChecked(false);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
