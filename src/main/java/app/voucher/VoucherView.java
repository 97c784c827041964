/*
 * Shows one voucher as a card with two panels stacked in the same frame inside a scroll view: a
 * front panel (merchant logo and title, voucher name, validity status, barcode, code text, gift
 * rows, merchant PIN button) and a details panel (store addresses, terms). Construction runs
 * initContext, which builds every child view and then applies style and layout; setData fills them
 * from a JSON object and draws the barcode with ZXing; toggleDetails swaps which panel is visible.
 * The PIN button opens an input popup whose confirm calls redeemVoucher, which sends the PIN
 * through burnVoucher and, on a successful response, shows a confirmation popup whose dismissal
 * reports the voucher data to redeemDelegate.
 */
package app.voucher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.ewallet.DataValidator;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherView extends BaseView {



	Matrix transformMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int touchMode = 0;
	PointF touchStart = new PointF();
	PointF touchMid = new PointF();
	float oldDistance = 1.0f;



	private TextView statusText;
	private TextView voucherNameText;
	public IconButton flipButton;

	private FrameLayout headerFrame;
	private ImageView merchantLogo;
	private TextView titleText;
	private TextView pinHintText;
	private TextView detailsTitle;
	private TextView storeAddressText;
	private TextView termsTitle;
	private TextView termsText;
	private PrimaryButton merchantPinView;
	private ImageView barcodeImage;
	private TextView discountText;
	private ScrollView scrollView;
	private FrameLayout contentFrame;
	private LinearLayout frontPanel;
	private LinearLayout detailsPanel;
	private ImageView smilesLogo;
	private TextView sentAsGiftText;
	private TextView giftRecipientText;
	private TextView giftMessageText;
	private TextView giftFooterText;

	/**
	 * Filled only by redeemVoucher, from the "voucherCode" field of data; setData reads the same
	 * field into its own local of the same name.
	 */
	protected String voucherCode;
	/**
	 * Handle returned by burnVoucher while a redeem request is in flight; reset to null once the
	 * response has been handled on the main thread.
	 */
	protected RequestHandle pendingRequest;
	/**
	 * True while the details panel is showing and the front panel is hidden; toggleDetails inverts
	 * it.
	 */
	private boolean isFlipped;
	private SmilesResponseModel voucherParser;
	/**
	 * Receives the voucher data after the redeem confirmation popup is closed by its confirm
	 * button, its cancel button or a background tap; null means nobody is told.
	 */
	private SmilesVoucherView.DetailDelegate redeemDelegate;

	public VoucherView(Context ctx) {
		super(ctx);

	}


	/**
	 * Dismisses whatever popup is on top before showing the PIN prompt, so the prompt replaces it
	 * instead of stacking over it. The prompt has a title, a description, continue and cancel
	 * buttons and an input field with an empty initial value; the view argument passed in by the
	 * tap listener is not used here.
	 */
	private void showPinDialog(Context ctx, BaseView view) {
		PopupOverlay.getInstance().dismissTopPopup();

		PopupFactory.PopupItem popupItem = PopupFactory.create(ctx).setButtons(localize("for_merchant_use_only"), localize("merchant_pin_description"), localize("continue").toUpperCase(), ThemeHelper.getString("cancel").toUpperCase())
				.setInputHint(localize("enter_pin_code"), "")
				.setListener(new PinEntryListener(this));


		PopupOverlay.getInstance().showItem(popupItem);
	}

	/**
	 * Static nested listener that holds the card explicitly; confirming closes the prompt and
	 * passes the typed text, which may be empty, to redeemVoucher, where an empty PIN is rejected
	 * before any request goes out.
	 */
	static class PinEntryListener implements PopupFactory.PopupListener2{
		final VoucherView voucherView;

		@Override
		public void onConfirm(PopupFactory.PopupItem item) {
			PopupOverlay.getInstance().dismissTopPopup();
			voucherView.redeemVoucher(item.getInputText());
		}
		/**
		 * Stores the card that onConfirm will redeem against.
		 */
		PinEntryListener(VoucherView view){
			voucherView = view;
		}

		/**
		 * Cancelling adds no handling of its own.
		 */
		@Override
		public void onCancel(PopupFactory.PopupItem item) {

		}


	}


	/**
	 * Sizes and positions every child in pixels from dp values and the screen width; it can be
	 * called repeatedly because each call builds fresh LayoutParams. Called at the end of
	 * initContext, setData and toggleDetails.
	 */
	private void updateLayout() {
		int sidePad = dpToPx(24);
		int sidePad2 = dpToPx(16);

		int sidePad4 = dpToPx(4);
		int sidePad5 = dpToPx(6);

		int sidePad6 = dpToPx(50);


		int screenWidth = getScreenWidth();


		// Screen width minus two 16dp and two 24dp insets. At 1080px wide and 3px per dp this is
		// 1080 - (96 + 144) = 840.
		int availableWidth = screenWidth - (sidePad2 * 2 + sidePad * 2);

		// Barcode height is the available width divided by 3.4875: 840 / 3.4875 is about 240.86 in
		// the example above.
		float barcodeWidth = (float) availableWidth / 3.4875f;

		// The cast truncates, so the example barcode is 240px tall.
		int hasConsent = (int) barcodeWidth;

		// The flip button is a 48dp square with a 24dp icon pinned to its top centre, anchored to
		// the top end corner of the card.
		int flipSize = sidePad * 2;

		FrameLayout.LayoutParams flipButtonLayoutParams = new FrameLayout.LayoutParams(flipSize, flipSize);
		flipButtonLayoutParams.topMargin = sidePad;
		flipButtonLayoutParams.setMarginEnd(dpToPx(26));
		flipButtonLayoutParams.gravity = Gravity.END;
		flipButton.setLayoutParams(flipButtonLayoutParams);
		flipButton.setIconSize(sidePad, sidePad, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		// The header holding the merchant logo and title has a fixed 144dp by 64dp size and is
		// centred horizontally.
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(dpToPx(144), dpToPx(64));
		headerLayoutParams.topMargin = sidePad;
		headerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		headerFrame.setLayoutParams(headerLayoutParams);


		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		frameLayoutParams.gravity = Gravity.CENTER;
		frameLayoutParams.setMarginStart(dpToPx(5));
		frameLayoutParams.setMarginEnd(dpToPx(5));
		// These params are replaced by frameLayoutParams2 further down, so the title ends up
		// filling the whole header and is centred only through setGravity.
		titleText.setLayoutParams(frameLayoutParams);
		titleText.setGravity(Gravity.CENTER);



		FrameLayout.LayoutParams merchantLogoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		merchantLogo.setLayoutParams(merchantLogoParams);


		FrameLayout.LayoutParams frameLayoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		titleText.setLayoutParams(frameLayoutParams2);


		LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		nameLayoutParams.topMargin = sidePad2;
		nameLayoutParams.setMarginEnd(sidePad);
		nameLayoutParams.setMarginStart(sidePad);
		voucherNameText.setLayoutParams(nameLayoutParams);
		voucherNameText.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		statusLayoutParams.topMargin = sidePad2 / 2;
		statusLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		statusText.setLayoutParams(statusLayoutParams);

		// Barcode spans the width between 24dp margins, with the height computed above.
		LinearLayout.LayoutParams barcodeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hasConsent);

		barcodeLayoutParams.topMargin = sidePad;
		barcodeLayoutParams.setMarginEnd(sidePad);
		barcodeLayoutParams.setMarginStart(sidePad);
		barcodeImage.setLayoutParams(barcodeLayoutParams);

		LinearLayout.LayoutParams discountLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		discountLayoutParams.topMargin = sidePad2 / 2;
		discountLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		discountText.setLayoutParams(discountLayoutParams);


		LinearLayout.LayoutParams sentAsGiftParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sentAsGiftParams.topMargin = sidePad;
		sentAsGiftParams.gravity = Gravity.CENTER_HORIZONTAL;
		sentAsGiftText.setLayoutParams(sentAsGiftParams);

		LinearLayout.LayoutParams giftRecipientParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		giftRecipientParams.topMargin = sidePad5;
		giftRecipientParams.gravity = Gravity.CENTER_HORIZONTAL;
		giftRecipientText.setLayoutParams(giftRecipientParams);

		LinearLayout.LayoutParams giftMessageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		giftMessageParams.topMargin = sidePad4;
		giftMessageParams.gravity = Gravity.CENTER_HORIZONTAL;
		giftMessageText.setLayoutParams(giftMessageParams);

		LinearLayout.LayoutParams giftFooterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		giftFooterParams.topMargin = sidePad4;
		giftFooterParams.gravity = Gravity.CENTER_HORIZONTAL;
		giftFooterText.setLayoutParams(giftFooterParams);

		// The PIN button is 50dp tall and as wide as its 24dp margins allow.
		LinearLayout.LayoutParams pinLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sidePad6);

		pinLayoutParams.topMargin = sidePad;
		pinLayoutParams.setMarginEnd(sidePad);
		pinLayoutParams.setMarginStart(sidePad);
		merchantPinView.setLayoutParams(pinLayoutParams);


		LinearLayout.LayoutParams pinHintLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pinHintLayoutParams.topMargin = sidePad2;
		pinHintLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		pinHintText.setLayoutParams(pinHintLayoutParams);


		LinearLayout.LayoutParams detailsTitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		detailsTitleLayoutParams.topMargin = sidePad;
		detailsTitleLayoutParams.setMarginStart(sidePad);
		detailsTitle.setLayoutParams(detailsTitleLayoutParams);


		// Store address
		LinearLayout.LayoutParams storeAddressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		storeAddressParams.topMargin = sidePad5;
		storeAddressParams.setMarginStart(sidePad);
		storeAddressParams.setMarginEnd(sidePad);
		storeAddressText.setLayoutParams(storeAddressParams);

		// TERMS AND CONDITIONS TITLE
		LinearLayout.LayoutParams termsTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		termsTitleParams.topMargin = sidePad;
		termsTitleParams.setMarginStart(sidePad);
		termsTitle.setLayoutParams(termsTitleParams);


		// terms paragraph
		LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		termsParams.topMargin = sidePad5;
		termsParams.setMarginStart(sidePad);
		termsParams.setMarginEnd(sidePad);
		termsText.setLayoutParams(termsParams);


		FrameLayout.LayoutParams smilesLogoLayoutParams = new FrameLayout.LayoutParams(dpToPx(77), dpToPx(32));
		smilesLogoLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		smilesLogoLayoutParams.bottomMargin = sidePad;
		smilesLogo.setLayoutParams(smilesLogoLayoutParams);


		// The details panel, the content frame and the front panel each get their own 24dp side
		// margins; because both panels sit inside the content frame, their content ends up 48dp in
		// from the scroll view's edges.
		FrameLayout.LayoutParams detailsPanelParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		detailsPanelParams.setMarginStart(dpToPx(24));
		detailsPanelParams.setMarginEnd(dpToPx(24));
		detailsPanel.setLayoutParams(detailsPanelParams);

		FrameLayout.LayoutParams contentFrameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		contentFrameParams.setMarginStart(dpToPx(24));
		contentFrameParams.setMarginEnd(dpToPx(24));
		contentFrame.setLayoutParams(contentFrameParams);

		FrameLayout.LayoutParams frontPanelParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		frontPanelParams.setMarginStart(dpToPx(24));
		frontPanelParams.setMarginEnd(dpToPx(24));
		frontPanel.setLayoutParams(frontPanelParams);

		// The 128dp bottom margin keeps the scrolling content above the bottom strip where the
		// logo sits, 32dp tall with a 24dp bottom margin.
		FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		scrollLayoutParams.topMargin = sidePad5;
		scrollLayoutParams.bottomMargin = dpToPx(128);
		scrollView.setLayoutParams(scrollLayoutParams);

		// The card itself fills its parent.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void initContext(Context ctx) {
		super.initContext(ctx);

		isFlipped = false;
		voucherParser = new SmilesResponseModel();
		scrollView = new ScrollView(ctx);
		contentFrame = new FrameLayout(ctx);
		frontPanel = new LinearLayout(ctx);
		frontPanel.setOrientation(LinearLayout.VERTICAL);


		// The same 12dp radius is used for the header background and for clipping the logo inside
		// it.
		int cornerRadius = dpToPx(12);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(cornerRadius);
		gradientDrawable.setColor(getColor("app_bg"));


		headerFrame = new FrameLayout(ctx);
		headerFrame.setBackground(gradientDrawable);
		headerFrame.setElevation(dpToPx(1));


		merchantLogo = new ImageView(ctx);
		// The outline is recomputed from the view's current size each time it is requested, so the
		// rounded clip follows the logo through every layout change.
		merchantLogo.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), (float) cornerRadius);
			}
		});
		merchantLogo.setClipToOutline(true);
		headerFrame.addView(merchantLogo);


		titleText = new TextView(ctx);
		applyFont(titleText, 14, 18, -1);
		titleText.setSingleLine();
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		headerFrame.addView(titleText);


		flipButton = new IconButton(ctx);
		// The flip button starts with the info icon; toggleDetails switches it to the go-back icon
		// and back.
		flipButton.setIconResource(ThemeHelper.getThemedIcon("info_orange"), 0);



		voucherNameText = new TextView(ctx);
		applyFont(voucherNameText, 14, 15, getColor("navigation_title"));
		voucherNameText.setLetterSpacing(-0.02f);


		statusText = new TextView(ctx);
		applyFont(statusText, 13, 12, getColor("validity_text"));
		statusText.setLetterSpacing(-0.02f);


		barcodeImage = new ImageView(ctx);


		discountText = new TextView(ctx);
		applyFont(discountText, 6, 15, getColor("voucher_discount"));
		discountText.setLetterSpacing(-0.02f);


		sentAsGiftText = new TextView(ctx);
		sentAsGiftText.setText(localize("sent_as_a_gift_to"));
		applyFont(sentAsGiftText, 1, 15, getColor("settings_title"));
		sentAsGiftText.setLetterSpacing(0.01f);
		// The four gift rows start hidden; only showRedeemedState makes them visible.
		sentAsGiftText.setVisibility(GONE);


		giftRecipientText = new TextView(ctx);
		applyFont(giftRecipientText, 0, 15, getColor("navigation_title"));
		giftRecipientText.setLetterSpacing(0.02f);
		giftRecipientText.setVisibility(GONE);

		giftMessageText = new TextView(ctx);
		applyFont(giftMessageText, 6, 15, getColor("grey_color"));
		giftMessageText.setLetterSpacing(0.02f);
		giftMessageText.setVisibility(GONE);

		giftFooterText = new TextView(ctx);
		applyFont(giftFooterText, 1, 12, getColor("delete_button"));
		giftFooterText.setLetterSpacing(0.02f);
		giftFooterText.setVisibility(GONE);


		merchantPinView = new PrimaryButton(ctx);
		merchantPinView.setText(localize("merchant_pin"));
		merchantPinView.setLabelFont(1, 16, getColor("white"));
		merchantPinView.getLabel().setLetterSpacing(0.01f);


		// Tapping the PIN button opens the PIN prompt; the tapped view is passed along.
		merchantPinView.setOnTapListener(view1 -> this.showPinDialog(ctx, view1));


		pinHintText = new TextView(ctx);
		pinHintText.setText(localize("pin_for_partner_use_only"));
		pinHintText.setLetterSpacing(-0.02f);

		applyFont(pinHintText, 6, 11, getColor("voucher_discount"));


		detailsPanel = new LinearLayout(ctx);
		detailsPanel.setOrientation(LinearLayout.VERTICAL);
		// Starts hidden to match isFlipped being false.
		detailsPanel.setVisibility(GONE);


		detailsTitle = new TextView(ctx);
		applyFont(detailsTitle, 2, 15, getColor("news_text"));
		detailsTitle.setLetterSpacing(0.01f);
		detailsTitle.setText(localize("voucher_details"));


		storeAddressText = new TextView(ctx);
		applyFont(storeAddressText, 0, 13, getColor("grey_color"));
		storeAddressText.setLetterSpacing(0.02f);
		storeAddressText.setText("");

		termsTitle = new TextView(ctx);
		applyFont(termsTitle, 2, 15, getColor("news_text"));
		termsTitle.setLetterSpacing(0.01f);
		termsTitle.setText(localize("terms_and_condition"));


		// terms paragraph
		termsText = new TextView(ctx);
		applyFont(termsText, 0, 13, getColor("grey_color"));
		termsText.setLetterSpacing(0.02f);
		termsText.setText("");


		smilesLogo = new ImageView(ctx);
		smilesLogo.setImageResource(ThemeHelper.getThemedIcon("smiles_logo_big"));


		setBackgroundResource(ThemeHelper.getThemedIcon("smiles_voucher_shape"));


		// Order of addView calls sets the top-to-bottom order in each vertical panel.
		frontPanel.addView(headerFrame);
		frontPanel.addView(voucherNameText);
		frontPanel.addView(statusText);
		frontPanel.addView(barcodeImage);
		frontPanel.addView(discountText);

		frontPanel.addView(sentAsGiftText);
		frontPanel.addView(giftRecipientText);
		frontPanel.addView(giftMessageText);
		frontPanel.addView(giftFooterText);


		frontPanel.addView(merchantPinView);
		frontPanel.addView(pinHintText);


		detailsPanel.addView(detailsTitle);
		detailsPanel.addView(storeAddressText);
		detailsPanel.addView(termsTitle);
		detailsPanel.addView(termsText);


		// Both panels occupy the same frame; only their visibility decides which one is seen.
		contentFrame.addView(frontPanel);
		contentFrame.addView(detailsPanel);
		scrollView.addView(contentFrame);


		// Added in drawing order: the logo first, so the scroll view and then the flip button draw
		// over it.
		addView(smilesLogo);
		addView(scrollView);
		addView(flipButton);


		// applyStyle sets the logo image, card background and header drawable again, as it does
		// after a theme change.
		applyStyle();

		updateLayout();
	}


	/**
	 * Builds the message from a localized prefix, appending the formatted amount only when data
	 * has a non-empty "estSavings" that JsonUtils accepts as a double; otherwise the prefix is
	 * shown alone. The confirm button, the cancel button and a background tap all lead to the same
	 * result: the background delegate is cleared and redeemDelegate, if set, gets data.
	 */
	protected void showRedeemConfirmation() {
		String sentReedemedVoucherConfirm = localize("you_saved_approximately");
		if (data != null && !data.optString("estSavings").isEmpty()) {
			String estimatedSavings = data.optString("estSavings");
			if (JsonUtils.isDouble(estimatedSavings)) {
				double savings = Double.parseDouble(estimatedSavings);
				sentReedemedVoucherConfirm = sentReedemedVoucherConfirm + " " + DataValidator.getInstance().formatAedTwoDecimals(savings);
			}
		}

		PopupFactory.PopupItem confirmationItem = PopupFactory.createFor(this.getContext())
				.setListener(new PopupFactory.PopupListener2() {
					@Override
					public void onConfirm(final PopupFactory.PopupItem item) {
						PopupOverlay.getInstance().setBackgroundDelegate(null);
						if (redeemDelegate != null) {
							redeemDelegate.onRedeem(data);
						}
					}
					@Override
					public void onCancel(final PopupFactory.PopupItem item) {
						PopupOverlay.getInstance().setBackgroundDelegate(null);
						if (redeemDelegate != null) {
							redeemDelegate.onRedeem(data);
						}
					}
				})
				.setButtons(localize("redeemed_a_deal"), sentReedemedVoucherConfirm, localize("close").toUpperCase(), localize("cancel").toUpperCase());

		// Registered before the popup is shown so a tap outside it also reports the redeem; each
		// exit path clears the delegate so it cannot fire for a later popup.
		PopupOverlay.getInstance().setBackgroundDelegate(new PopupOverlay.BackgroundDelegate() {
			@Override
			public void onBackgroundTapped() {
				if (redeemDelegate != null) {
					redeemDelegate.onRedeem(data);
				}
				PopupOverlay.getInstance().setBackgroundDelegate(null);
			}
		});

		PopupOverlay.getInstance().showItem(confirmationItem);
	}


	/**
	 * Generates a barcode bitmap using ZXing.
	 *
	 * @param data             The data to encode.
	 * @param barcodeFormat    The barcode format.
	 * @return A barcode bitmap, or null if it could not be generated.
	 */
	protected Bitmap createBarcodeBitmap(String data, com.google.zxing.BarcodeFormat barcodeFormat) {

		if (data != null && !data.isEmpty() && barcodeFormat != null) {
			try {
				MultiFormatWriter writer = new MultiFormatWriter();
				int width = dpToPx(379);
				int height = dpToPx(80);
				// ZXing may return a matrix larger than the requested 379dp by 80dp when the
				// symbol needs more modules, so width and height are read back from the matrix
				// below.
				BitMatrix matrix = writer.encode(data, barcodeFormat, width, height);

				int color;
				width = matrix.getWidth();
				height = matrix.getHeight();
				// color first holds the pixel count, e.g. 1137 by 240 gives 272880 entries, and is
				// then reused for the black value inside the loop.
				color = height * width;
				int[] pixels = new int[color];

				for (int row = 0; row < height; row += 1) {
					for (int x = 0; x < width; x += 1) {

						color = Color.BLACK;
						if (matrix.get(x, row)) {
							// Pixels are stored row by row: row 2, column 5 of a 1137px-wide
							// matrix lands at index 2 * 1137 + 5 = 2279.
							pixels[row * width + x] = color;
						} else {
							pixels[row * width + x] = Color.WHITE;
						}
					}
				}
				Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// Stride equals width because the array has no padding between rows.
				result.setPixels(pixels, 0, width, 0, 0, width, height);


				return result;
			} catch (WriterException e) {
				DebugLog.logError(e);
			}
		}
		// Null for null or empty data, a null format, or a failed encode.
		return null;
	}

	/**
	 * Parses an ISO-style timestamp with milliseconds and a numeric zone offset and reformats it
	 * as localized day, short month and year; returns an empty string when parsing yields null, so
	 * callers substitute "" into their templates.
	 */
	protected String formatDate(String dateString) {
		Date parsedDate = DateUtils2.parseWithPattern(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		String formattedDate = "";
		if (parsedDate != null) {
			formattedDate = DateUtils2.formatDateLocalized(parsedDate, "dd MMM yyyy");
		}
		return formattedDate;
	}

	/**
	 * Rejects a null or empty PIN with a message and sends nothing. Otherwise shows the loader,
	 * refreshes voucherCode from data and calls burnVoucher with the code, the full data object
	 * and the PIN.
	 */
	protected void redeemVoucher(String pin) {
		if (pin == null || pin.isEmpty()) {
			ChatActionController.getInstance().showConfirmMessage(localize("pin_not_entered"), localize("please_try_again"));
		} else {

			LoaderPopupView.getInstance().showOnMainThread(null);
			if (data != null) {
				voucherCode = data.optString("voucherCode");
			}


			JsonObjectListener listener = new JsonObjectListener() {


				// Runs on the main thread; the loader is hidden and pendingRequest cleared before
				// any branch, so every outcome ends the busy state. A null payload or a missing
				// status object shows the generic failure text; an overallStatus of "success", in
				// any letter case, opens the confirmation popup.
				private void handleResponse(final JSONObject responsePayload){
					LoaderPopupView.getInstance().hide();
					pendingRequest = null;

					if (responsePayload != null) {
						SmilesResponseModel parser = new SmilesResponseModel();
						parser.response = responsePayload;
						JSONObject statusObject = parser.getApiStatus();
						if (statusObject == null) {
							ChatActionController.getInstance().showInfoMessage(localize("redeem_voucher_failed"));

						} else if (statusObject.optString("overallStatus").equalsIgnoreCase("success")) {
							showRedeemConfirmation();
						} else {
							// On any other status the model supplies a title and message pair: an
							// empty message shows nothing, an empty title shows the message alone,
							// otherwise both are shown.
							Pair<String, String> statusPair = parser.getRedeemVoucherError();
							String errorTitle = statusPair.first;
							String errorMessage = statusPair.second;
							if (!errorMessage.isEmpty()) {
								if (errorTitle.isEmpty()) {
									ChatActionController.getInstance().showInfoMessage(errorMessage);
								} else {
									ChatActionController.getInstance().showConfirmMessage(errorTitle, errorMessage);
								}
							}
						}
					} else {
						ChatActionController.getInstance().showInfoMessage(localize("redeem_voucher_failed"));
					}
				}

				@Override
				public void onJsonObject(JSONObject result) {
					// The network callback may arrive off the UI thread, so handling is posted to
					// the main thread before touching views.
					postToMainThread(() -> {handleResponse(result);});
				}
			};

			pendingRequest = ServiceManager.getInstance().dataManager.burnVoucher(voucherCode, data, pin, listener);
		}
	}


	/**
	 * Switches the front panel to its redeemed form: status text becomes the redeemed label, the
	 * four gift rows appear and the barcode and code text are removed from layout.
	 */
	public void showRedeemedState() {
		statusText.setText(localize("smiles_redeemed"));
		statusText.setLetterSpacing(0.02f);

		sentAsGiftText.setVisibility(VISIBLE);
		giftRecipientText.setVisibility(VISIBLE);
		giftMessageText.setVisibility(VISIBLE);
		giftFooterText.setVisibility(VISIBLE);


		barcodeImage.setVisibility(GONE);
		discountText.setVisibility(GONE);




	}

	/**
	 * Reapplies theme-dependent resources: logo image, card background and a fresh rounded header
	 * drawable in the current app background colour.
	 */
	void applyStyle() {
		smilesLogo.setImageResource(ThemeHelper.getThemedIcon("smiles_logo_big"));
		setBackgroundResource(ThemeHelper.getThemedIcon("smiles_voucher_shape"));


		int cornerRadius = dpToPx(12);


		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(cornerRadius);
		gradientDrawable.setColor(getColor("app_bg"));


		headerFrame.setBackground(gradientDrawable);
	}


	/**
	 * The assignment inside the condition flips isFlipped first and then tests the new value, so a
	 * true result means the details panel is now showing. Each call also swaps the flip icon and
	 * reruns updateLayout.
	 */
	public void toggleDetails() {
		if (isFlipped = !isFlipped) {
			flipButton.setImageDrawable(ThemeHelper.getThemedIcon("smiles_voucher_go_back"));
			detailsPanel.setVisibility(VISIBLE);
			frontPanel.setVisibility(GONE);
		} else {
			flipButton.setImageDrawable(ThemeHelper.getThemedIcon("info_orange"));
			frontPanel.setVisibility(VISIBLE);
			detailsPanel.setVisibility(GONE);
		}

		updateLayout();
	}


	@Override
	public void onThemeChanged(String themeName) {
		super.onThemeChanged(themeName);

		voucherNameText.setTextColor(getColor("navigation_title"));
		statusText.setTextColor(getColor("validity_text"));
		discountText.setTextColor(getColor("voucher_discount"));
		sentAsGiftText.setTextColor(getColor("settings_title"));
		giftRecipientText.setTextColor(getColor("navigation_title"));
		giftMessageText.setTextColor(getColor("grey_color"));
		giftFooterText.setTextColor(getColor("delete_button"));
		pinHintText.setTextColor(getColor("voucher_discount"));
		detailsTitle.setTextColor(getColor("news_text"));
		storeAddressText.setTextColor(getColor("grey_color"));
		termsTitle.setTextColor(getColor("news_text"));
		termsText.setTextColor(getColor("grey_color"));

		applyStyle();
	}

	@Override
	public void setData(JSONObject data) {
		super.setData(data);
		if (data == null) {
			return;
		}
		String voucherCode = data.optString("voucherCode");
		com.google.zxing.BarcodeFormat barcodeFormat = null;
		// Only these exact spellings map to a format; any other value leaves the format null,
		// createBarcodeBitmap returns null and the barcode image keeps whatever it showed before.
		switch (data.optString("barcodeType")) {
			case "cod128":
			case "COD128":
				barcodeFormat = BarcodeFormat.CODE_128;
				break;
			case "code39":
			case "CODE39":
				barcodeFormat = BarcodeFormat.CODE_39;
				break;
			case "COD93":
			case "cod93":
				barcodeFormat = BarcodeFormat.CODE_93;
				break;
		}
		try {
			Bitmap barcodeBitmap = createBarcodeBitmap(voucherCode, barcodeFormat);
			if (barcodeBitmap != null) {
				ImageLoader.loadBitmap(barcodeBitmap, barcodeImage);
			}
		} catch (Exception e) {
			DebugLog.logError(e);
		}


		// The raw voucher code is shown as text under the barcode.
		discountText.setText(voucherCode);


		SmilesResponseModel parser = new SmilesResponseModel();

		// The model picks which key variant to read for each localized field; a missing field
		// gives an empty string.
		String localizedVoucherName = data.optString(parser.localizeKeyFor("voucherName", data));
		voucherNameText.setText(localizedVoucherName);

		String statusCode = data.optString("status");
		setStatusDateTitle(statusCode);


		String merchantCode = data.optString("merchantCode");


		// Logo URL is derived from the merchant code and scaled to fit inside the header.
		ImageLoader.loadCenterInside(ServiceManager.getInstance().dataManager.getPartnerImageUrl(merchantCode), merchantLogo);


		JSONArray storeAddressArray = data.optJSONArray(parser.localizeKeyFor("storeAddress", data));
		StringBuilder addresses = new StringBuilder();
		// Each address is followed by a newline, so ["A", "B"] becomes "A\nB\n"; a missing or
		// empty array leaves the text empty.
		if (storeAddressArray != null && storeAddressArray.length() > 0) {
			int length = storeAddressArray.length();

			for (int i = 0; i < length; i++) {
				String address = storeAddressArray.optString(i);


				addresses.append(address)
						.append("\n");
			}

		}
		storeAddressText.setText(addresses.toString());

		String termsText = data.optString(parser.localizeKeyFor("termsAndConditions", data));
		this.termsText.setText(termsText);


		// Relayout runs after the texts change, using fresh params.
		updateLayout();
	}

	/**
	 * Hides the PIN button and its hint, leaving the card with no way to start a redeem from this
	 * view; the argument is not read.
	 */
	public void setNoPinMode(String voucherCode) {
		merchantPinView.setVisibility(GONE);
		pinHintText.setVisibility(GONE);

	}

	/**
	 * Reads data directly, so it must run after setData has stored a non-null object. The status
	 * must match "active", "expired" or "redeemed" exactly; the first two show the formatted
	 * expiry date and the last the burnt date in place of "$date". Any other status clears the
	 * text.
	 */
	public void setStatusDateTitle(String status) {
		String expiryDate = data.optString("expiryDate");
		String burntDate = data.optString("voucherBurntDate");
		String title = "";
		switch (status) {
			case "active":
				title = localize("valid_until")
						.replace("$date", formatDate(expiryDate));
				break;
			case "expired":
				title = localize("expired_on").replace("$date", "" + formatDate(expiryDate));
				break;
			case "redeemed":
				title = localize("redeemed_on").replace("$date", formatDate(burntDate));
		}

		statusText.setText(title);
	}


	/**
	 * Stores the delegate used by showRedeemConfirmation; passing null stops notifications.
	 */
	public void setRedeemDelegate(SmilesVoucherView.DetailDelegate detailDelegate) {
		redeemDelegate = detailDelegate;
	}
}
