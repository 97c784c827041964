/*
 * Shows a discover section as a row of fixed-width cards, each with a banner image and two text
 * blocks. CarouselAdapter creates the cells. Each CarouselCell hides the inherited logo, skips the
 * inherited layout and positions its views itself in layoutCell each time setData binds an item.
 * The section reports a fixed 255dp cell height and turns off child clipping, so cards may draw
 * beyond their bounds.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.image.ImageLoader;

import app.util.StringUtils2;

import org.json.JSONObject;

/**
 * Carousel section of the discover screen.
 */
public class DiscoverCarouselView extends DiscoverSectionView {

	public DiscoverCarouselView(@NonNull Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		super.initContext(context);
		setClipChildren(false);
	}

	@Override
	protected int getCellHeight() {
		return dpToPx(255);
	}

	@Override
	protected void applyTitleStyle() {
		applyFont(titleView, 5, 24, getColor("navigation_title"));
	}

	@Override
	protected void createAdapter() {
		adapter = new CarouselAdapter();
		recyclerView.setAdapter(adapter);
	}

	public class CarouselAdapter extends DiscoverAdapter {

		@Override
		public @NonNull
		DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new DiscoverViewHolder(new CarouselCell(parent.getContext()));
		}
	}

	public class CarouselCell extends DiscoverCardView {

		public CarouselCell(@NonNull Context context) {
			super(context);
		}

		@Override
		protected void initContext(Context context) {
			super.initContext(context);
			// The logo is not part of the carousel card, so it is removed from layout entirely.
			logoImage.setVisibility(GONE);
		}

		@Override
		protected void layoutViews() {
			// Layout is done in layoutCell()
		}

		@Override
		protected void applyTextDirection(Context context) {
			super.applyTextDirection(context);

			// Title
			applyFont(titleView, 0, 12, getColor("about_color"));
			// The title takes up to two lines and ends with an ellipsis when the text is longer.
			titleView.setSingleLine(false);
			titleView.setMaxLines(2);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			setLineHeight(titleView, 16);

			// Rating
			applyFont(ratingView, 0, 16, getColor("news_text"));
			ratingView.setSingleLine(false);
			// setLines(2) reserves two lines even for short text, so the lower text block keeps
			// the same height on every card.
			ratingView.setLines(2);
			ratingView.setMaxLines(2);
			ratingView.setEllipsize(TextUtils.TruncateAt.END);
			setLineHeight(ratingView, 22);
		}

		@Override
		public void setData(JSONObject data) {
			this.data = data;
			if(data != null) {
				// titleView shows the item's source and ratingView shows its title; the image path
				// is made absolute before loading.
				String logo = data.optString("source");
				String title = data.optString("title");
				String bannerImage = StringUtils2.toAbsoluteDiscoverUrl(data.optString("image"));
				titleView.setText(logo);
				ratingView.setText(title);

				// GIF URLs go to the GIF loader, all others to the plain image loader.
				if(ImageLoader.isGifUrl(bannerImage)) {
					ImageLoader.loadGifNoListener(bannerImage, this.bannerImage);
				} else {
					ImageLoader.loadNoFlags(bannerImage, this.bannerImage);
				}
			}
			// Runs even for null data, so an empty card keeps the same geometry.
			layoutCell();
		}

		private void layoutCell() {
			int imagePadding = dpToPx(16);
			int padding5 = dpToPx(5);
			int width = dpToPx(230);
			int bannerImageHeight = dpToPx(128);
			int marginSpace = dpToPx(8);
			// Measured with unspecified width and height, so titleView's height is that of its
			// unwrapped text, while ratingView's height covers its two fixed lines.
			ratingView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int ratingSize = ratingView.getMeasuredHeight();
			titleView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int brandNameSize = titleView.getMeasuredHeight();

			FrameLayout.LayoutParams cellParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
			setLayoutParams(cellParam);

			// position banner image
			FrameLayout.LayoutParams bannerImgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerImageHeight);
			// The 16dp end margin on each child leaves a gap before the next 230dp-wide card.
			bannerImgParams.setMarginEnd(imagePadding);
			bannerImage.setLayoutParams(bannerImgParams);

			// position brand name
			int brandNameTop = bannerImageHeight + marginSpace;
			FrameLayout.LayoutParams brandNameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, brandNameSize);
			brandNameParams.setMarginEnd(imagePadding);
			brandNameParams.topMargin = brandNameTop;
			brandNameParams.gravity = Gravity.START | Gravity.TOP;
			titleView.setLayoutParams(brandNameParams);
			titleView.setGravity(Gravity.CENTER_VERTICAL);

			// position rating text
			int ratingTop = brandNameTop + brandNameSize + padding5;
			FrameLayout.LayoutParams ratingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ratingSize + padding5);
			ratingParams.setMarginEnd(imagePadding);
			ratingParams.topMargin = ratingTop;
			ratingParams.gravity = Gravity.START | Gravity.TOP;
			ratingView.setLayoutParams(ratingParams);
		}
	}
}
