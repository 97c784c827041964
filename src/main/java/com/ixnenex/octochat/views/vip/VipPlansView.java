/*
 * Builds a bottom sheet that lists subscription plans held as JSON objects, lets the user pick one
 * and accept the terms, then starts a purchase. Plans come in through setListOfPlans, and
 * PlanAdapter binds each one into a PlanCellView. Each cell reads its name and first pricing phase
 * from a ProductDetails stored under "productDetails". A tap on a cell reports that cell's JSON to
 * the adapter, which moves the "isSelected" flag to it, stores it in selectedPlan and rebinds
 * every cell. Tapping proceed passes the selected plan's product details to VipPurchaseHandler and
 * keeps the returned handle in purchaseRequest until PurchaseCallback clears it.
 */
package com.ixnenex.octochat.views.vip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import app.image.RequestHandle;
import app.json.JsonUtils;
import app.widgets.CardSelectionList;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.common.BottomSheetView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.utils.StringHelper;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * State shared across the sheet: plans is read directly by the adapter at bind time, and
 * selectedPlan is read by the adapter, the terms handler and the proceed handler.
 */
public class VipPlansView extends BottomSheetView
{
/**
 * One card per plan: a check box at the top end, the plan name at the top start, and below the
 * name a row holding the plain number price and the formatted price with its period label.
 */
public class PlanCellView extends BaseView
	{
	protected TextView nameView;
	protected LinearLayout priceRow;
	protected TextView priceView;
	protected TextView periodView;
	protected CheckBoxView selectCheckBox;
	
	/**
	 * Assigned by PlanAdapter on every bind; while it is null, taps on the card or its check box
	 * do nothing.
	 */
	protected CardSelectionList.OnCardSelectedListener selectionListener;
	
	/**
	 * Kept as a field so setSelectedCell can change the stroke colour of the same drawable instead
	 * of building a new one.
	 */
	protected GradientDrawable borderBackground;
	
	public PlanCellView(@NonNull Context context)
		{
		super(context);
		}
	
	@Override
	protected void initContext(Context context)
		{
		super.initContext(context);
		
		selectCheckBox = new CheckBoxView(context);
		selectCheckBox.setCheckBoxSkin(Color.BLACK);
		// Always starts unchecked; the real state arrives later from setData through
		// setSelectedCell.
		selectCheckBox.setChecked(false);
		selectCheckBox.setOnTapListener(this::onCheckTapped);
		addView(selectCheckBox);
		
		nameView = new TextView(context);
		applyFontWithSPSizeUnit(nameView, 12, 16, getColor("navigation_title"));
		addView(nameView);
		
		priceRow = new LinearLayout(context);
		priceRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(priceRow);
		
		priceView = new TextView(context);
		priceView.setGravity(Gravity.CENTER_VERTICAL);
		applyFont(priceView, 19, 24, getColor("navigation_title"));
		priceRow.addView(priceView);
		
		periodView = new TextView(context);
		periodView.setGravity(Gravity.CENTER_VERTICAL);
		applyFont(periodView, 13, 14, getColor("navigation_title"));
		priceRow.addView(periodView);
		
		borderBackground = new GradientDrawable();
		borderBackground.setCornerRadius(dpToPx(12));
		borderBackground.setColor(getColor("bottom_sheet_bg"));
		// The stroke width is 4 raw pixels, not dp, so it looks thinner on dense screens.
		borderBackground.setStroke(4, getColor("vip_plan_border"));
		setBackground(borderBackground);
		
		// The whole card and its check box report the same selection, so a tap anywhere on the
		// card selects the plan.
		setOnClickListener(this::onCellTapped);
		// Runs last because layoutCell measures nameView and sets layout params on every child, so
		// all of them must already exist.
		layoutCell();
		}
	
	/**
	 * Changes only this cell's border and check box; it does not touch other cells or the JSON
	 * flag, which PlanAdapter.selectPlan manages before it rebinds.
	 */
	public void setSelectedCell(boolean isSelected)
		{
		if(isSelected) {
			borderBackground.setStroke(4, getColor("gochat_blue"));
		} else {
			borderBackground.setStroke(4, getColor("vip_plan_border"));
		}
		
		setBackground(borderBackground);
		selectCheckBox.setChecked(isSelected);
		}
	
	@Override
	public void setData(JSONObject data)
		{
		super.setData(data);
		if(data != null) {
			// A non-empty "name_en" wins over the product's own name, which is used only as a
			// fallback below.
			String planName = data.optString("name_en");
			boolean nameIsValid = !StringHelper.isNullOrEmptyString(planName);
			
			if(nameIsValid) {
				nameView.setText(planName);
			}
		
			// opt returns the stored object itself, so the plan JSON must hold a ProductDetails
			// instance under this key; any other type fails the cast with ClassCastException.
			ProductDetails purchaseObj = (ProductDetails)data.opt("productDetails");
			if(purchaseObj != null) {
				
				if(!nameIsValid) {
					nameView.setText(purchaseObj.getName());
					}
					
				List<ProductDetails.SubscriptionOfferDetails> pricingDetails = purchaseObj.getSubscriptionOfferDetails();
				if(pricingDetails != null) {
					// Only the first offer is shown, and below only its first pricing phase.
					ProductDetails.SubscriptionOfferDetails detailsEntity = pricingDetails.get(0);
					if(detailsEntity != null) {
						List<ProductDetails.PricingPhase> pricingPhases = detailsEntity.getPricingPhases().getPricingPhaseList();
						if(pricingPhases.size() > 0) {
							ProductDetails.PricingPhase pricingPhase = pricingPhases.get(0);
							// Example: 4_990_000 micros becomes 4990000.0f, then 4.99 after
							// division, and "##.##" prints "4.99". 10_000_000 prints "10" because
							// the optional digits are dropped.
							float priceFloat = pricingPhase.getPriceAmountMicros();
							String priceString = pricingPhase.getFormattedPrice();
							String priceCycle = pricingPhase.getBillingPeriod();
							
							// the amount is given in micros
							DecimalFormat priceFormat = new DecimalFormat("##.##");
							String priceDisplay = priceFormat.format(priceFloat / 1_000_000F);
							priceView.setText(priceDisplay);
							
							// "P1M" is the ISO 8601 one-month period; every other period value
							// gets the year label.
							if(priceCycle.equals("P1M")) {
								String canonicalPrice = priceString;
								canonicalPrice += localize("month_plan");
								periodView.setText(canonicalPrice);
							}
							else {
								String canonicalPrice = priceString;
								canonicalPrice += localize("year_plan");
								periodView.setText(canonicalPrice);
							}
						}
					}
				}
			}
			
			// A missing "isSelected" reads as false, so a cell is unselected unless its plan
			// carries the flag.
			boolean isSelectedPlan = data.optBoolean("isSelected");
			setSelectedCell(isSelectedPlan);
		}
		}
	
	/**
	 * Called from initContext before any data is set, so the price row offset is based on the
	 * height of an empty name view.
	 */
	protected void layoutCell()
		{
		int margin = dpToPx(16);
		int box = dpToPx(22);
		
		FrameLayout.LayoutParams selfParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		selfParams.bottomMargin = margin;
		setLayoutParams(selfParams);
		
		FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(box, box);
		checkParams.gravity = Gravity.END | Gravity.TOP;
		checkParams.topMargin = margin;
		checkParams.setMarginEnd(margin);
		selectCheckBox.setLayoutParams(checkParams);
		
		// A measure spec of 0 is UNSPECIFIED, so this gives the name view's natural height for the
		// price row offset below.
		nameView.measure(0, 0);
		FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameParams.gravity = Gravity.START | Gravity.TOP;
		nameParams.topMargin = margin;
		nameParams.setMarginStart(margin);
		// The end margin is 16dp plus the 22dp check box, 38dp in all, so a long name wraps before
		// it reaches the box.
		nameParams.setMarginEnd(margin + box);
		nameView.setLayoutParams(nameParams);
		
		int priceTop = margin + nameView.getMeasuredHeight();
		FrameLayout.LayoutParams priceRowParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		priceRowParams.topMargin = priceTop;
		priceRowParams.bottomMargin = margin;
		priceRowParams.setMarginStart(margin);
		priceRow.setLayoutParams(priceRowParams);
		
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		priceView.setLayoutParams(priceParams);
		
		LinearLayout.LayoutParams periodParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		periodParams.setMarginStart(dpToPx(5));
		periodView.setLayoutParams(periodParams);
		}
	
	/**
	 * Separate from onCellTapped only because the check box listener receives a BaseView while the
	 * click listener receives a View; both report the cell's current data.
	 */
	private void onCheckTapped(BaseView view)
		{
		if(selectionListener != null) {
			selectionListener.onCardSelected(getData());
			}
		}
	
	private void onCellTapped(View view)
		{
		if(selectionListener != null) {
			selectionListener.onCardSelected(getData());
			}
		}
	}

	public interface PlansListener
		{
		void onPlansReady(List<JSONObject> plansList);
		}
	
	protected FrameLayout headerLayout;
	protected LinearLayout contentLayout;
	protected RecyclerView planList;
	protected LabeledButton cancelButton;
	protected TextView titleView;
	protected CheckBoxView termsCheckBox;
	protected PrimaryButton proceedButton;
	protected NestedScrollView scrollContainer;
	protected GradientDrawable sheetBackground;
	/**
	 * Set by setListOfPlans; null and empty both give the adapter zero items.
	 */
	protected List<JSONObject> plans;
	/**
	 * The same object reference as one element of plans, so writing its "isSelected" flag changes
	 * what that element's cell shows on the next bind.
	 */
	protected JSONObject selectedPlan = null;
	protected PlanAdapter planAdapter;
	protected LinearLayoutManager planLayoutManager;
	/**
	 * Holds the handle from VipPurchaseHandler.purchase; PurchaseCallback sets it back to null
	 * when the result arrives.
	 */
	protected RequestHandle purchaseRequest;

	public VipPlansView(Context context)
		{
		super(context);
		}

	@Override
	public void initContext(Context context)
		{
		super.initContext(context);

		scrollContainer = new NestedScrollView(context);

		// Clips the scrolling content to a 16dp rounded rectangle, and the outline is recomputed
		// from the view's current size.
		scrollContainer.setClipToOutline(true);
		scrollContainer.setOutlineProvider(new ViewOutlineProvider()
			{
			@Override
			public void getOutline(View view, android.graphics.Outline outline)
				{
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(16));
				}
			});

		addView(scrollContainer);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContainer.addView(contentLayout);

		headerLayout = new FrameLayout(context);
		contentLayout.addView(headerLayout);

		cancelButton = new LabeledButton(context);
		cancelButton.setText(localize("cancel_lowercase"));
		cancelButton.setLabelFont(6, 17, getColor("gochat_orange"));
		cancelButton.setOnTapListener(this::onCancelTapped);
		headerLayout.addView(cancelButton);

		titleView = new TextView(context);
		titleView.setText(localize("subscription_plan"));
		applyFontWithSPSizeUnit(titleView, 18, 14, getColor("about_color"));
		headerLayout.addView(titleView);

		planList = new RecyclerView(context);
		// Turned off so the list does not scroll on its own and moves with the outer
		// NestedScrollView.
		planList.setNestedScrollingEnabled(false);

		planLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		planList.setLayoutManager(planLayoutManager);

		// The adapter is created before any plans may be set; while plans is null it reports zero
		// items.
		refreshPlanList();
		contentLayout.addView(planList);

		termsCheckBox = new CheckBoxView(context);
		termsCheckBox.setText(localize("i_have_read_and_agree_to_terms_and_conditions"));
		termsCheckBox.setChecked(false);
		contentLayout.addView(termsCheckBox);
		termsCheckBox.setOnTapListener(this::onTermsToggled);
		setClickableHighLightedText(termsCheckBox.getLabel(), localize("terms_and_conditions"), getColor("gochat_orange"), new OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				if(delegate != null) {
					delegate.onComplete();
					}
				}
			
			}, new OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				termsCheckBox.toggle();
				}
			
			});

		proceedButton = new PrimaryButton(context);
		proceedButton.setText(localize("proceed_with_subscription"));
		applyFont(proceedButton.getLabel(), 13, 17, getColor("white"));
		// Starts disabled; onTermsToggled and selectPlan enable it only when the terms box is
		// checked and a plan is selected.
		proceedButton.setEnabledState(false);
		contentLayout.addView(proceedButton);
		proceedButton.setOnTapListener(this::onProceedTapped);

		layoutViews();
		applyBackground();
		}

	/**
	 * Also runs on every theme change. It recolours the sheet, resets the proceed button from the
	 * terms box state and replaces the adapter, so every cell is rebound with the new colours.
	 */
	void applyBackground()
		{
		int accentColor = getColor("bottom_sheet_bg");
		contentLayout.setBackgroundColor(accentColor);
		sheetBackground = new GradientDrawable();
		sheetBackground.setColor(getColor("channel_info_bg"));
		// The array holds the x and y radii of the top-left, top-right, bottom-right and
		// bottom-left corners, so only the two top corners are rounded, by 40 px.
		sheetBackground.setCornerRadii(new float[]
			{ 40, 40, 40, 40, 0, 0, 0, 0 });
		headerLayout.setBackground(sheetBackground);
		planList.setBackgroundColor(accentColor);
		termsCheckBox.setCheckBoxSkin(getColor("text_color"));
		proceedButton.setEnabledState(termsCheckBox.getChecked());
		refreshPlanList();
		}
	
	/**
	 * The natural height is used unless the device is a tablet in landscape, or the content is at
	 * least the full screen height. Example with a 2000px screen: maxHeight is 1200, so content of
	 * 1500 returns 1500, while content of 2100 returns 2000 minus 60dp.
	 */
	@Override
	public int getViewHeight()
		{
		int defaultHeight;
		int screenHeight;
		int offset;
		double cappedHeight;
		
		// Measures the whole sheet with unspecified specs to get the height its content needs.
		measure(0, 0);
		defaultHeight = getMeasuredHeight();
		screenHeight = getScreenHeight();
		double cap = 0.4;
		double maxHeight = screenHeight - (screenHeight * cap);
		cappedHeight = defaultHeight;
		if(isTablet() && isLandscape()) {
			offset = 60;
			cappedHeight = screenHeight - dpToPx(offset);
			}
		else if((defaultHeight > maxHeight) && (defaultHeight >= screenHeight)) {
			offset = 60;
			cappedHeight = screenHeight - dpToPx(offset);
			}
		
		return (int) cappedHeight;
		}

	/**
	 * Sets layout params only; the header is fixed at 56dp and the list, terms row and button
	 * stack below it inside contentLayout.
	 */
	public void layoutViews()
		{
		int headerHeight = dpToPx(56);
		int standardMargin = dpToPx(16);
		int buttonSize = dpToPx(50);

		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollContainer.setLayoutParams(containerParams);

		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(contentParams);

		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		headerLayout.setLayoutParams(headerParams);

		FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.setMarginStart(dpToPx(24));
		titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
		titleView.setLayoutParams(titleParams);

		FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cancelParams.setMarginEnd(standardMargin);
		cancelParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		cancelButton.setLayoutParams(cancelParams);

		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are 16dp at the sides, 32dp above and a quarter of 16dp below; with 32px for
		// 16dp the integer division gives 8px.
		listParams.setMargins(standardMargin, standardMargin * 2, standardMargin, standardMargin / 4);
		planList.setLayoutParams(listParams);

		LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(46));
		termsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		termsParams.setMargins(standardMargin, 0, standardMargin, 0);
		termsCheckBox.setLayoutParams(termsParams);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonSize);
		buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		buttonParams.setMargins(standardMargin, dpToPx(24), standardMargin, dpToPx(22));
		proceedButton.setLayoutParams(buttonParams);
		}
	
	/**
	 * Reads the enclosing view's plans list at every bind and writes selection back into the plan
	 * JSON objects and selectedPlan.
	 */
	public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder>
		{
		private int selectedIndex = -1;


		@Override
		@NonNull
		public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
			return new PlanViewHolder(new PlanCellView(getContext()));
			}

		@Override
		public void onBindViewHolder(@NonNull PlanViewHolder holder, int position)
			{
			JSONObject data = plans.get(position);
			holder.cell.setData(data);
			// Reassigned on every bind. The cell passes its own current data, so a recycled cell
			// reports the plan it now shows.
			holder.cell.selectionListener = this::onPlanSelected;
			}
		
		private void onPlanSelected(JSONObject data)
			{
			selectPlan(data);
			}
		
		/**
		 * Example: with A selected, choosing B sets A's flag to false and B's to true, then stores
		 * B and rebinds every cell so A clears and B shows as checked. Choosing A again just sets
		 * the same flag again, and null data is ignored.
		 */
		private void selectPlan(JSONObject data)
			{
			if(data != null) {
				if(selectedPlan != null) {
					JsonUtils.putObject(selectedPlan, "isSelected", false);
					}
					
				JsonUtils.putObject(data, "isSelected", true);
				selectedPlan = data;
				proceedButton.setEnabledState(termsCheckBox.getChecked() && (selectedPlan != null));
				this.notifyDataSetChanged();
				}
			}


		@Override
		public int getItemCount()
			{
			// Null and empty lists both give 0 rows.
			if((plans != null) && (plans.size() > 0)) {
				return plans.size();
				}
			else {
				return 0;
				}
			}

		@Override
		public int getItemViewType(int position)
			{
			return super.getItemViewType(position);
			}

		public class PlanViewHolder extends RecyclerView.ViewHolder
			{
			protected PlanCellView cell;

			public PlanViewHolder(View itemView)
				{
				super(itemView);
				cell = (PlanCellView) itemView;
				}
			}
		}


	/**
	 * A new adapter discards the old one. Selection survives because it lives in selectedPlan and
	 * in the JSON flags, not in the adapter.
	 */
	void refreshPlanList()
		{
		planAdapter = new PlanAdapter();
		planList.setAdapter(planAdapter);
		}
	

	@Override
	public void onThemeChanged(String colorTag)
		{
		super.onThemeChanged(colorTag);
		applyBackground();
		}

	/**
	 * Stores the caller's list itself. The adapter reads plans directly, so new plans appear on
	 * its next bind.
	 */
	public void setListOfPlans(List<JSONObject> plansList)
		{
		plans = plansList;
		
		if (plans != null)
			{
			// When several plans are flagged, the last one wins. If none is flagged, or the list
			// is null, selectedPlan keeps its earlier value.
			for (int i = 0; i < plans.size(); i++)
				{
				JSONObject eachPlan = plans.get(i);

				boolean isSelectedPlan = eachPlan.optBoolean("isSelected");

				if (isSelectedPlan)
					{
					selectedPlan = eachPlan;
					}

				}
			}

		}

	private void onCancelTapped(BaseView view)
		{
		if(delegate != null) {
			delegate.onClose();
			}
		}

	private void onTermsToggled(BaseView view)
		{
		// Recomputes the enabled state with the same rule selectPlan uses.
		proceedButton.setEnabledState(termsCheckBox.getChecked() && (selectedPlan != null));
		}
	
	/**
	 * Hides the shared LabelContainerView first. With no plan selected it only shows a toast.
	 */
	private void onProceedTapped(BaseView view)
		{
		LabelContainerView.getInstance().hide();
		if(selectedPlan != null) {
			ProductDetails productDetails = (ProductDetails) selectedPlan.opt("productDetails");
			Context context = getContext();
			VipPurchaseHandler handler = VipPurchaseHandler.getInstance();
			// PurchaseCallback clears purchaseRequest when the handler delivers a JSON result.
			purchaseRequest = handler.purchase(context, productDetails, new PurchaseCallback(this));
			if(delegate != null) {
				// The sheet closes right after the purchase starts and does not wait for its
				// result.
				delegate.onClose();
				}
			}
		else {
			Toast.makeText(getContext(), localize("select_subscription_plan_At_first"), Toast.LENGTH_LONG).show();
			}
		}

	}
