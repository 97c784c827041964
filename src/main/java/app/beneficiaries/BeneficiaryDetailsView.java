/*
 * Displays a saved payment recipient's details read-only and offers a button that deletes the
 * recipient. initContext builds styled labels, non-editable inputs and FieldRow rows inside a
 * vertical scroll layout. setData fills them from the beneficiary JSON, shows or hides each by
 * delivery option, account number and country, appends extra rows from
 * additionalDisplayInformation, and then calls applyLayoutParams again so that hidden rows
 * collapse. A delete tap goes through PaymentViewsRouter's confirmation; on success DeleteCallback
 * sets the navigation flag, tells the DelegateListener and shows a toast.
 */
package app.beneficiaries;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.callback.CompletionCallback;
import app.form.TextFieldView;

import app.util.CommonUtils;

import com.blongho.country_data.Country;
import com.blongho.country_data.World;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.TextInputView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeneficiaryDetailsView extends NavBarMenuView {
  protected LabelView firstNameLabel;
  protected TextInputView firstNameInput;
  protected LabelView lastNameLabel;
  protected TextInputView lastNameInput;
  protected LabelView countryLabel;
  protected TextInputView countryInput;
  /**
   * Each FieldRow holds its own title and value in one view, unlike the separate label and input
   * pairs; applyLayoutParams gives a hidden row zero height.
   */
  protected FieldRow accountNumberRow;
  protected FieldRow mobileNumberRow;
  protected LabelView bankNameLabel;
  protected TextInputView bankNameInput;
  protected LabelView accountNoLabel;
  protected TextInputView accountNoInput;
  protected LabelView ibanLabel;
  protected TextInputView ibanInput;
  protected LabelView swiftLabel;
  protected TextInputView swiftCodeInput;
  protected LabeledButton deleteButton;
  protected ScrollView scrollView;
  protected LinearLayout contentLayout;
  /**
   * Told only after a delete succeeds; may be null, and DeleteCallback checks for that.
   */
  protected DelegateListener delegate;

  @Override
  protected void initContext(Context context) {
    super.initContext(context);
    // Runs before any setData can run, so the World.getCountryFrom lookup that setData uses as its
    // country fallback always comes after this call.
    App.instance.initWorldData();

    scrollView = new ScrollView(context);
    addView(scrollView);

    contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(contentLayout);

    firstNameLabel = new LabelView(context);
    // Each label uses the same style: upper-cased localized text at 12sp, letter spacing 0.02 and
    // a line height of 16; the blocks below repeat this pattern.
    firstNameLabel.setText(localize("recipient_first_name").toUpperCase());
    applyFontWithSPSizeUnit(firstNameLabel.getLabel(), 0, 12, getColor("about_color"));
    firstNameLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(firstNameLabel.getLabel(), 16);

    firstNameInput = new TextInputView(context);
    // The screen only displays values, so each input is made non-editable and shows its
    // placeholder when setData leaves it empty.
    firstNameInput.setEditable(false);
    firstNameInput.setPlaceHolder(localize("recipient_first_name"));
    applyFontWithSPSizeUnit(firstNameInput.getInputText(), 0, 16, getColor("settings_title"));
    firstNameInput.setBackgroundColor(getColor("app_bg"));

    lastNameLabel = new LabelView(context);
    lastNameLabel.setText(localize("recipient_last_name").toUpperCase());
    applyFontWithSPSizeUnit(lastNameLabel.getLabel(), 0, 12, getColor("about_color"));
    lastNameLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(lastNameLabel.getLabel(), 16);

    lastNameInput = new TextInputView(context);
    lastNameInput.setEditable(false);
    lastNameInput.setPlaceHolder(localize("recipient_last_name"));
    applyFontWithSPSizeUnit(lastNameInput.getInputText(), 0, 16, getColor("settings_title"));
    lastNameInput.setBackgroundColor(getColor("app_bg"));

    countryLabel = new LabelView(context);
    countryLabel.setText(localize("country").toUpperCase());
    applyFontWithSPSizeUnit(countryLabel.getLabel(), 0, 12, getColor("about_color"));
    countryLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(countryLabel.getLabel(), 16);

    countryInput = new TextInputView(context);
    countryInput.setEditable(false);
    countryInput.setPlaceHolder(localize("country"));
    applyFontWithSPSizeUnit(countryInput.getInputText(), 0, 16, getColor("settings_title"));
    countryInput.setBackgroundColor(getColor("app_bg"));

    // These titles are the defaults; setData retitles accountNumberRow for BANK_DEPOSIT.
    accountNumberRow = new FieldRow(context);
    accountNumberRow.setLabelText(localize("account_number").toUpperCase());
    mobileNumberRow = new FieldRow(context);
    mobileNumberRow.setLabelText(localize("mobile_number").toUpperCase());

    bankNameLabel = new LabelView(context);
    bankNameLabel.setText(localize("bank_name").toUpperCase());
    applyFontWithSPSizeUnit(bankNameLabel.getLabel(), 0, 12, getColor("about_color"));
    bankNameLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(bankNameLabel.getLabel(), 16);

    bankNameInput = new TextInputView(context);
    bankNameInput.setEditable(false);
    bankNameInput.setPlaceHolder(localize("enter_bank_name"));
    applyFontWithSPSizeUnit(bankNameInput.getInputText(), 0, 16, getColor("settings_title"));
    bankNameInput.setBackgroundColor(getColor("app_bg"));

    accountNoLabel = new LabelView(context);
    accountNoLabel.setText(localize("bank_account_no").toUpperCase());
    applyFontWithSPSizeUnit(accountNoLabel.getLabel(), 0, 12, getColor("about_color"));
    accountNoLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(accountNoLabel.getLabel(), 16);

    accountNoInput = new TextInputView(context);
    accountNoInput.setEditable(false);
    accountNoInput.setPlaceHolder(localize("bank_account_no"));
    applyFontWithSPSizeUnit(accountNoInput.getInputText(), 0, 16, getColor("settings_title"));
    accountNoInput.setBackgroundColor(getColor("app_bg"));

    ibanLabel = new LabelView(context);
    ibanLabel.setText(localize("iban").toUpperCase());
    applyFontWithSPSizeUnit(ibanLabel.getLabel(), 0, 12, getColor("about_color"));
    ibanLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(ibanLabel.getLabel(), 16);

    ibanInput = new TextInputView(context);
    ibanInput.setEditable(false);
    ibanInput.setPlaceHolder(localize("enter_iban_number"));
    applyFontWithSPSizeUnit(ibanInput.getInputText(), 0, 16, getColor("settings_title"));
    ibanInput.setBackgroundColor(getColor("app_bg"));

    swiftLabel = new LabelView(context);
    swiftLabel.setText(localize("swift_code").toUpperCase());
    applyFontWithSPSizeUnit(swiftLabel.getLabel(), 0, 12, getColor("about_color"));
    swiftLabel.getLabel().setLetterSpacing(0.02f);
    setLineHeight(swiftLabel.getLabel(), 16);

    swiftCodeInput = new TextInputView(context);
    swiftCodeInput.setEditable(false);
    swiftCodeInput.setPlaceHolder(localize("enter_swift_code"));
    applyFontWithSPSizeUnit(swiftCodeInput.getInputText(), 0, 16, getColor("settings_title"));
    swiftCodeInput.setBackgroundColor(getColor("app_bg"));

    deleteButton = new LabeledButton(context);
    deleteButton.setText(localize("delete_beneficiary"));
    applyFont(deleteButton.getLabel(), 1, 16, getColor("gochat_blue"));
    // A delete tap calls onDeleteTapped, which asks the router for a confirmation.
    deleteButton.setOnTapListener(this::onDeleteTapped);
    addView(deleteButton);

    // The order of addView calls sets the on-screen order: first name, last name, country, mobile
    // row, account row; addAdditionalDisplayValues appends its rows after these.
    contentLayout.addView(firstNameLabel);
    contentLayout.addView(firstNameInput);
    contentLayout.addView(lastNameLabel);
    contentLayout.addView(lastNameInput);
    contentLayout.addView(countryLabel);
    contentLayout.addView(countryInput);
    contentLayout.addView(mobileNumberRow);
    contentLayout.addView(accountNumberRow);

    // Applied here with the initial visibility and again at the end of setData, once the rows have
    // been shown or hidden.
    applyLayoutParams();
    setBackgroundColor(getColor("background_color"));
  }

  public BeneficiaryDetailsView(@NonNull Context context) {
    super(context);
  }

  /**
   * Turns each entry of the additionalDisplayValue array into a FieldRow with a 24dp top margin,
   * titled and filled from the entry's name and value keys. Null entries are skipped. Nothing
   * removes rows added earlier, so each call adds its rows after any that are already present.
   */
  protected void addAdditionalDisplayValues(JSONObject additionalDisplayInformation) {
    if (additionalDisplayInformation == null) {
      return;
    }

    JSONArray values = additionalDisplayInformation.optJSONArray("additionalDisplayValue");
    // A null or empty array leaves the layout unchanged.
    if (values == null || values.length() <= 0) {
      return;
    }

    int count = values.length();
    int topSpace = dpToPx(24);

    for (int i = 0; i < count; i++) {
      JSONObject data = values.optJSONObject(i);
      if (data != null) {
        FieldRow row = new FieldRow(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topSpace;
        row.setLayoutParams(params);
        row.setData(data);
        contentLayout.addView(row);
      }
    }
  }

  /**
   * Rebuilds every child's layout params from the current visibility. It must run after any show
   * or hide call, because a FieldRow's zero height is set only here.
   */
  protected void applyLayoutParams() {
    int contentPadding = dpToPx(16);
    int rowTopMargin = dpToPx(24);
    int inputHeight = dpToPx(44);

    FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Top and bottom margins of 56dp and 50dp inset the scroll area from the edges of this view;
    // the delete button sits in the bottom strip.
    scrollParams.topMargin = dpToPx(56);
    scrollParams.bottomMargin = dpToPx(50);
    scrollView.setLayoutParams(scrollParams);

    FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    contentLayout.setLayoutParams(contentParams);

    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.gravity = Gravity.START;
    rowParams.topMargin = rowTopMargin;

    firstNameLabel.setLayoutParams(rowParams);
    lastNameLabel.setLayoutParams(rowParams);
    countryLabel.setLayoutParams(rowParams);
    bankNameLabel.setLayoutParams(rowParams);
    accountNoLabel.setLayoutParams(rowParams);
    ibanLabel.setLayoutParams(rowParams);
    swiftLabel.setLayoutParams(rowParams);

    firstNameLabel.setGravityAndMargin(Gravity.START, contentPadding);
    lastNameLabel.setGravityAndMargin(Gravity.START, contentPadding);
    countryLabel.setGravityAndMargin(Gravity.START, contentPadding);
    bankNameLabel.setGravityAndMargin(Gravity.START, contentPadding);
    accountNoLabel.setGravityAndMargin(Gravity.START, contentPadding);
    ibanLabel.setGravityAndMargin(Gravity.START, contentPadding);
    swiftLabel.setGravityAndMargin(Gravity.START, contentPadding);

    LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inputHeight);
    inputParams.gravity = Gravity.START;
    inputParams.topMargin = dpToPx(7);

    firstNameInput.setLayoutParams(inputParams);
    lastNameInput.setLayoutParams(inputParams);
    countryInput.setLayoutParams(inputParams);
    bankNameInput.setLayoutParams(inputParams);
    accountNoInput.setLayoutParams(inputParams);
    ibanInput.setLayoutParams(inputParams);

    // The SWIFT input gets its own params because it adds a bottom margin; if it shared
    // inputParams, every other input would get that margin too.
    LinearLayout.LayoutParams swiftInputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inputHeight);
    swiftInputParams.gravity = Gravity.START;
    swiftInputParams.topMargin = dpToPx(7);
    swiftInputParams.bottomMargin = contentPadding;
    swiftCodeInput.setLayoutParams(swiftInputParams);

    firstNameInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    firstNameInput.setLinesMargin(contentPadding);
    lastNameInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    lastNameInput.setLinesMargin(contentPadding);
    countryInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    countryInput.setLinesMargin(contentPadding);
    bankNameInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    bankNameInput.setLinesMargin(contentPadding);
    accountNoInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    accountNoInput.setLinesMargin(contentPadding);
    ibanInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    ibanInput.setLinesMargin(contentPadding);
    swiftCodeInput.setEditGravity(Gravity.CENTER_VERTICAL | Gravity.START, contentPadding);
    swiftCodeInput.setLinesMargin(contentPadding);

    // rowMobileParams goes to accountNumberRow, and rowAccountParams below goes to
    // mobileNumberRow. Each row gets a fresh object, so a zero height on one row never affects the
    // other.
    LinearLayout.LayoutParams rowMobileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    // Hidden rows collapse to zero height
    if (accountNumberRow.isHidden()) {
      rowMobileParams.height = 0;
    } else {
      // A visible row gets the same 24dp top spacing as the labels.
      rowMobileParams.topMargin = rowTopMargin;
    }
    accountNumberRow.setLayoutParams(rowMobileParams);

    LinearLayout.LayoutParams rowAccountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (mobileNumberRow.isHidden()) {
      rowAccountParams.height = 0;
    } else {
      rowAccountParams.topMargin = rowTopMargin;
    }
    mobileNumberRow.setLayoutParams(rowAccountParams);

    // The delete button is a direct child of this view, not of the scroll view. It stays pinned
    // full-width at the bottom with a 16dp margin while the content scrolls.
    FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    deleteParams.gravity = Gravity.BOTTOM | Gravity.START;
    deleteParams.bottomMargin = contentPadding;

    deleteButton.setLayoutParams(deleteParams);
    deleteButton.setTextGravity(Gravity.CENTER);
  }

  @Override
  public void setData(JSONObject data) {
    super.setData(data);
    // The account row starts hidden; it is shown again below only when data holds a non-empty
    // account number, so with null data it stays hidden.
    accountNumberRow.hide();

    if (data != null) {
      // optString returns an empty string for a missing key, so these values are never null. The
      // switch cannot throw, and an unknown option leaves ibanLabel's text unchanged.
      String option = data.optString("deliveryOption");
      String firstName = data.optString("receiverFirstName");
      String lastName = data.optString("receiverLastName");
      String countryCode = data.optString("receiverCountry");
      String accountNumber = data.optString("accountNumber");

      // Called before the fields are filled; the extra rows go to the end of contentLayout, after
      // the account row.
      addAdditionalDisplayValues(data.optJSONObject("additionalDisplayInformation"));
      firstNameInput.setText(firstName);
      lastNameInput.setText(lastName);

      // The bank name is always cleared; this data carries no bank name.
      bankNameInput.setText("");

      accountNoLabel.hide();
      accountNoInput.hide();
      // The mobile row starts hidden, and only the phone-number case in the switch shows it again.
      mobileNumberRow.hide();

      boolean isPhoneNumber = false;
      // For example, DIRECT_TO_ACCT with an accountNumber that passes isValidPhoneNumber titles
      // ibanLabel "mobile number", shows the mobile row and sets isPhoneNumber. A non-phone value
      // gets the punctuated account-number title instead. BANK_DEPOSIT titles it IBAN and renames
      // the account row.
      switch (option) {
        case "DIRECT_TO_ACCT" : {
          if (CommonUtils.isValidPhoneNumber(accountNumber)) {
            ibanLabel.setText(localize("mobile_number").toUpperCase());
            mobileNumberRow.show();
            isPhoneNumber = true;
          } else {
            ibanLabel.setText(localize("account_number_punct").toUpperCase());
          }
        }   break;

        case "BANK_DEPOSIT" : {
          ibanLabel.setText(localize("iban").toUpperCase());
          accountNumberRow.setLabelText(localize("bank_account_no").toUpperCase());
        }   break;

        case "WILL_CALL" : {
          ibanLabel.setText(localize("account_number_punct").toUpperCase());
        }   break;
      }

      // With no account number, the IBAN pair and the account row stay hidden; otherwise all three
      // are shown.
      if (accountNumber.isEmpty()) {
        ibanLabel.hide();
        ibanInput.hide();
        accountNumberRow.hide();
      } else {
        accountNumberRow.show();
        ibanLabel.show();
        ibanInput.show();

        // For a phone number, the formatted form goes to ibanInput and the mobile row, while
        // accountNumberRow always receives the raw number.
        String inputNumber = accountNumber;
        if (option.equalsIgnoreCase("DIRECT_TO_ACCT") && isPhoneNumber) {
          inputNumber = CommonUtils.formatPhoneNumber(accountNumber);
          mobileNumberRow.setFieldText(inputNumber);
        }
        ibanInput.setText(inputNumber);
        accountNumberRow.setFieldText(accountNumber);
      }

      // The SWIFT, bank and country views are hidden on every call; only the country pair can come
      // back below, and only when a name resolves.
      swiftLabel.hide();
      swiftCodeInput.hide();
      bankNameLabel.hide();
      bankNameInput.hide();
      countryLabel.hide();
      countryInput.hide();

      if (!countryCode.isEmpty()) {
        // The country name comes first from messageManager's record, lower-cased and then
        // capitalized. If that record is missing or has no name, it falls back to the World
        // library name, which is capitalized as returned.
        JSONObject country = ServiceManager.getInstance().messageManager.getCountry(countryCode);
        String countryName = "";
        if (country != null && !country.optString("countryName").isEmpty()) {
          countryName = CommonUtils.capitalize(country.optString("countryName").toLowerCase());
        } else {
          Country temp = World.getCountryFrom(countryCode);
          if (temp != null && temp.getName() != null && !temp.getName().isEmpty()) {
            countryName = CommonUtils.capitalize(temp.getName());
          }
        }

        // If neither source gives a name, the country pair stays hidden.
        if (!countryName.isEmpty()) {
          countryLabel.show();
          countryInput.show();
          countryInput.setText(countryName);
        }
      }
    }

    // Runs even when data is null, so the row heights always match the visibility set above.
    applyLayoutParams();
  }

  @Override
  public void viewWillAppear(Boolean shouldReset) {
    super.viewWillAppear(shouldReset);

    mNavigationView.hideAllBars();
    mNavigationView.showBackButton();
    mNavigationView.setTitleWithFlag(localize("recipient_details"), true);
  }

  /**
   * The router handles confirmation and deletion for this view's data, tagged with
   * SAVED_BENEFICIARIES as the source, and reports the result to a DeleteCallback bound to this
   * view.
   */
  private void onDeleteTapped(BaseView sender) {
    PaymentViewsRouter.getInstance().confirmDeleteBeneficiary(getContext(), data, PaymentViewsRouter.SourceView.SAVED_BENEFICIARIES, new DeleteCallback(this));
  }

  public void setDelegate(DelegateListener listener) {
    this.delegate = listener;
  }

  public interface DelegateListener {
    void onBeneficiaryDeleted(JSONObject data);
  }

  /**
   * Holds an explicit reference to the view whose data was deleted. On success it sets the
   * navigation flag before telling the delegate and showing the localized toast; onError produces
   * no UI here.
   */
  class DeleteCallback implements CompletionCallback {
    final BeneficiaryDetailsView view;

    DeleteCallback(BeneficiaryDetailsView view) {
      this.view = view;
    }

    @Override
    public void onSuccess() {
      view.setNavigationFlag(true);

      if (view.delegate != null) {
        view.delegate.onBeneficiaryDeleted(view.data);
      }

      ChatActionController.getInstance().showToast(view.localize("delete_beneficiary_success"));
    }

    @Override
    public void onError(int errorId) {

    }
  }

  /**
   * A TextFieldView used as a display-only row, whose title and value are set directly or from a
   * name/value JSON entry.
   */
  public class FieldRow extends TextFieldView {

    public FieldRow(Context context) {
      super(context);
    }

    @Override
    protected void initContext(Context context) {
      super.initContext(context);

      // Disabled, unclickable and unfocusable together, so the field cannot take focus or react to
      // taps.
      inputField.setEnabled(false);
      inputField.setClickable(false);
      inputField.setFocusable(false);
    }

    @Override
    public void setData(JSONObject data) {
      // Null data leaves the row's current title and value in place.
      if (data == null) {
        return;
      }

      String name = data.optString("name");
      String value = data.optString("value");

      titleLabel.setText(name.toUpperCase());
      // The title is upper-cased and the value passes through capitalizeWords before display.
      inputField.setText(CommonUtils.capitalizeWords(value));
    }

    public void setFieldText(String text) {
      inputField.setText(text);
    }

    public void setLabelText(String text) {
      titleLabel.setText(text);
    }
  }
}
