/*
 * Provides a text field that colors registered mention strings and keeps track of which contact
 * card each mention refers to. Callers register mention strings with addTagText and cards with
 * addTaggedItem. highlightLinks, which setText(String) and removeLink run, drops strings no longer
 * in the text, finds every literal occurrence of the rest, stores them as links and colors them.
 * linkAt and removeLink read that stored list, so they reflect the text as of the last highlight.
 * The input connection also advertises four image MIME types to the keyboard and hands accepted
 * content to a KeyboardInputCallback, and selection changes can be redirected to a
 * SelectionListener.
 */
package app.mention;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.config.ThemeHelper;
import app.error.DebugLog;

import com.ixnenex.model.Vcard;
import com.ixnenex.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("AppCompatCustomView")
public class TagEditText extends EditText {
    private static final String logTag = TagEditText.class.getSimpleName();
    /**
     * Distinct cards in insertion order; null until the first addTaggedItem, and getTaggedItems
     * returns it as is, null included.
     */
    private List<Vcard> taggedItems;
    private HashMap<String, Vcard> taggedItemsMap;
    /**
     * Mention strings to highlight; addTagText does not check for duplicates, and
     * removeMatchingTags prunes entries.
     */
    private ArrayList<String> tagTexts;
    private MentionSpan.OnMentionClickListener tagClickListener;
    /**
     * Occurrences found by the last highlightLinks run, replaced whole on each run; null before
     * the first run.
     */
    private ArrayList<MentionInfo> links;
    private KeyboardInputCallback keyboardInputCallback;
    public SelectionListener selectionListener;

    public TagEditText(Context context) {
        super(context);
    }

    private static final String[] imageMimeTypes = new String[] { "image/png", "image/gif", "image/jpeg", "image/webp" };
    final InputConnectionCompat.OnCommitContentListener commitContentListener = new InputConnectionCompat.OnCommitContentListener() {
        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // On API 25 and later the read permission granted by the keyboard must be requested
            // before use; if that throws, the content is rejected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false;
                }
            }

            boolean supported = false;
            // Content is accepted only if its description carries one of the four image types.
            for (String mimeType : imageMimeTypes) {
                if (inputContentInfo.getDescription().hasMimeType(mimeType)) {
                    supported = true;
                    break;
                }
            }

            if (!supported) {
                return false;
            }

            // Returns true even with no callback set, so accepted content is consumed without
            // further effect.
            if (keyboardInputCallback != null)
                keyboardInputCallback.onCommitContent(inputContentInfo, flags, opts);
            return true;
        }
    };

    private final ArrayList<MentionInfo> gatherLinks(Spannable src, String text) {
        ArrayList<MentionInfo> links = new ArrayList<>();
        Pattern pattern = Pattern.compile(Pattern.quote(text));
        try {
            Matcher matcher = pattern.matcher(src);
            while (matcher.find()) {
                MentionInfo link = new MentionInfo();
                int start = matcher.start();
                int end = matcher.end();
                link.rawName = src.subSequence(start, end);
                link.start = start;
                link.end = end;
                links.add(link);
            }
        }catch (IllegalArgumentException ex){
            Logger.debug("android 14","gatherLinks: ");
        }
        return links;
    }

    /**
     * Adding the same text twice makes highlightLinks search for it twice, so links then holds
     * each occurrence twice.
     */
    public void addTagText(String txt)
    {
        if (tagTexts == null)
            tagTexts = new ArrayList<>();
        tagTexts.add(txt);
    }

    /**
     * The lists are created even when either argument is null; null pairs are then ignored.
     */
    public void addTaggedItem(String tagText, Vcard item) {
        if (taggedItems == null) {
            taggedItems = new ArrayList<>();
        }

        if (taggedItemsMap == null) {
            taggedItemsMap = new HashMap<>();
        }
        if(tagText!=null && item!=null) {
            String tagTrim = tagText.trim();
            taggedItemsMap.put(tagTrim, item);
            if(!taggedItems.contains(item)) {
                taggedItems.add(item);
            }
        }
    }

    public void clearTaggedItems() {
        if(taggedItemsMap!=null)
            taggedItemsMap.clear();
        if(taggedItems!=null)
            taggedItems.clear();
    }

    /**
     * Both bounds are inclusive, so a caret right after a mention (position == end) still finds
     * it; the first match in list order wins.
     */
    public MentionInfo linkAt(int position) {
        if (links == null || links.size() == 0)
            return null;

        int len = links.size();
        for (int i = 0; i < len; i++) {
            MentionInfo link = links.get(i);
            if (link == null)
                continue;
            if (position >= link.start && position <= link.end)
            {
                return link;
            }
        }
        return null;
    }

    public void highlightLinks() {
        if (tagTexts == null || tagTexts.size() == 0)
            return;

        // Pruning runs first so mentions deleted from the text are neither searched for nor
        // colored.
        removeMatchingTags(getText().toString(),true);
        // A plain-string copy drops all earlier spans, so only mentions still registered end up
        // colored.
        SpannableStringBuilder src = new SpannableStringBuilder(getText().toString());
        links = new ArrayList<>();
        for (String itemText : tagTexts) {
                ArrayList<MentionInfo> thisLinks = gatherLinks(src, itemText);
                links.addAll(thisLinks);
                for (MentionInfo l : thisLinks) {
                    src.setSpan(new ForegroundColorSpan(ThemeHelper.getColorId("gochat_orange")), l.start, l.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
        }
        // A SpannableStringBuilder argument selects TextView's CharSequence overload, not
        // setText(String) below, so this call does not run highlightLinks again.
        setText(src);
    }

    public void removeMatchingTags(String contextText,boolean inSync) {
        if (tagTexts == null || tagTexts.size() == 0)
            return;
        // Iterating a copy keeps indices stable while removing; remove(Object) drops one entry per
        // call, so each duplicate is removed by its own copy entry.
        ArrayList<String> tagsCopy = new ArrayList<>(tagTexts);

        for (int i = 0; i < tagsCopy.size(); i++) {
            if(contextText.contains(tagsCopy.get(i))!= inSync) {
                tagTexts.remove(tagsCopy.get(i));
            }
        }
    }

    /**
     * Cuts the link's range out of the current text and re-highlights. This happens only when the
     * link came from the last highlight and its text is still registered. Exceptions, such as a
     * range that no longer fits the text, are logged and the text is left unchanged.
     */
    public void removeLink(MentionInfo link){

        if(links!=null && links.contains(link))
        {
            if(tagTexts==null || !tagTexts.contains(link.rawName.toString()))
                return;
            
            try {
                String text = getText().toString();
                if(text.isEmpty())
                    return;

                int len2 = text.length();
                String pre = "";
                String end = "";
                if(link.start >=0)
                    pre = text.substring(0,link.start);
                if(link.end <=len2)
                    end = text.substring(link.end,len2);

                // A side that is only whitespace is dropped: "hi @Ann" with link 3..7 gives pre
                // "hi " and end "", so the result is "hi ".
                if(pre.trim().length()==0)
                    pre = "";
                if(end.trim().length()==0)
                    end = "";

                // This is the String overload, which itself highlights and moves the caret; with
                // the mention gone, pruning then drops its string from tagTexts.
                setText(pre +end);
                  highlightLinks();

            }catch (Exception ex){
                DebugLog.logError(ex);
            }
        }
    }

    public void removeTaggedItem(String tagText) {
        if(tagText==null) {
            return;
        }
        String tagTxt = tagText.trim();
        if(taggedItemsMap==null || !taggedItemsMap.containsKey(tagTxt)) {
            return;
        }
        Vcard vcard = taggedItemsMap.get(tagTxt);

        if(taggedItems!=null)
            taggedItems.remove(vcard);
        taggedItemsMap.remove(tagTxt);
    }

    public void moveCursorToEnd(){
        int length = getText().length();
        setSelection(length,length);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);

        // Without a connection from the framework there is nothing to wrap, so no MIME types are
        // advertised.
        if (ic == null) return null;

        // first we inform the EditorInfo about which content mime-types we can handle.
        EditorInfoCompat.setContentMimeTypes(editorInfo, imageMimeTypes);

        // now we create the wrapper around the InputConnection that we return
        // to the framework, so committed content reaches our OnCommitContentListener.
        return InputConnectionCompat.createWrapper(ic, editorInfo, commitContentListener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // When a listener is set, the framework's handling is skipped; the listener can call
        // notifySelectionChanged to run it.
        if(selectionListener!=null){
            selectionListener.onSelectionChange(selStart,selEnd);
        }else {
         super.onSelectionChanged(selStart, selEnd);
        }
    }



    /**
     * Null is ignored, and so is clearing an already empty field, which avoids a needless
     * highlight and caret move.
     */
    public void setText(String text) {
        if(text==null) {
            return;
        }
        if (text.isEmpty() && getText().toString().isEmpty()) {
            return;
        }
        setText(text, TextView.BufferType.SPANNABLE);
        highlightLinks();
        moveCursorToEnd();
    }

    public List<Vcard> getTaggedItems() {
        return taggedItems;
    }

    public HashMap<String, Vcard>getTaggedItemsMap()
    {
        return taggedItemsMap;
    }


    public interface SelectionListener {
        void onSelectionChange(int selStart, int selEnd);
    }
    /**
     * Lets a SelectionListener pass a selection change on to EditText's own handling, which
     * onSelectionChanged skips while a listener is set.
     */
    public void notifySelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart,selEnd);
    }

    public interface KeyboardInputCallback {
        void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts);
    }

    public void setKeyBoardInputCallbackListener(KeyboardInputCallback callback) {
        keyboardInputCallback = callback;
    }

    public void setOnTagClickListener(MentionSpan.OnMentionClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }
}
