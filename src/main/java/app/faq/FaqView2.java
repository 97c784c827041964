/*
 * Shows a scrollable list of question-and-answer rows under a navigation bar, where tapping a row
 * opens or closes its answer. setData on the screen takes the "list" array from the given JSON and
 * passes it to the adapter, which binds each element to a FaqItemView row. The click handler flips
 * an "isOpened" flag on the tapped row's data and asks the adapter to rebind that position, and
 * binding shows or hides the answer according to the flag. On a theme change the adapter is
 * rebuilt around the same array, so row views are created again and read the new colors.
 */
package app.faq;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.NavBarMenuView;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;

import org.json.JSONArray;
import org.json.JSONObject;

 public class FaqView2 extends NavBarMenuView {
    protected RecyclerView recyclerView;
    /**
     * Replaced with a fresh instance by createAdapter, which runs at init and again on every theme
     * change.
     */
    protected FaqAdapter adapter;

  /**
   * One row: a header holding the question, an arrow icon and a bottom separator, stacked above
   * the answer text, which is visible only when the row is open.
   */
  public class FaqItemView extends BaseView {
    protected LinearLayout container;
    protected FrameLayout headerRow;
    protected TextView titleView;
    protected IconButton arrowView;
    protected View separatorView;
    protected LabelView answerView;


    public FaqItemView(@NonNull Context context) {
      super(context);
    }

    @Override
    protected void initContext(Context context) {
      super.initContext(context);

      // The vertical container puts the header row above the answer, because the header is added
      // to it first.
      container = new LinearLayout(context);
      container.setOrientation(LinearLayout.VERTICAL);

      addView(container);

      headerRow = new FrameLayout(context);
      headerRow.setBackgroundColor(getColor("app_bg"));
      container.addView(headerRow);

      answerView = new LabelView(context);
      answerView.getLabel().setSingleLine(false);
      applyFont(answerView.getLabel(), 0, 15, getColor("wallet_help_text"));
      answerView.getLabel().setLetterSpacing(-0.02f);
      if (isRtlLayout()) {
        answerView.getLabel().setTextDirection(View.TEXT_DIRECTION_RTL);
      }
      // The movement method makes the auto-detected links in the answer respond to taps; a failure
      // here is only logged, so the row is still built.
      try {
        answerView.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
      } catch (Exception ex) {
        DebugLog.logError(ex);
      }
      // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the answer
      // into links drawn in the theme's orange.
      answerView.getLabel().setAutoLinkMask(Linkify.ALL);
      answerView.getLabel().setLinkTextColor(ThemeHelper.getColorId("gochat_orange"));
      container.addView(answerView);

      // Title, arrow and separator share the same FrameLayout and overlap, so their positions come
      // only from the gravity and margins set in applyLayout.
      titleView = new TextView(context);
      applyFont(titleView, 1, 15, getColor("navigation_title"));
      titleView.setLetterSpacing(-0.02f);
      headerRow.addView(titleView);

      arrowView = new IconButton(context);
      arrowView.setIconResource(ThemeHelper.getIcon("arrow_down"), 0);
      headerRow.addView(arrowView);

      separatorView = new View(context);
      separatorView.setBackgroundColor(getColor("gochat_separator"));
      headerRow.addView(separatorView);

      applyLayout();
    }

    /**
     * Sets every child's size and margins; setData calls it again after each bind. The title is
     * inset 16dp at the start and 40dp at the end, and the arrow is a 40dp square at the end edge
     * with a 13dp end margin.
     */
    protected void applyLayout() {
      int defaultMargin = dpToPx(16);
      int buttonSize = dpToPx(40);
      int iconSize = dpToPx(13);
      FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      container.setLayoutParams(containerLayout);

      LinearLayout.LayoutParams iconRowLayout = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      headerRow.setLayoutParams(iconRowLayout);

      FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      titleLayout.topMargin = dpToPx(11);
      titleLayout.setMarginStart(defaultMargin);
      titleLayout.setMarginEnd(dpToPx(40));
      titleLayout.bottomMargin = defaultMargin;
      titleView.setLayoutParams(titleLayout);

      FrameLayout.LayoutParams arrowLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize);
      arrowLayout.gravity = Gravity.END;
      arrowLayout.setMarginEnd(dpToPx(13));
      arrowView.setLayoutParams(arrowLayout);
      arrowView.setIconSize(iconSize, iconSize, Gravity.END | Gravity.CENTER_VERTICAL);

      // The separator takes the height from getSeparatorHeight, sits at the header's bottom and
      // starts 16dp in, lined up with the title's start inset.
      FrameLayout.LayoutParams borderLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getSeparatorHeight());
      borderLayout.gravity = Gravity.BOTTOM;
      borderLayout.setMarginStart(defaultMargin);
      separatorView.setLayoutParams(borderLayout);

      LinearLayout.LayoutParams answerLayout = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      answerView.setLayoutParams(answerLayout);

      // The answer text gets 16dp above, below and at the start, and 25dp at the end.
      FrameLayout.LayoutParams answerTextLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      answerTextLayout.topMargin = defaultMargin;
      answerTextLayout.bottomMargin = defaultMargin;
      answerTextLayout.setMarginStart(defaultMargin);
      answerTextLayout.setMarginEnd(dpToPx(25));
      answerTextLayout.gravity = Gravity.START;
      answerView.setTextLayoutParams(answerTextLayout);
    }

    @Override
    public void setData(JSONObject item) {
      super.setData(item);

      if (item != null) {
        // optString gives an empty string for a missing key, so a missing answer yields an empty
        // label and no token can match it.
        String question = item.optString("question");
        String answer = item.optString("answer");
        JSONArray boldTokens = item.optJSONArray("bold_parts");

        SpannableStringBuilder spannable = new SpannableStringBuilder(answer);

        if (boldTokens != null && boldTokens.length() > 0) {

          final int tc = boldTokens.length();
          for (int i = 0; i < tc; i++) {
            String token = boldTokens.optString(i);
            // Empty tokens and tokens absent from the answer are skipped, and indexOf styles only
            // the first occurrence: for the answer "fee and fee" and the token "fee", only
            // characters 0 to 3 are styled.
            if (token.isEmpty() || !answer.contains(token)) {
              continue;
            }
            int start = answer.indexOf(token);
            int end = start + token.length();
            try {
              // Each matched range gets both bold and the theme's highlight color over the same
              // start and end offsets.
              spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannable.setSpan(new ForegroundColorSpan(getColor("flag_border_color")), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
              DebugLog.logError(ex);
            }
          }
        }

        // Only the question is trimmed; trimming the answer would move its text away from the span
        // offsets measured above on the raw string.
        titleView.setText(question.trim());
        answerView.setText(spannable);

        // A missing flag reads as false, so rows start closed with the down arrow.
        if (item.optBoolean("isOpened")) {
          answerView.show();
          arrowView.setIconResource(ThemeHelper.getIcon("arrow_up"), 0);
        } else {
          answerView.hide();
          arrowView.setIconResource(ThemeHelper.getIcon("arrow_down"), 0);
        }
        applyLayout();
      }
    }
  }

  /**
   * Feeds elements of a JSON array to FaqItemView rows; setQuestionsList assigns items directly.
   */
  public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    public JSONArray items;

    public class FaqViewHolder extends RecyclerView.ViewHolder {
      protected FaqItemView itemView;

      public FaqViewHolder(View itemView) {
        super(itemView);
        // The cast holds because onCreateViewHolder builds every holder from a FaqItemView.
        this.itemView = (FaqItemView) itemView;
      }
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
      // optJSONObject returns null for a non-object element, and setData then leaves that row's
      // views unchanged.
      if (items != null) {
        JSONObject item = items.optJSONObject(position);
        holder.itemView.setData(item);
      }
    }

    @Override
    public int getItemCount() {
      return (items == null ? 0 : items.length());
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      // getContext comes from the enclosing screen, since the adapter is an inner class.
      return new FaqViewHolder(new FaqItemView(getContext()));
    }
  }

  public FaqView2(@NonNull Context context) {
    super(context);
  }

  @Override
  protected void initContext(Context context) {
    super.initContext(context);

    recyclerView = new RecyclerView(context);
    LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);

    createAdapter();
    // A tap inverts the row's isOpened flag and rebinds only that position, so setData redraws it
    // open or closed with the matching arrow.
    recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {
        if (view instanceof FaqItemView) {
          FaqItemView itemView = (FaqItemView) view;
          JSONObject item = itemView.getData();
          if (item != null) {
            JsonUtils.putObject(item, "isOpened", !item.optBoolean("isOpened"));
            adapter.notifyItemChanged(position);
          }
        }
      }

      @Override
      public void onItemLongClick(View view, int position) {}
    }));

    addView(recyclerView);
    applyThemeBackground();
    applyListLayout();
  }

  protected void updateTitle() {
    // A null data object and a missing or empty title both give an empty title.
    String titleText = (data == null || data.optString("title").isEmpty() ? "" : data.optString("title"));
    mNavigationView.setTitleWithFlag(titleText, true);
    mNavigationView.showBackButton();
  }

  protected void applyListLayout() {
    FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // The list fills the screen apart from an 80dp band at the top.
    layout.topMargin = dpToPx(80);
    recyclerView.setLayoutParams(layout);
  }

  /**
   * Does nothing if no list has been set; otherwise it rebuilds the adapter around the same array,
   * so the rows are created again from scratch.
   */
  protected void reloadQuestions() {
    if (adapter != null && adapter.items != null) {
      // The array is saved first because createAdapter swaps in a new adapter whose items start
      // null.
      JSONArray temp = adapter.items;
      createAdapter();
      setQuestionsList(temp);
    }
  }

  protected void createAdapter() {
    adapter = new FaqAdapter();
    // A new adapter has null items and so shows zero rows until setQuestionsList fills it.
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onThemeChanged(String name) {
    super.onThemeChanged(name);
    applyThemeBackground();
    // The background is recolored before the rows are rebuilt.
    reloadQuestions();
  }

  @Override
  public void setData(JSONObject newData) {
    super.setData(newData);

    if (newData != null) {
      setQuestionsList(newData.optJSONArray("list"));
    }
  }

  public void setQuestionsList(JSONArray items) {
    // A null array is ignored and the previous list stays; otherwise the whole list is rebound.
    if (items != null) {
      adapter.items = items;
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void viewWillAppear(Boolean animated) {
    super.viewWillAppear(animated);
    // The title and back button are set each time the screen is about to appear.
    updateTitle();
  }

  @Override
  public void viewWillDisappear(Boolean animated) {
    super.viewWillDisappear(animated);
  }

  /*#######################/
   # Theme related methods #
  /#######################*/

  void applyThemeBackground () {
    setBackgroundColor(getColor("settings_title_bg"));
  }
}
