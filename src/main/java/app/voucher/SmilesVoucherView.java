/*
 * Shows one voucher as two stacked cards, a front and a back, inside a frame container with a
 * full-width button below them. The flip buttons on both cards call flipCards, which runs two
 * animators on the cards and toggles frontVisible to track which face is up. setData and
 * setDelegate hand the same voucher JSON and the same redeem delegate to both cards. In message
 * mode, set by setupViewMessage, the button opens a gift-card popup. That popup's view-voucher
 * button dismisses it and pushes a new message-mode copy of this view whose redemptions go to
 * SmilesViewsRouter.
 */
package app.voucher;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;

import app.ui.gift.GiftCardView;

import net.gochat.app.R;

import org.json.JSONObject;

public class SmilesVoucherView
  extends NavBarMenuView
{
  private final boolean locked = false;
  /**
   * Title shown in the nav bar by viewWillAppear; the constructor sets it and setupViewMessage
   * replaces it, so a change only shows if it is made before the view appears.
   */
  String title;
  /**
   * True while the front card is the face up; flipCards reads it to choose the animator targets
   * and then inverts it.
   */
  protected boolean frontVisible;
  private VoucherView backCard;
  private FrameLayout container;
  private VoucherView frontCard;
  private PrimaryButton sendButton;
  /**
   * Kept here, while setDelegate also hands the same delegate to each card.
   */
  private DetailDelegate delegate;
  
  public interface DetailDelegate
  {
    void onRedeem(JSONObject voucher);
  }
  
  
  /**
   * Delegate given to pushed preview views: each redemption goes straight to the SmilesViewsRouter
   * singleton with the voucher JSON.
   */
  class RedeemForwarder implements DetailDelegate {
    final SmilesVoucherView owner;
    RedeemForwarder(SmilesVoucherView outer) {
      this.owner = outer;
    }
    
    @Override
    public void onRedeem(JSONObject voucher) {
      SmilesViewsRouter.getInstance().onVoucherRedeemed(voucher);
    }
  }
  
  
  
  
  public SmilesVoucherView(Context context) {
    super(context);
    title = localize("smiles");
    // Starts true to match initContext, which leaves the front card opaque and the back card at
    // alpha 0.
    frontVisible = true;
  }
  
  
  
  /**
   * Dismisses the gift popup before pushing a new detail view in message mode. The new view gets
   * the same data, and its redemptions go to the router.
   */
  private void openPreviewPopup(PopupFactory.PopupBuilder popup, BaseView v) {
    ChatActionController.getInstance().dismissPopup(popup);
    SmilesVoucherView detail = new SmilesVoucherView(getContext());
    detail.setupViewMessage();
    detail.setData(data);
    detail.setDelegate(new RedeemForwarder(this));
    ChatActionController.getInstance().pushView(detail, true);
  }
  
  /**
   * Dismisses the top popup first so the gift card replaces it rather than stacking on it. The
   * builder is reset before the card is added, and both card buttons act on this same builder.
   */
  private void showGiftPopup(BaseView v) {
    setNavigationFlag(true);
    PopupOverlay.getInstance().dismissTopPopup();
    GiftCardView gift = new GiftCardView(getContext());
    gift.setData(data);
    PopupFactory.PopupBuilder popup = PopupFactory.create(getContext());
    popup.reset();
    gift.closeButton.setOnTapListener(tv -> {
      // Closing goes through the same builder as the view-voucher button, so either tap dismisses
      // this popup.
      closePopup(popup, tv);
    });
    gift.viewVoucherButton.setOnTapListener(tv -> openPreviewPopup(popup, tv));
    popup.addView(gift);
    PopupOverlay.getInstance().showAttachment(popup.build());
  }
  
  private static void closePopup(PopupFactory.PopupBuilder popup, BaseView v) {
    ChatActionController.getInstance().dismissPopup(popup);
  }
  
  /**
   * Needs the container, both cards and sendButton to exist, so initContext calls it only after
   * creating all four; every size here is given in dp and converted to pixels.
   */
  private void layoutChildren() {
    FrameLayout.LayoutParams lp;
    int padding = dpToPx(8);
    int sy = dpToPx(24);
    int buttonHeight = dpToPx(50);
    int toolbar = dpToPx(56);
    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // The top margin is 56 + 50/2 = 81dp and the bottom margin is 2*8 + 50 = 66dp, leaving room
    // for the toolbar above and the button below.
    lp.topMargin = toolbar + buttonHeight / 2;
    lp.bottomMargin = padding * 2 + buttonHeight;
    container.setLayoutParams(lp);
    // Both cards get identical params (25dp top, 16dp bottom, 8dp on each side), so they overlap
    // exactly and a flip swaps one for the other in place.
    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    lp.topMargin = buttonHeight / 2;
    lp.bottomMargin = padding * 2;
    lp.setMarginStart(padding);
    lp.setMarginEnd(padding);
    frontCard.setLayoutParams(lp);
    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    lp.topMargin = buttonHeight / 2;
    lp.bottomMargin = padding * 2;
    lp.setMarginStart(padding);
    lp.setMarginEnd(padding);
    backCard.setLayoutParams(lp);
    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
    // The button sits 16dp above the bottom edge, with 24dp insets on each side.
    lp.gravity = Gravity.BOTTOM;
    lp.bottomMargin = padding * 2;
    lp.setMarginStart(sy);
    lp.setMarginEnd(sy);
    sendButton.setLayoutParams(lp);
  }
  
  @Override
  protected void initContext(final Context context) {
    super.initContext(context);
    this.container = new FrameLayout(context);
    this.backCard = new VoucherView(context);
    this.backCard.flipButton.setOnTapListener(new IconButton.OnTapListener()
      {
        @Override
        public void onTap(BaseView param1BaseView) {
          flipCards();
        }
      });
    // Only the back card gets toggleDetails, which is what sets the two faces apart.
    this.backCard.toggleDetails();
    // The back card is added first, so the front card, added later, is drawn above it in the
    // FrameLayout.
    this.container.addView(this.backCard);
    this.frontCard = new VoucherView(context);
    this.frontCard.flipButton.setOnTapListener(new IconButton.OnTapListener()
      {
        @Override
        public void onTap(BaseView param1BaseView) {
          flipCards();
        }
      });
    this.container.addView(this.frontCard);
    this.sendButton = new PrimaryButton(context);
    this.sendButton.setText(localize("send_as_a_gift"));
    this.sendButton.setLabelFont(1, 16, getColor("white"));
    this.sendButton.getLabel().setLetterSpacing(0.01F);
    // By default a tap goes to onSendClicked, whose body is empty; setupViewMessage swaps in the
    // gift popup listener.
    this.sendButton.setOnTapListener(view -> this.onSendClicked(context, view));
    addView(this.container);
    addView(this.sendButton);
    layoutChildren();
    // Front opaque and back transparent matches frontVisible starting as true.
    this.frontCard.setAlpha(1.0F);
    this.backCard.setAlpha(0.0F);
  }
  
  private void onSendClicked(Context context, BaseView view) {}
  
  /**
   * Both animators are loaded from resources on each call, and the same two resources serve both
   * flip directions; only their targets change.
   */
  public void flipCards() {
    Animator animatorFront;
    int x = this.frontCard.getWidth() / 2;
    int y = this.frontCard.getHeight() / 2;
    Math.hypot(x, y);
        animatorFront = AnimatorInflater.loadAnimator(getContext(), R.animator.front_animator);
        animatorFront.addListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {
                backCard.show();
                frontCard.show();
              }
              
              @Override
              public void onAnimationEnd(Animator animation) {
                if (frontCard.getAlpha() == 0.0F) {
                  frontCard.hide();
                  backCard.show();
                } else {
                  frontCard.show();
                  backCard.hide();
                } 
                if (backCard.getAlpha() == 0.0F) {
                  backCard.hide();
                  frontCard.show();
                } else {
                  backCard.show();
                  frontCard.hide();
                } 
              }
              
              @Override
              public void onAnimationCancel(Animator animation) {}
              
              @Override
              public void onAnimationRepeat(Animator animation) {}
            });
    Animator animatorBack = AnimatorInflater.loadAnimator(getContext(), R.animator.back_animator);
    animatorBack.addListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            backCard.show();
            frontCard.show();
          }
          
          @Override
          public void onAnimationEnd(Animator animation) {
            if (frontCard.getAlpha() == 0.0F) {
              frontCard.hide();
              backCard.show();
            } else {
              frontCard.show();
              backCard.hide();
            } 
            if (backCard.getAlpha() == 0.0F) {
              backCard.hide();
              frontCard.show();
            } else {
              backCard.show();
              frontCard.hide();
            } 
          }
          
          @Override
          public void onAnimationCancel(Animator animation) {}
          
          @Override
          public void onAnimationRepeat(Animator animation) {}
        });
    // Facing front, the front animator turns the front card and the back animator turns the back
    // card; facing back, the targets swap so the same animations run the flip in reverse.
    // frontVisible changes right after the start, not when the animation ends.
    if (this.frontVisible) {
      
      animatorFront.setTarget(this.frontCard);
      animatorBack.setTarget(this.backCard);
      animatorFront.start();
      animatorBack.start();
      this.frontVisible = false;
    } else {
      animatorFront.setTarget(this.backCard);
      animatorBack.setTarget(this.frontCard);
      animatorBack.start();
      animatorFront.start();
      this.frontVisible = true;
    } 
  }
  
  @Override
  public void onThemeChanged(String theme) {
    super.onThemeChanged(theme);
    this.frontCard.onThemeChanged(theme);
    this.backCard.onThemeChanged(theme);
  }
  
  /**
   * Uses sendButton, so it must run after initContext has built it; the title set here reaches the
   * nav bar only at the next viewWillAppear.
   */
  public void setupViewMessage() {
    this.title = localize("a_gift_for_you");
    this.sendButton.setText(localize("view_message"));
    this.sendButton.setOnTapListener(view -> this.showGiftPopup(view));
  }

  
  @Override
  public void setData(JSONObject extra) {
    super.setData(extra);
    this.frontCard.setData(extra);
    this.backCard.setData(extra);
  }

  
  /**
   * Only the front card changes; frontVisible and the back card stay as they are.
   */
  public void resetCardFlip() {
    this.frontCard.showRedeemedState();
  }
  
  /**
   * Both cards get the delegate, so a redeem from either face reaches it.
   */
  public void setDelegate(DetailDelegate delegate) {
    this.delegate = delegate;
    this.frontCard.setRedeemDelegate(delegate);
    this.backCard.setRedeemDelegate(delegate);
  }
  

  public void setNoPinMode(String pin) {
    // The pin goes only to the front card.
    this.frontCard.setNoPinMode(pin);
    // The button takes no space.
    this.sendButton.setVisibility(View.GONE);
  }
  
  @Override
  public void viewWillAppear(Boolean animate) {
    super.viewWillAppear(animate);
    // Hides every bar, then brings back only the back button and the title.
    this.mNavigationView.hideAllBars();
    this.mNavigationView.showBackButton();
    this.mNavigationView.setTitleWithFlag(this.title, true);
  }
}
