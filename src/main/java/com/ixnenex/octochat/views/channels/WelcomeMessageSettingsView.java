/*
 * Edits how a channel's welcome message looks. A preview cell sits above a read-only copy of the
 * text and two colour pickers, one for background and one for text, each backed by a palette of
 * hex strings. setData fills the text, using the stored English entry or a localised default, and
 * applies colours. A non-animated viewWillAppear also fetches server palettes and snapshots the
 * channel's saved message and appearance. On back, or on navigation item 0, notifyChanged writes
 * the chosen colours into the channel appearance. It calls changeListener when anything differs
 * from the snapshot. Tapping the text pushes a ChannelEditor for the message itself.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.chat2.ColorSelectorView;
import app.chat2.CountedTextField;
import app.chat2.WelcomeCell;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeMessageSettingsView extends NavBarMenuView {
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected WelcomeCell previewMessage;
    protected CountedTextField welcomeInput;
    protected Channel channel;
    /**
     * The palettes start with the built-in entries from initContext and are replaced by the
     * server's lists only when those are non-empty. They therefore always hold at least one entry,
     * and picker index i maps to entry i.
     */
    protected JSONArray textColors;
    protected JSONArray backgroundColors;
    protected ColorSelectorView backgroundColorPicker;
    protected ColorSelectorView textColorPicker;
    public ChangeListener changeListener;
    /**
     * The chosen hex colours. Once set, applyColors keeps them in preference to the channel's
     * stored appearance, and notifyChanged writes them into that appearance.
     */
    private String backgroundColor;
    private String textColor;
    /**
     * Snapshot taken by a non-animated viewWillAppear; notifyChanged compares against it to decide
     * whether to report a change.
     */
    private String savedWelcomeMessage;
    private String savedAppearance;

    public WelcomeMessageSettingsView(Context context) {
        super(context);
    }

    /**
     * Without a channel or network, the current palettes are applied straight away. Otherwise a
     * loader covers the request, and refreshColors runs on the main thread after the reply, even a
     * null reply, so the pickers are always filled.
     */
    private void getColorsRequest() {
        if (this.channel != null && ChatActionController.getInstance().isNetworkAvailable() == true) {
            LoaderPopupView.getInstance().showOnMainThread(null);

            ServiceManager.getInstance().syncManager.getChannelColors(new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject object) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (object != null) {
                                JSONArray textColors = object.optJSONArray("text");
                                if (textColors != null && textColors.length() > 0) {
                                    WelcomeMessageSettingsView.this.textColors = textColors;
                                }
                                JSONArray backgroundColors = object.optJSONArray("background");
                                if (backgroundColors != null && backgroundColors.length() > 0) {
                                    WelcomeMessageSettingsView.this.backgroundColors = backgroundColors;
                                }
                            }
                            refreshColors();
                            LoaderPopupView.getInstance().hide();
                        }
                    });
                }
            });
        } else {
            refreshColors();
        }
    }

    /**
     * Colours already chosen are kept, otherwise those saved in the channel appearance are used; an
     * empty or missing value falls back to the first palette entry. A value that Color.parseColor
     * cannot read throws.
     */
    private void applyColors() {
        JSONObject colors = JsonUtils.parseJsonObject(this.channel != null ? this.channel.getAppearance() : "");
        if (colors != null) {
            if (StringHelper.isNullOrEmptyString(this.textColor) == true) {
                this.textColor = colors.optString("text");
            }
            if (StringHelper.isNullOrEmptyString(this.backgroundColor) == true) {
                this.backgroundColor = colors.optString("background");
            }
        }
        if (StringHelper.isNullOrEmptyString(this.textColor) == true) {
            // Index 0 always exists, because the palettes are never left empty, so the fallback is
            // the first palette colour.
            this.textColor = this.textColors.optString(0);
        }
        if (StringHelper.isNullOrEmptyString(this.backgroundColor) == true) {
            this.backgroundColor = this.backgroundColors.optString(0);
        }
        previewMessage.setColors(Color.parseColor(this.backgroundColor));
        previewMessage.setTextColor(Color.parseColor(this.textColor));
    }

    /**
     * Turns each palette into picker items. The entry equal to the current colour is marked
     * selected, and entry 0 is marked default. If no entry matches, the first item is marked
     * selected instead.
     */
    private void buildColorOptions() {
        boolean selectionFound = false;

        JSONArray textColorValues = new JSONArray();
        JSONArray backgroundColorValues = new JSONArray();

        if (this.backgroundColors != null) {
            int count = this.backgroundColors.length();
            selectionFound = false;
            for (int i = 0; i < count; i++) {
                // Matching is an exact string compare. A stored "#FFFFFF" does not match
                // "#ffffff", so the first item would be selected.
                boolean selected = this.backgroundColors.optString(i).equals(this.backgroundColor);
                if (selected) {
                    selectionFound = true;
                }
                JSONObject item = new JSONObject();
                JsonUtils.putObject(item, "isSelected", selected);
                JsonUtils.putString(item, "isDefault", i == 0 ? "true" : "false");
                JsonUtils.putString(item, "color", this.backgroundColors.optString(i));
                JsonUtils.putString(item, "selectionColor", "#4d76d7");
                JsonUtils.appendObject(backgroundColorValues, item);
            }
            if (selectionFound == false) {
                JSONObject item = backgroundColorValues.optJSONObject(0);
                JsonUtils.putString(item, "isSelected", "true");
            }
        }

        if (this.textColors != null) {
            int count = this.textColors.length();
            selectionFound = false;
            for (int i = 0; i < count; i++) {
                boolean selected = this.textColors.optString(i).equals(this.textColor);
                if (selected) {
                    selectionFound = true;
                }
                JSONObject item= new JSONObject();
                JsonUtils.putObject(item, "isSelected", selected);
                JsonUtils.putString(item, "isDefault", i == 0 ? "true" : "false");
                JsonUtils.putString(item, "color", this.textColors.optString(i));
                JsonUtils.putString(item, "selectionColor", "#4d76d7");
                JsonUtils.appendObject(textColorValues, item);
            }
            if (selectionFound == false) {
                JSONObject item = textColorValues.optJSONObject(0);
                JsonUtils.putString(item, "isSelected", "true");
            }
        }

        this.backgroundColorPicker.setDataArray(backgroundColorValues);
        this.textColorPicker.setDataArray(textColorValues);
    }

    /**
     * applyColors runs first, so the current colours are settled before buildColorOptions compares
     * the palette entries against them.
     */
    private void refreshColors() {
        this.applyColors();
        this.buildColorOptions();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.textColors = new JSONArray();
        this.textColors.put("#898b8f");
        this.textColors.put("#ffffff");
        this.textColors.put("#ff9600");
        this.textColors.put("#1640a2");

        this.backgroundColors = new JSONArray();
        this.backgroundColors.put("#dfe0e6");
        this.backgroundColors.put("#ff9600");
        this.backgroundColors.put("#1640a2");
        this.backgroundColors.put("#111870");
        this.backgroundColors.put("#2f2f2f");

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(context);
        scrollView.addView(contentLayout);

        previewMessage = new WelcomeCell(context);
        contentLayout.addView(previewMessage);

        welcomeInput = new CountedTextField(context);
        welcomeInput.setInputPadding(0, 0, 0, 0);
        welcomeInput.applyMultilineLayout();
        // 512 matches the limit openWelcomeEditor gives the pushed editor.
        welcomeInput.setMaxLength(512);
        welcomeInput.setPlaceHolder(localize("welcome_message"));
        welcomeInput.applyInputLayout();
        // The field can't be focused or edited here. Taps on the text or the counter open the full
        // editor instead.
        welcomeInput.getInputText().setFocusable(false);
        welcomeInput.getInputText().setOnClickListener(view -> onWelcomeInputClick(view));
        welcomeInput.getCountLabel().setOnClickListener(view -> onCountLabelClick(view));
        welcomeInput.setEditable(false);
        welcomeInput.tapOverlay.hide();
        welcomeInput.setBackgroundColor(getColor("bottom_sheet_bg"));
        contentLayout.addView(welcomeInput);

        this.backgroundColorPicker = new ColorSelectorView(context);
        this.backgroundColorPicker.setTitle(localize("background_color").toUpperCase());
        this.backgroundColorPicker.selectionListener = new ColorSelectorView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int index) {
                // The index is read from the current palette, so a palette replaced by the server
                // changes which colour an index means. The choice stays in the field until
                // notifyChanged writes it to the channel.
                backgroundColor = backgroundColors.optString(index);
                previewMessage.setColors(Color.parseColor(backgroundColor));
            }
        };
        contentLayout.addView(this.backgroundColorPicker);

        this.textColorPicker = new ColorSelectorView(context);
        this.textColorPicker.setTitle(localize("text_color").toUpperCase());
        this.textColorPicker.selectionListener = new ColorSelectorView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int index) {
                textColor = textColors.optString(index);
                textColorPicker.setSelected(index);
                previewMessage.setTextColor(Color.parseColor(textColor));
            }
        };
        contentLayout.addView(this.textColorPicker);

        addView(scrollView);
        layoutViews();
        this.setBackgroundColor(ThemeHelper.getColorId("notification_settings_title_bg"));
    }

    @Override
    public boolean onBackPressed() {
        // Runs before super, so the appearance is written and the listener told before the view
        // leaves.
        this.notifyChanged();
        return super.onBackPressed();
    }

    @Override
    public void onNavBarClick(int itemId, JSONObject item) {
        // Item 0 saves the same way as back before the default handling runs.
        if (itemId == 0) {
            this.notifyChanged();
        }
        super.onNavBarClick(itemId, item);
    }

    /**
     * Writes the chosen colours into the channel appearance, starting a new JSON object when it
     * does not parse, then reports a change if the message or appearance differs from the values
     * saved on first appearance.
     */
    protected void notifyChanged() {
        if (this.channel != null) {
            JSONObject colors = JsonUtils.parseJsonObject(this.channel.getAppearance());
            if (colors == null) {
                colors = new JSONObject();
            }
            JsonUtils.putString(colors, "text", this.textColor);
            JsonUtils.putString(colors, "background", this.backgroundColor);

            String appearance = colors.toString();
            this.channel.setAppearance(appearance);

            // The appearance is compared as a string after reserialising with toString. If the
            // stored JSON was formatted differently, an unchanged colour pair can still count as a
            // change. Any change to the channel's welcome message since the snapshot also counts.
            boolean isWelcomeModified = !(this.channel.getWelcomeMessage().equals(savedWelcomeMessage));

            if (isWelcomeModified || !(this.channel.getAppearance().equals((savedAppearance)))) {
                if (changeListener != null) {
                    changeListener.onChanged(true);
                }
            }
        }
    }

    /**
     * A welcome message stored as a JSON object is read through its "en" entry. A plain string is
     * used as is. When the result is empty, a default is built from the localised template and the
     * channel name.
     */
    public void setData(Channel channel) {
        if (channel == null) {
            return;
        }
        this.channel = channel;

        String welcomeMessage = channel.getWelcomeMessage();
        JSONObject welcomeMessages = JsonUtils.parseJsonObject(welcomeMessage);

        if (welcomeMessages != null) {
            welcomeMessage = welcomeMessages.optString("en");
        }
        if (welcomeMessage == null || welcomeMessage.isEmpty() == true) {

            // The themed "official" string serves as the suffix in both languages when no
            // localisation entry exists.
            String arabicSuffix = ThemeHelper.getString("official");
            JSONObject suffix = App.instance.getLocalizationEntry("official");

            String englishSuffix = arabicSuffix;
            if (suffix != null) {
                englishSuffix = suffix.optString("en");
                arabicSuffix = suffix.optString("ar");
            }

            String name = channel.getName();
            if (name == null) {
                welcomeMessage = "";
            } else {
                String verified = channel.getVerified();

                String arabicName = name;
                String englishName = name;
                // && binds tighter than ||. So a channel counts as official when verified is "1"
                // in any case, or when its type is "0" whatever verified holds; for example
                // verified null with type "0" is official.
                boolean isOfficial = verified != null && verified.equalsIgnoreCase("1") || "0".equalsIgnoreCase(channel.getType());
                if (isOfficial) {
                    arabicName = name.concat(" " + arabicSuffix);
                    englishName = englishName.concat(" " + englishSuffix);
                }

                // The localised default template; without one both messages come out as "".
                welcomeMessages = App.instance.getLocalizationEntry("channel_default_welcome_msg");
                if (welcomeMessages == null) {
                    welcomeMessages = new JSONObject();
                }
                String arabicMessage = welcomeMessages.optString("ar");
                // $channelName takes the name plus the suffix for official channels, while
                // $channelTitle always takes the bare name. For name "News" with English suffix
                // "S", "$channelName" becomes "News S".
                arabicMessage = arabicMessage.replace("$channelName", arabicName);
                arabicMessage = arabicMessage.replace("$channelTitle", name);

                welcomeMessage = welcomeMessages.optString("en");
                welcomeMessage = welcomeMessage.replace("$channelName", englishName);
                welcomeMessage = welcomeMessage.replace("$channelTitle", name);

                // Right-to-left layouts show the Arabic text in place of the English one.
                if (isRtlLayout() == true) {
                    welcomeMessage = arabicMessage;
                }
            }
        }
        // The text shown is not written back to the channel, so a default message changes nothing
        // that notifyChanged compares.
        welcomeInput.setText(welcomeMessage);
        previewMessage.setText(welcomeMessage);

        // Colours are applied, and layout runs after the text is set, so the preview background is
        // measured for the new text.
        this.applyColors();
        this.layoutViews();
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        scrollView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewMessage.setLayoutParams(linearLayoutParams);
        previewMessage.setMinimumHeight(dpToPx(94));

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = dpToPx(24);
        welcomeInput.setLayoutParams(linearLayoutParams);
        welcomeInput.setMinimumHeight(dpToPx(88));

        // The preview background is sized to the measured text plus vertical padding.
        View border = this.previewMessage.getChildAt(0);
        View stack = this.previewMessage.getChildAt(1);
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the height is the text's
        // natural height with no width limit. The background adds 24dp above and below it, 48dp in
        // all.
        stack.measure(0, 0);
        border.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stack.getMeasuredHeight() + dpToPx(24) * 2));

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = dpToPx(7);
        backgroundColorPicker.setLayoutParams(linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = dpToPx(7);
        textColorPicker.setLayoutParams(linearLayoutParams);
    }

    private void onWelcomeInputClick(View target) {
        openWelcomeEditor();
    }

    private void onCountLabelClick(View target) {
        openWelcomeEditor();
    }

    /**
     * Does nothing until setData has given a channel. The editor works on the same Channel object,
     * with mode "welcome_message" and the same 512-character limit as the input here.
     */
    protected void openWelcomeEditor() {
        if (channel == null) {
            return;
        }

        ChannelEditor editor = new ChannelEditor(this.context);
        editor.mode = "welcome_message";
        editor.setMaxCharacters(512);
        editor.setData(channel);
        this.mNavigationView.pushView(editor, true);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("edit_welcome_message"), true);

        // An animated appearance reloads text and colours from the channel through setData. A
        // non-animated one fetches palettes and takes the snapshot, with savedAppearance left as
        // "" when there is no channel.
        if (animated) {
            this.setData(channel);
        } else {
            this.getColorsRequest();
            this.savedAppearance = "";
            if (this.channel != null) {
                this.savedWelcomeMessage = this.channel.getWelcomeMessage();
                this.savedAppearance = this.channel.getAppearance();
            }
        }
    }

    /**
     * This view only ever calls onChanged with true.
     */
    public interface ChangeListener {
        public void onChanged(boolean force);
    }
}
