/*
 * Reader panel for text and page appearance. It covers font size steps, a choice of three line
 * heights, five preset background swatches and a menu for a custom background color, background
 * image, text color and background alpha, plus a brightness seek bar with an auto-brightness
 * checkbox. Each change is written to the ReadSettings singleton and the MenuListener is asked to
 * refresh the page, while brightness goes through DisplayHelper. Construction inflates the views,
 * binds listeners and restores the line-height highlight and swatch check mark, so listener and
 * helper must be set before the user touches any control.
 */
package cn.zalnevik.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.prefs.AppState;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.IntentUtils;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.ScreenUtils;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.SeekBarDialog;

public class FontView extends LinearLayout{

    private Drawable lineSpacingSelectedDrawable;
    private Drawable lineSpacingNormalDrawable;

    private SeekBar fontSizeBar;

    private CheckBox boldCheck;

    private ImageView sizeDownIcon;
    private ImageView sizeUpIcon;

    private TextView fontSmallLabel;
    private TextView fontLargeLabel;

    private ImageView lineSpacingTightIcon;
    private ImageView lineSpacingMidIcon;
    private ImageView lineSpacingLooseIcon;

    private TextView colorLabelOne;
    private TextView colorLabelTwo;
    private TextView colorLabelThree;
    private TextView colorLabelFour;
    private TextView colorLabelFive;
    private TextView customColorLabel;

    private MenuListener listener;
    private DisplayHelper helper;
    private Context context;

    /**
     * Marks the swatch whose preset string equals the stored color using a square-root sign as the
     * check mark. Matching is exact String.equals, so a custom color, a different letter case or
     * null marks none. This method only sets a mark; applyBackgroundColor clears the old marks
     * first.
     */
    protected void setBackgroundStatus(String startsWith){
        if(ReadSettings.colorDefaults[0].equals(startsWith)){
            colorLabelOne.setText("\u221a");
        }
        else if(ReadSettings.colorDefaults[1].equals(startsWith)){
            colorLabelTwo.setText("\u221a");
        }
        else if(ReadSettings.colorDefaults[2].equals(startsWith)){
            colorLabelThree.setText("\u221a");
        }
        else if(ReadSettings.colorDefaults[3].equals(startsWith)){
            colorLabelFour.setText("\u221a");
        }
        else if(ReadSettings.colorDefaults[4].equals(startsWith)){
            colorLabelFive.setText("\u221a");
        }
    }

    /**
     * A decrease changes the size only while the stored size is above 2; an increase always
     * applies. Example: a decrease turns 3 into 2, and after that only an increase changes it.
     */
    public void setFontSize(boolean bigger){
        int fontSize = ReadSettings.getInstance().getFontSize();
        if(bigger || fontSize > 2){
            if(bigger) {
                fontSize++;
            }
            else{
                fontSize--;
            }
            ReadSettings.getInstance().setFontSize(fontSize);
            listener.refreshPage(true);
        }
    }

    /**
     * This is an exact float comparison. Only the literals 1.4F, 1.7F and 2.0F that the click
     * handlers pass will match; any other value leaves all three backgrounds as they were. The
     * chosen spacing gets lineSpacingSelectedDrawable and the other two get
     * lineSpacingNormalDrawable.
     */
    protected void setLineHeightStatus(float lineSpacing1){
        if(lineSpacing1 == 1.4F){
            lineSpacingLooseIcon.setBackground(lineSpacingSelectedDrawable);
            lineSpacingMidIcon.setBackground(lineSpacingNormalDrawable);
            lineSpacingTightIcon.setBackground(lineSpacingNormalDrawable);
        }
        else if(lineSpacing1 == 1.7F){
            lineSpacingLooseIcon.setBackground(lineSpacingNormalDrawable);
            lineSpacingMidIcon.setBackground(lineSpacingSelectedDrawable);
            lineSpacingTightIcon.setBackground(lineSpacingNormalDrawable);
        }
        else if(lineSpacing1 == 2.0F){
            lineSpacingLooseIcon.setBackground(lineSpacingNormalDrawable);
            lineSpacingMidIcon.setBackground(lineSpacingNormalDrawable);
            lineSpacingTightIcon.setBackground(lineSpacingSelectedDrawable);
        }
    }

    public void setHelper(DisplayHelper helper) {
        this.helper = helper;
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Tints the size icons, the three spacing icons and the text labels. The five color swatches
     * keep their painted backgrounds.
     */
    public void setNight(boolean night){
        int color = ResourceUtils.getColorForMode(night);
        sizeDownIcon.setColorFilter(color);
        sizeUpIcon.setColorFilter(color);
        boldCheck.setTextColor(color);
        fontSmallLabel.setTextColor(color);
        fontLargeLabel.setTextColor(color);
        lineSpacingLooseIcon.setColorFilter(color);
        lineSpacingMidIcon.setColorFilter(color);
        lineSpacingTightIcon.setColorFilter(color);
        customColorLabel.setTextColor(color);
    }

    public FontView(Context context) {
        super(context);
        init(context);
    }

    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * context is stored first because initViews loads drawables through it. restoreStatus comes
     * last because it needs both the inflated views and those drawables.
     */
    private void init(Context context){
        this.context = context;
        initViews();
        bindListeners();
        restoreStatus();
    }

    /**
     * Clears every preset mark and checks the clicked view, which is cast to TextView, so only the
     * swatch labels may be passed. The color is stored and the background image is set to null, so
     * the color takes effect in place of an image. In night mode the setting is saved, but the
     * listener is not told and the page is not refreshed.
     */
    private void applyBackgroundColor(View view, String colorValue){
        clearColorMarks();
        ((TextView)view).setText("\u221a");
        ReadSettings.getInstance().setBackgroundColor(colorValue);
        ReadSettings.getInstance().setBackgroundImage(null);
        if(!AppState.isNightMode()) {
            listener.onBackgroundColorChanged(colorValue);
            listener.refreshPage(true);
        }
    }

    private void pickBackgroundImage(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        String chooserTitle = App.getAppContext().getString(R.string.title_choose_bg);

        // startActivityForResult needs an Activity, so the stored context is cast. The picked
        // image is returned to that activity's onActivityResult under
        // IntentUtils.REQUEST_CHOOSE_FILE.
        Activity activity = (Activity) context;
        activity.startActivityForResult(
                Intent.createChooser(intent, chooserTitle),
                IntentUtils.REQUEST_CHOOSE_FILE);
    }

    /**
     * Stores the value, moves the highlight and refreshes the page, in that order.
     */
    private void setLineHeight(float lineHeight){
        ReadSettings.getInstance().setLineHeight(lineHeight);
        setLineHeightStatus(lineHeight);
        listener.refreshPage(true);
    }

    /**
     * Builds a rounded rectangle with an 8dp radius and a 1px grey stroke, filled with the given
     * color. Color.parseColor throws IllegalArgumentException on text it cannot parse, so every
     * preset passed here must be a valid color string.
     */
    public Drawable createColorDrawable(String colorValue){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(ScreenUtils.dpToPx(8.0F));
        gradientDrawable.setStroke(1, ResourceUtils.getColor(R.color.survey_grey_dark));
        gradientDrawable.setColor(Color.parseColor(colorValue));
        return gradientDrawable;
    }

    public void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.reader_font_view, this, true);
        fontSizeBar = (SeekBar) findViewById(R.id.id_font_size_bar);
        boldCheck = (CheckBox) findViewById(R.id.id_bold_text);
        sizeDownIcon = (ImageView) findViewById(R.id.id_font_size_down);
        sizeUpIcon = (ImageView) findViewById(R.id.id_font_size_up);
        fontSmallLabel = (TextView) findViewById(R.id.id_font_small);
        fontLargeLabel = (TextView) findViewById(R.id.id_font_large);
        lineSpacingLooseIcon = (ImageView) findViewById(R.id.id_line_spacing_loose);
        lineSpacingMidIcon = (ImageView) findViewById(R.id.id_line_spacing_mid);
        lineSpacingTightIcon = (ImageView) findViewById(R.id.id_line_spacing_tight);
        colorLabelOne = (TextView) findViewById(R.id.id_color_one);
        colorLabelTwo = (TextView) findViewById(R.id.id_color_two);
        colorLabelThree = (TextView) findViewById(R.id.id_color_three);
        colorLabelFour = (TextView) findViewById(R.id.id_color_four);
        colorLabelFive = (TextView) findViewById(R.id.id_color_five);
        customColorLabel = (TextView) findViewById(R.id.id_color_more);
        lineSpacingSelectedDrawable = context.getResources().getDrawable(R.drawable.line_height_selected_bg);
        lineSpacingNormalDrawable = context.getResources().getDrawable(R.drawable.line_height_normal_bg);
    }

    public void bindListeners(){
        // Swatch i is painted from colorDefaults[i]. The click handlers and setBackgroundStatus
        // use the same indices, so the order of the presets and the order of the swatches must
        // stay aligned.
        colorLabelOne.setBackground(createColorDrawable(ReadSettings.colorDefaults[0]));
        colorLabelTwo.setBackground(createColorDrawable(ReadSettings.colorDefaults[1]));
        colorLabelThree.setBackground(createColorDrawable(ReadSettings.colorDefaults[2]));
        colorLabelFour.setBackground(createColorDrawable(ReadSettings.colorDefaults[3]));
        colorLabelFive.setBackground(createColorDrawable(ReadSettings.colorDefaults[4]));
        // This bar starts at the stored screen-light value and controls brightness, not font size.
        fontSizeBar.setProgress(ReadSettings.getInstance().getScreenLight());
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging changes brightness only while auto-light is off; with auto-light on the
                // bar moves but brightness stays. The dragged value goes to the helper and is not
                // written back to ReadSettings here.
                if(fromUser && !ReadSettings.getInstance().isAutoLight()){
                    helper.setBrightness(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The checked state is set before the listener is attached, so restoring it does not
        // change brightness. Turning it on applies the system brightness, and turning it off goes
        // back to the stored screen-light value.
        boldCheck.setChecked(ReadSettings.getInstance().isAutoLight());
        boldCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ReadSettings.getInstance().setAutoLight(checked);
                if(checked){
                    helper.setBrightness(helper.getSystemBrightness());
                }
                else {
                    helper.setBrightness(ReadSettings.getInstance().getScreenLight());
                }
            }
        });
        // The small and large labels step the size by one through setFontSize, which stops
        // decreasing at 2.
        fontSmallLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setFontSize(false);
            }
        });
        fontLargeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setFontSize(true);
            }
        });
        // Loose sends 1.4F, mid sends 1.7F and tight sends 2.0F. These literals must match the
        // ones compared in setLineHeightStatus, or no icon is highlighted.
        lineSpacingLooseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLineHeight(1.4F);
            }
        });
        lineSpacingMidIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLineHeight(1.7F);
            }
        });

        lineSpacingTightIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLineHeight(2.0F);
            }
        });
        colorLabelOne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBackgroundColor(view, ReadSettings.colorDefaults[0]);
            }
        });
        colorLabelTwo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBackgroundColor(view, ReadSettings.colorDefaults[1]);
            }
        });
        colorLabelThree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBackgroundColor(view, ReadSettings.colorDefaults[2]);
            }
        });
        colorLabelFour.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBackgroundColor(view, ReadSettings.colorDefaults[3]);
            }
        });
        colorLabelFive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBackgroundColor(view, ReadSettings.colorDefaults[4]);
            }
        });
        customColorLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu();
            }
        });
    }

    /**
     * Runs at construction to show the saved line height and background preset. A stored custom
     * color leaves every swatch unmarked.
     */
    public void restoreStatus(){
        setLineHeightStatus(ReadSettings.getInstance().getLineHeight());
        setBackgroundStatus(ReadSettings.getInstance().getBackgroundColor());
    }

    /**
     * Only the five preset swatches carry marks; customColorLabel is never cleared.
     */
    protected void clearColorMarks(){
        colorLabelOne.setText("");
        colorLabelTwo.setText("");
        colorLabelThree.setText("");
        colorLabelFour.setText("");
        colorLabelFive.setText("");
    }

    public boolean isVisible(){
        return getVisibility() == VISIBLE;
    }

    public void hide(){
        setVisibility(GONE);
        startAnimation(AnimationPresets.exitAnimReverse);
    }

    public void show(){
        setVisibility(VISIBLE);
        startAnimation(AnimationPresets.enterAnimReverse);
    }

    /**
     * Menu positions map to actions: 0 opens the background color dialog, 1 the image picker, 2
     * the text color dialog and 4 the alpha dialog. Position 3 and any other position do nothing.
     */
    public void showMoreMenu(){
        ListDialog listDialog = new ListDialog(context);
        listDialog.setItems(ResourceUtils.getStringsFromArray(R.array.colorMenus), new ListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position) {
                switch (position){
                    case 0:
                        showBackgroundColorDialog();
                        break;

                    case 1:
                        pickBackgroundImage();
                        break;

                    case 2:
                        showTextColorDialog();
                        break;

                    case 4:
                        showSpacingDialog();

                        break;
                    default:
                }

            }
        });
        listDialog.show();
    }

    /**
     * The dialog edits the background alpha over 0 to 100. Each progress event stores the value
     * and refreshes the page right away, not only when the dialog closes.
     */
    public void showSpacingDialog(){
        SeekBarDialog bgSpacingDialog = new SeekBarDialog(context);
        bgSpacingDialog.setMax(100);
        bgSpacingDialog.setFormatResource(R.string.title_rest_alpha);
        bgSpacingDialog.setProgress(ReadSettings.getInstance().getBackgroundAlpha());
        bgSpacingDialog.setListener(new SeekBarDialog.OnProgressListener() {
            @Override
            public void onProgressChanged2(int progress) {
                ReadSettings.getInstance().setBackgroundAlpha(progress);
                listener.refreshPage(true);
            }
        });
        bgSpacingDialog.show();
    }

    public void showBackgroundColorDialog(){
        final EditDialog inputDialog = new EditDialog(context);
        inputDialog.setTitle(R.string.title_background_color);
        inputDialog.showFirstHint(R.string.tips_hint_for_color);
        inputDialog.showNeutralButton(R.string.btn_text_color_picker);
        inputDialog.setFirstText(ReadSettings.getInstance().getBackgroundColor());
        inputDialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {

                String first = inputDialog.getFirstText();
                // Accepts only text of exactly 7 characters starting with '#', for example
                // "#F5F0E1", while "#FFF" is ignored without a message. Hex digits are not checked
                // here. Unlike the preset swatches, this path notifies the listener even in night
                // mode, and it does not update the swatch marks.
                if(!TextUtils.isEmpty(first) && first.length() == 7 && first.startsWith("#")) {
                    ReadSettings.getInstance().setBackgroundColor(first);
                    ReadSettings.getInstance().setBackgroundImage(null);
                    listener.onBackgroundColorChanged(first);
                    listener.refreshPage(true);
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                // The neutral button opens a color reference page through
                // IntentUtils.openShowActivity and leaves the stored color unchanged.
                IntentUtils.openShowActivity(context, "http://reader.example/reader/rgb.html");
            }
        });
        inputDialog.show();
    }

    public void showTextColorDialog(){
        final EditDialog inputDialog = new EditDialog(context);
        inputDialog.setTitle(R.string.title_text_color);
        inputDialog.showFirstHint(R.string.tips_hint_for_color);
        inputDialog.setFirstText(ReadSettings.getInstance().getFontColor());
        inputDialog.showNeutralButton(R.string.btn_text_color_picker);
        inputDialog.setActionListener(new EditDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                String first = inputDialog.getFirstText();
                // Uses the same 7-character '#' check as the background dialog, but it stores only
                // the font color and sends no background-change callback.
                if(!TextUtils.isEmpty(first) && first.length() == 7 && first.startsWith("#")) {
                    ReadSettings.getInstance().setFontColor(first);
                    listener.refreshPage(true);
                }
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                IntentUtils.openShowActivity(context, "http://reader.example/reader/rgb.html");
            }
        });
        inputDialog.show();
    }

}
