/*
 * A row of single-character cells for entering a one-time code, built from the static
 * maxCodeLength and laid out left to right. Each cell reports enter, backspace and send through
 * TextInputRow.InputListener, and this class moves the highlight to the next or previous cell by
 * mIndex. When the last cell is entered, or send is pressed, listener receives the cells' text
 * joined in order. A paste from any cell reads the clipboard and fills the cells only when the
 * text is a six-character integer.
 */
package app.codeinput;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextInputRow;

import app.json.JsonUtils;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class OtpInput extends BaseView implements TextInputRow.InputListener {
    /**
     * Static and shared by every instance; it is read only when initContext builds the cells.
     */
    public static int maxCodeLength = 6;

    protected LinearLayout cellContainer;
    protected List<TextInputRow> cells;

    public OtpInput(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        cellContainer = new LinearLayout(context);
        // Forcing LTR keeps cell index order equal to digit order even in right-to-left locales.
        cellContainer.setOrientation(LinearLayout.HORIZONTAL); cellContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(cellContainer);
        cells = new ArrayList<>();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        cellContainer.setLayoutParams(lp);
        // A width of -1 makes buildCells derive the cell width from the screen width.
        buildCells(maxCodeLength, -1);
    }

    public void buildCells(int numberOfCells, int pxCellWidth) {
        cellContainer.removeAllViews();
        cells.clear();

        int height = dpToPx(50);    int gap = dpToPx(15);
        // The cells share the screen minus a 15dp gap on each side and between neighbours; at
        // density 1 on a 360px screen with 6 cells: (360-30-75)/6 = 42 px after integer division.
        int cellWidth = pxCellWidth > 0 ? pxCellWidth : (getScreenWidth() - gap * 2 - gap * (numberOfCells - 1)) / numberOfCells;

        for (int i = 0; i < numberOfCells; i++) {
            TextInputRow row = new TextInputRow(getContext());
            row.setBorderColor(getColor("gochat_separator"));
            // mIndex is what onEnter and onBackspace use to find a cell's neighbours, so it must
            // match the cell's position in cells.
            row.mIndex = i; row.listener = this;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, height);
            // Every cell but the last gets the next action and an end margin, so gaps appear only
            // between cells.
            if (i < numberOfCells - 1) {
                row.getInputText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                lp.setMarginEnd(gap);
            }
            row.setLayoutParams(lp);
            // Any cell's paste request fills the whole code rather than that one cell.
            row.setPasteListener(this::onPasteRequested);
            cells.add(row);
            cellContainer.addView(row);
        }
    }

    private void onPasteRequested() {
        pasteFromClipboard();
    }

    public void pasteFromClipboard() {
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        if (clipboard == null) {
            return; // clipboard service not available
        }
        ClipDescription desc = clipboard.getPrimaryClipDescription();
        if (desc != null && desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clip = clipboard.getPrimaryClip();
            ClipData.Item itm = null;
            if (clip != null && clip.getItemCount() > 0) {
                // If reading the item throws, the error is logged and itm stays null, so nothing
                // is pasted.
                try {
                    itm = clip.getItemAt(0);
                } catch (Exception ex) {
                    Logger2.error("otp", "clipData exception!");
                }
                if (itm != null) {
                    CharSequence text = itm.getText();
                    if (text != null) {
                        String pastedText = text.toString();
                        // Only strings of exactly six characters that JsonUtils.isInt accepts are
                        // applied, whatever maxCodeLength is; setSelected(true) runs for any
                        // non-null text, even rejected text.
                        if (JsonUtils.isInt(pastedText) && pastedText.length() == 6) {
                            setText(pastedText);
                        }
                        setSelected(true);
                    }
                }
            }
        }
    }

    @Override
    public void onEnter(TextInputRow cell) {
        // All borders are reset first so that only the next cell ends up highlighted.
        applyBorderColor();
        if (cell.mIndex < cells.size() - 1) { cell.clearFocus(); }
        // With 6 cells, entering in cell 4 highlights cell 5, and entering in cell 5 sends the
        // joined text to listener.
        if (cell.mIndex + 1 < cells.size()) {
                cells.get(cell.mIndex + 1).highlightBorder();
            } else if (cell.mIndex + 1 == cells.size()) {
                // last cell filled
                if (listener != null) { listener.onComplete(getText()); }
            }
    }

    @Override
    public void onBackspace(TextInputRow cell) {
        // Backspace in the first cell does nothing. Otherwise the previous cell is highlighted,
        // its caret moved to the end, its text cleared and its border painted orange.
        if (cell.mIndex > 0) {
            applyBorderColor();
            cell.clearFocus();
            int previousCellIndex = cell.mIndex - 1;
            if (previousCellIndex >= 0 && previousCellIndex < cells.size()) {
                TextInputRow row = cells.get(previousCellIndex);
                row.highlightBorder();
                row.getInputText().setSelection(row.getInputText().length());
                row.setText("");
                row.setBorderColor(getColor("gochat_orange"));
            }
        }
    }

    @Override
    public void onSend() {
        // Reports the current text even when some cells are still empty.
        if (listener != null) { listener.onComplete(getText()); }
    }

    public interface OnCompleteListener2 { void onComplete(String typedCode); }
    public OnCompleteListener2 listener;

    private void applyBorderColor() {
        for(int i = 0; i < cells.size(); i++) {
            cells.get(i).setBorderColor(getColor("gochat_separator"));
        }
    }

    public void focusFirstCell() {
        cells.get(0).highlightBorder();
    }

    public void clearCells() {
        if (cells != null && cells.size() > 0) {
            // The loop runs from last to first so the final requestFocus lands on cell 0, the only
            // one painted orange.
            for (int i = cells.size() - 1; i >= 0; i--) {
                TextInputRow row = cells.get(i);
                row.requestFocus();
                row.setText("");
                if (i == 0) { row.setBorderColor(getColor("gochat_orange")); }
                else { row.setBorderColor(getColor("gochat_separator")); }
            }
        }
    }

    public String getText() {
        String result = "";
        if (cells != null && cells.size() > 0) {
            for (int i = 0, len = cells.size(); i < len; i++) {
                TextInputRow row = cells.get(i);
                result += row.getText();
            }
        }
        return result;
    }

    @Override
    public void setText(String otpCode) {
        // Cells beyond the code's length keep their old text; "1234" into 6 cells fills cells 0 to
        // 3 and leaves cells 4 and 5 untouched.
        super.setText(otpCode);
        if (cells != null && cells.size() > 0) {
            int maxLength = Math.min(cells.size(), otpCode.length());
            for (int i = 0; i < maxLength; i++) {
                String charStr = String.valueOf(otpCode.charAt(i));
                cells.get(i).setText(charStr);
            }
        }
    }

}
