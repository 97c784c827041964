/*
 * Two-line row that shows a flag and a name. The second text line is hidden, and the icon gets a
 * themed border. setData chooses by the "countryCode" key: a country object shows the country's
 * flag and its name, and any other object shows its "icon" and "name". The border and title
 * colours are reapplied when the theme changes.
 */
package app.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import app.util.CommonUtils;

import com.blongho.country_data.World;
import com.ixnenex.octochat.core.cells.TwoLineCell;

import org.json.JSONObject;

public class CountryCell extends TwoLineCell {

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        iconHolder.setBorderWidth(1);
        iconHolder.setBorderColor(getColor("flag_border_color"));
        secondText.setVisibility(View.GONE);
        applyFont(firstText, Typeface.BOLD, 17, getColor("navigation_title"));
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        iconHolder.setBorderColor(getColor("flag_border_color"));
        firstText.setTextColor(getColor("navigation_title"));
    }

    @Override
    public void setData(JSONObject country) {
        // A null object is ignored, so the row keeps its previous data and content.
        if (country == null)
            return;
        data = country;
        if (data.has("countryCode")) {
            String code = data.optString("countryCode");
            String countryTitle = data.optString("countryName");
            // Names of length 0 or 1 are used as they are; longer ones are lowercased before
            // capitalize is applied.
            if (countryTitle.length() > 1)
                countryTitle = CommonUtils.capitalize(countryTitle.toLowerCase());
            // World is initialised on every bind, before the flag resource is looked up by the
            // lowercased code.
            World.init(getContext());
            int res = World.getFlagOf(code.toLowerCase());
            firstText.setText(countryTitle);
            ImageLoader.loadResource(res, iconHolder);
        } else {
            if(data.has("icon")) {
                // An Integer icon loads as a resource and a String loads centre-inside; an icon of
                // any other type is skipped.
                if(data.opt("icon") instanceof Integer) {
                    ImageLoader.loadResourceImage(data.optInt("icon"), iconHolder);
                } else if(data.opt("icon") instanceof String) {
                    ImageLoader.loadCenterInside(data.optString("icon"), iconHolder);
                }
            }

            if(data.has("name")) {
                firstText.setText(data.optString("name"));
            }
        }
    }

    /**
     * Loads a resource id into the icon, bypassing setData.
     */
    public void setFlag(int flag) {
        ImageLoader.loadResourceImage(flag, iconHolder);
    }

    /**
     * Loads a string source into the icon through ImageLoader's empty-signature load.
     */
    public void setFlag(String icon) {
        ImageLoader.loadWithEmptySignature(icon, iconHolder);
    }

    public CountryCell(@NonNull Context context) {
        super(context);
    }

    public void setCountryName(String countryName) {
        firstText.setText(countryName);
    }
}
