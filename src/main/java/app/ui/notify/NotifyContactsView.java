/*
 * Builds a screen for choosing whom to notify before switching number. It has a vertical container
 * with two explanatory texts and a selectable list of the SOURCE_IDS options, plus a button placed
 * at the bottom. initContext creates the views, then applyLayout sizes them, then populateSources
 * fills the list. Picking an option stores its JSON in selectedOption. "custom" opens a contact
 * picker whose result is written back into that same JSON. Tapping the button sets the navigation
 * flag and passes selectedOption to the listener, if one is set.
 */
package app.ui.notify;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;
import app.json.JsonUtils;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.common.SelectableListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyContactsView extends NavBarMenuView {

    /**
     * Receives the option JSON that is current when the switch button is tapped; for "custom" it
     * may also hold "contacts" and "subtitle".
     */
    public interface OptionListener {
        void onOptionSelected(JSONObject option);
    }

    /**
     * The array order sets the row order of the list, and each id also serves as the localization
     * key for its row title.
     */
    public static final String[] SOURCE_IDS = new String[]{ "no_one", "all_contacts", "chat_contacts", "custom" };

    /**
     * Optional; when it is null, a tap on the switch button only sets the navigation flag.
     */
    public OptionListener listener;
    protected LinearLayout container;
    protected ThemedButton switchButton;
    protected TextView notifyText;
    protected TextView changeNumberText;
    protected SelectableListView sourceSelector;
    /**
     * Set by populateSources to the "all_contacts" item when still null, so the switch button
     * never reports null after initContext.
     */
    private JSONObject selectedOption;

    public NotifyContactsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Reached through the list's selection listener. Any option with a non-empty id becomes
     * selectedOption; only "custom" does more than that.
     */
    private void onSourceSelected(JSONObject optionJson) {

        // ignore options without an id
        if (null == optionJson || optionJson.optString("id").isEmpty()) {
            return;
        }
        this.selectedOption = optionJson;
        String optionId = optionJson.optString("id");

        // Every id other than "custom" needs nothing beyond being stored above.
        switch (optionId) {

            case "custom":
                // show contacts selection screen
                ChatView2 chatView2 = new ChatView2(getContext());
                chatView2.setContactsSource(true);
                // The picker's result goes to onContactsChosen, which edits whatever
                // selectedOption holds at that moment.
                chatView2.selectionListener = list -> onContactsChosen(list);
                setNavigationViewItemState(chatView2, true);
                break;

        }
    }

    /**
     * Adds the picked contacts and a count subtitle to the current option JSON in place, so the
     * list row and the listener both see them. A null or empty list leaves the option unchanged.
     * For example, 3 contacts give a subtitle of "3 " followed by the localized word for contacts.
     */
    private void onContactsChosen(List contacts) {

        if (null == contacts || contacts.size() <= 0)
            return;

        String subtitle = "" + contacts.size() + " " + localize("contacts");
        JsonUtils.putString(this.selectedOption, "subtitle", subtitle);
        JsonUtils.putObject(this.selectedOption, "contacts", contacts);

        // update list item view
        sourceSelector.refreshItems();
    }

    /**
     * Runs once from initContext and needs all four views to exist already.
     */
    private void applyLayout() {

        // Example: the container's bottom margin is 50 + 2*15 = 80dp. The button sits 15dp above
        // the bottom and is 50dp tall, so it ends 65dp up, leaving a 15dp gap below the container.
        int buttonHeight = dpToPx(50);
        int padding = dpToPx(15);
        int iconSize = dpToPx(20);
        int topTextHeight = dpToPx(56);

        // container layout
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = topTextHeight;
        layoutParams.bottomMargin = buttonHeight + (2*padding);
        container.setLayoutParams(layoutParams);

        // change number text
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        aboutParams.topMargin = padding;
        // Both texts are indented by the icon width (20dp) at the start and by 15dp at the end.
        aboutParams.setMarginStart(iconSize);
        aboutParams.setMarginEnd(padding);
        changeNumberText.setLayoutParams(aboutParams);
        changeNumberText.setGravity(Gravity.CENTER_VERTICAL);

        // who to notify text
        LinearLayout.LayoutParams notifyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        notifyParams.topMargin = padding;
        notifyParams.setMarginStart(iconSize);
        notifyParams.setMarginEnd(padding);
        notifyText.setLayoutParams(notifyParams);
        notifyText.setGravity(Gravity.CENTER_VERTICAL);

        // selector list
        LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The list fills the height left over, 30dp below the texts.
        selectorParams.topMargin = padding*2;
        sourceSelector.setLayoutParams(selectorParams);

        // switch button
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.setMarginStart(padding);
        buttonParams.setMarginEnd(padding);
        buttonParams.bottomMargin = padding;
        // Bottom gravity places the button at the foot of the frame, and the container's bottom
        // margin keeps the two from overlapping.
        buttonParams.gravity = Gravity.BOTTOM;
        switchButton.setLayoutParams(buttonParams);
    }

    /**
     * Adds one JSON item per SOURCE_IDS entry, holding its id, localized title and a Boolean
     * isSelected. Only "all_contacts" starts as selected, which matches the default chosen for
     * selectedOption.
     */
    private void populateSources() {

        JSONArray sources = new JSONArray();

        for (String sourceId : NotifyContactsView.SOURCE_IDS) {
            String title = localize(sourceId);
            JSONObject item = new JSONObject();
            JsonUtils.putString(item, "id", sourceId);
            JsonUtils.putString(item, "title", title);
            JsonUtils.putObject(item, "isSelected", sourceId.equalsIgnoreCase("all_contacts"));
            if (sourceId.equalsIgnoreCase("all_contacts") && null == selectedOption) {
                selectedOption = item;
            }
            sources.put(item);
        }

        this.sourceSelector.setDataSource(sources);
    }

    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        // add container
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.addView(this.container);

        // change number information text
        this.changeNumberText = new TextView(context);
        this.changeNumberText.setText(localize("yalla_notify_change_number"));
        this.changeNumberText.setSingleLine(false);
        // Long localized text wraps onto at most three lines.
        this.changeNumberText.setMaxLines(3);
        applyFont(this.changeNumberText, 0, 16, getColor("about_color"));
        this.container.addView(this.changeNumberText);

        // who to notify text
        this.notifyText = new TextView(context);
        this.notifyText.setText(localize("select_who_to_notify"));
        this.notifyText.setSingleLine(false);
        this.notifyText.setMaxLines(3);
        applyFont(this.notifyText, 0, 16, getColor("about_color"));
        this.container.addView(this.notifyText);

        // selector list
        this.sourceSelector = new SelectableListView(context);
        this.sourceSelector.selectionListener = new SelectableListView.SelectionListener() {
            @Override
            public void onItemSelected(JSONObject itemJson) {
                onSourceSelected(itemJson);
            }
        };
        this.container.addView(this.sourceSelector);

        // switch number button
        this.switchButton = new ThemedButton(context);
        this.switchButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                // The flag is set even when no listener is registered.
                setNavigationFlag(true);
                if (null != listener) {
                    // Passes the same JSON object that onContactsChosen may have extended, not a
                    // copy.
                    listener.onOptionSelected(selectedOption);
                }
            }
        });
        this.switchButton.setText(localize("switch_number"));
        this.addView(this.switchButton);
        applyLayout();
        // Runs last so the selector already exists; until then selectedOption is still null.
        populateSources();
    }

    @Override
    public void viewWillAppear(Boolean reappearing) {
        super.viewWillAppear(reappearing);
        this.mNavigationView.showBackButton();
        this.mNavigationView.hideExtraButton();
        this.mNavigationView.setTitleWithFlag(localize("notify_contacts"), true);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }
}
