/*
 * Shows a searchable, alphabetically sorted list of countries in a rounded popup panel and reports
 * the tapped one to a listener. loadCountries builds the list once from the app's countries JSON,
 * turning each entry into a small object with name, icon, dialCode and code fields, and keeps it
 * in countries. filterCountries swaps the adapter's array for a name-matched subset as the search
 * text changes and restores the full array when the text is cleared. Tapping a row passes that
 * row's object to listener and removes this view from the shared popup overlay.
 */
package app.codeinput;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CountryCallingCodes;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.StringUtils2;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryPickerView extends BaseView implements TextWatcher {
protected TextView titleView;
protected EditText searchField;
protected RecyclerView countryList;
protected CountryAdapter adapter;
/**
 * The full sorted list; the adapter points either at this array or at a filtered copy.
 */
protected JSONArray countries;
/**
 * Optional; when null, a tap still closes the picker but reports nothing.
 */
public OnCountrySelectedListener listener;

@Override
protected void initContext(Context context) {
    super.initContext(context);

    titleView = new TextView(context);
    titleView.setText(localize("select_country"));
    applyFont(titleView,0,17,getColor("text_color"));
    titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    addView(titleView);

    searchField = new EditText(context);
    searchField.setBackground(getBorders(getColor("bottom_sheet_bg"),
            getColor("gray_separator"),0,0,0,
            dpToPx(1)));
    searchField.setHint(localize("search"));
    searchField.setHintTextColor(getColor("about_color"));
    // This view is its own text watcher, so every edit re-runs the filter through onTextChanged.
    searchField.addTextChangedListener(this);
    searchField.setMaxLines(1);
    searchField.setSingleLine(true);
    searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    applyFont(searchField,0,17,getColor("text_color"));
    addView(searchField);

    countryList = new RecyclerView(context);
    LinearLayoutManager layoutManager = new
            LinearLayoutManager(context,
            RecyclerView.VERTICAL,
            false);
    countryList.setLayoutManager(layoutManager);
    adapter = new CountryAdapter();
    countryList.setAdapter(adapter);
    // Rows are always CountryItemView instances (see onCreateViewHolder), which keeps the cast
    // below valid, and each row holds the object it was last bound with.
    countryList.addOnItemTouchListener(new RecyclerTouchListener(context,
            countryList, new RecyclerTouchListener.ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
                CountryItemView view = (CountryItemView)v;
                JSONObject country = view.getData();
                if(listener != null){listener.onCountrySelected(country);}
                // The picker removes itself only after the listener has been notified.
                PopupOverlay.getInstance().removePopup(CountryPickerView.this);
        }
        @Override
        public void onItemLongClick(View v, int position) {
        }
    }));
    addView(countryList);

    GradientDrawable background = new GradientDrawable();
    background.setColor(getColor("bottom_sheet_bg"));
    background.setCornerRadius(dpToPx(5));
    setBackground(background);
    // loadCountries writes into the adapter, so the adapter must be created above before this
    // call.
    loadCountries();
    layoutViews();
}
/**
 * Stacks children in the frame by top margins: the title at y=0 (30dp tall), the search field at
 * y=30dp (50dp tall), and the list at y=30+50+15=95dp.
 */
protected void layoutViews(){
    int spacing = dpToPx(15);
    int searchHeight= dpToPx(50);
    int titleHeight = dpToPx(30);
    int y=0;
    FrameLayout.LayoutParams titleParams = new
            LayoutParams(LayoutParams.MATCH_PARENT,
            titleHeight);
    titleParams.setMargins(spacing,y,spacing,0);
    titleView.setLayoutParams(titleParams);

    y+=titleHeight;
    FrameLayout.LayoutParams searchParams = new
            LayoutParams(LayoutParams.MATCH_PARENT,
            searchHeight);
    searchParams.setMargins(spacing,y,spacing,0);
    searchField.setLayoutParams(searchParams);

    y+=searchHeight+spacing;
    FrameLayout.LayoutParams listParams = new
            LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
    listParams.setMargins(spacing,y,spacing,0);
    countryList.setLayoutParams(listParams);
}

/**
 * Each kept country is stored in countriesHash under its display name. The names are then sorted
 * and looked up again in that order, so countries ends up alphabetical. Entries without a dial
 * code are dropped before either step.
 */
protected void loadCountries(){
    countries = new JSONArray();
    List<String> countriesNames = new ArrayList<>();
    JSONObject rawJson = App.instance.getCountriesJson();
    JSONObject countriesHash = new JSONObject();

    Iterator<String> iterator = rawJson.keys();
    String currentKey;

    while (iterator.hasNext()){
        currentKey = iterator.next();
        JSONObject currentCountry = rawJson.optJSONObject(currentKey);
        if(currentCountry==null){
            continue;
        }
        JSONObject countryNames = currentCountry.optJSONObject("name");
        String countryNickname = CountryCallingCodes.getCountryName(currentKey);

        if(countryNames != null){
            // An Arabic name is used in RTL layouts and an English one otherwise; optString gives
            // an empty string when that language is missing.
            if(isRtlLayout()){
                countryNickname = countryNames.optString("ar");
            }else{
                countryNickname = countryNames.optString("en");
            }
        }
        JSONObject country = new JSONObject();
        // An empty display name falls back to the country key.
        if(countryNickname.isEmpty()){
           JsonUtils.putString(country,"name",currentKey);
        }else{
            JsonUtils.putString(country,"name",countryNickname);
        }
        // country icon
        String countryIcon = StringUtils2.countryCodeToFlagEmoji(currentKey);
        if(countryIcon==null){
            JsonUtils.putString(country,"icon","");
        }else{
            JsonUtils.putString(country,"icon",countryIcon);
        }
        // country dial code
       String countryDialCode = CountryCallingCodes.getDialCode(currentKey);
        JsonUtils.putString(country,"dialCode",countryDialCode);
        // country code
        JsonUtils.putString(country,"code",currentKey);
        // The object is fully built before this check, but a missing or empty dial code skips it,
        // so it never reaches the list.
        if(countryDialCode == null || countryDialCode.isEmpty()){
            // no dial code, so don't add to countries list
            continue;
        }
        countriesNames.add(countryNickname);
        JsonUtils.putJsonObject(countriesHash,countryNickname,country);
    }

    // Collections.sort uses String.compareTo, which is case-sensitive code-point order, not locale
    // collation.
    Collections.sort(countriesNames);
    if (countriesNames.size()>0){
        int k=0;
        int numCountries = countriesNames.size();
        while (k<numCountries){
            JSONObject sortedCountry = countriesHash.optJSONObject(countriesNames.get(k));
            if(sortedCountry==null){
                k++;
                continue;
            }
            countries.put(sortedCountry);
            k++;
        }
    }
   adapter.countries = countries;
   adapter.notifyDataSetChanged();
}

@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
    filterCountries();
}
/**
 * Matching is a case-insensitive substring test on the name; for example, the query "LAN" matches
 * "Poland" and "Iceland". An empty query restores the full list.
 */
protected void filterCountries(){
    String query  = searchField.getText().toString();
    if(query.isEmpty()){
        if(adapter!=null){
            adapter.countries = countries;
            adapter.notifyDataSetChanged();
        }
        return;
    }
    JSONArray filteredCountries = new JSONArray();
    if(countries!=null && countries.length() > 0){
      int count = countries.length();
      int k=0;
      while (k<count){
          JSONObject country = countries.optJSONObject(k);
          if(country == null){
              k++;
              continue;
          }
          if(!country.has("name")){
              k++;
              continue;
          }
          String countryNickName = country.optString("name");
          countryNickName = countryNickName.toLowerCase();
          query = query.toLowerCase();
          if(countryNickName.contains(query)){
               filteredCountries.put(country);
          }
          k++;
      }
    }
    // When nothing matches, the adapter keeps showing its previous list rather than an empty one.
    if(filteredCountries.length()>0){
        adapter.countries = filteredCountries;
        adapter.notifyDataSetChanged();
    }
}

@Override
public void afterTextChanged(Editable s) {

}
/**
 * Reads whatever array its countries field points at; the picker replaces that field and then
 * calls notifyDataSetChanged.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder>{
        public JSONArray countries;
        public class CountryViewHolder extends RecyclerView.ViewHolder{
          public CountryItemView itemView;
          public CountryViewHolder(View view){
              super(view);
              itemView = (CountryItemView)view;
          }
        }

        @Override
        public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
            // optJSONObject returns null for a position holding no object, and setData returns
            // early on null.
            JSONObject country = countries.optJSONObject(position);
            holder.itemView.setData(country);
        }

        @Override
        public int getItemCount() {
          // Reports zero rows until loadCountries has assigned an array.
          if(countries==null){
              return 0;
          }
          return countries.length();
        }

        @NonNull
        @Override
        public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                    int viewType) {
            return new CountryViewHolder(new CountryItemView(getContext()));
        }

    }
public class CountryItemView extends BaseView {
    protected TextView nameView;
    protected EmojiTextView flagView;
    public CountryItemView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // EmojiTextView relies on EmojiCompat to draw the flag emoji, so initialization is
        // requested here in every row's setup.
        EmojiCompat.init(new BundledEmojiCompatConfig(context));
        flagView = new EmojiTextView(context);
        applyFont(flagView, 2, 28,getColor("text_color"));
        addView(flagView);
        nameView = new TextView(context);
        applyFont(nameView,0,17,getColor("text_color"));
        addView(nameView);
        layoutItem();
    }
    protected void layoutItem(){
        int height = dpToPx(50);
        int spacing = dpToPx(5);
        FrameLayout.LayoutParams flagParams = new LayoutParams(height,
                height);
        flagParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        flagView.setLayoutParams(flagParams);
        flagView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The name starts after the 50dp flag square plus 5dp, i.e. 55dp from the start edge.
        nameParams.setMarginStart(spacing+height);
        nameParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        nameView.setLayoutParams(nameParams);
        nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Each row has a fixed height of 50dp.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,height));
    }


    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        int color = getColor("text_color");
        flagView.setTextColor(color);
        nameView.setTextColor(color);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // A missing key leaves the row's old text in place, which matters for reused rows;
        // loadCountries always writes both name and icon.
        if(data == null){return;}
        if(data.has("name")){
            nameView.setText(data.optString("name"));
        }
        if(data.has("icon")){
            flagView.setText(data.optString("icon"));
        }
    }
}

    public CountryPickerView(@NonNull Context context) {
        super(context);
    }

    public void focusSearch(){
        searchField.requestFocus();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        int color = getColor("text_color");
        titleView.setTextColor(color);
        searchField.setTextColor(color);
        searchField.setBackground(getBorders(getColor("bottom_sheet_bg"),
                getColor("gray_separator"),0,0,0,dpToPx(1)));
        searchField.setHintTextColor(getColor("about_color"));
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor("bottom_sheet_bg"));
        background.setCornerRadius(dpToPx(5));
        setBackground(background);
        // Setting the same adapter again makes the list drop and rebind its current rows.
        countryList.setAdapter(adapter);
    }

    public interface OnCountrySelectedListener {void onCountrySelected(JSONObject country);}
}
