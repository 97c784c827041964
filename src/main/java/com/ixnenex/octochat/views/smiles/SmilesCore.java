/*
 * Keeps the signed-in member's Smiles loyalty details and answers questions about them, and groups
 * offer lists into category sections for display. The member JSON is cached as a string from
 * preferences under "SMILES_USER_DETAILS". Some checks use that cached string and others re-read
 * preferences on each call. Several methods overwrite the response of the shared mSmilesModel
 * before querying it, so what that model holds depends on the most recent of those calls. Tutorial
 * and help flags are read from and written to preferences directly.
 */
package com.ixnenex.octochat.views.smiles;

import android.util.Pair;

import com.ixnenex.octochat.App;
import com.ixnenex.utils.AppPreferences;

import app.smiles.SmilesResponseModel;

import app.json.JsonUtils;

import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ThemeHelper;

import app.error.DebugLog;

/**
 * Single-instance enum, so the constructor runs once, when INSTANCE is first used.
 */
public enum SmilesCore {
    INSTANCE;

    /**
     * Raw member JSON string. It is null after clear() until getSmilesPoints reloads it from
     * preferences.
     */
    private String mMemberDetails;

    /**
     * Shared model whose response is reassigned by getSmilesCustomerType, isPostpaidNumber,
     * isPrepaidNumber and getSmilesPoints.
     */
    SmilesResponseModel mSmilesModel = new SmilesResponseModel();

    boolean isOverlayState = false;
    private boolean mDidEndSmilesTutorial = false;

    /**
     * Loads the stored member details once, at enum initialisation.
     */
    SmilesCore() {
        mMemberDetails = AppPreferences.instance.getPrefString("SMILES_USER_DETAILS");
    }

    /**
     * Returns a pair. The first element lists sections in display order, with the "all deals"
     * section first. The second maps each category id string to its section. The "all" section
     * uses id and order -1000 and holds the whole input array, not a copy split by category.
     */
    public Pair<JSONArray, JSONObject> categorizeOffers(JSONArray allOffersArray) {
        JSONObject grouped = new JSONObject();
        JSONArray categories = new JSONArray();
        JSONObject all;
        categories.put( all = new JSONObject());
        JsonUtils.putString(all, "title", ThemeHelper.getString("all_deals"));
        JsonUtils.putInt(all, "id", -1000);
        JsonUtils.putObject(all, "data", allOffersArray);
        JsonUtils.putInt(all, "order", -1000);
        JsonUtils.putObject(all, "isSelected", true);
        JsonUtils.putJsonObject(grouped, "-1000", all);
        JSONArray displayOrderArray = new JSONArray();
        displayOrderArray.put(all);
        TreeMap<Integer, JSONObject> sortedCategories = new TreeMap<>();
        // A null or empty input yields only the "all" section in both results.
        if(allOffersArray != null && allOffersArray.length() > 0)
        {
            int categoryOrderId;
            for(int i = 0, len = allOffersArray.length(); i < len; i++)
            {
                JSONObject offer = allOffersArray.optJSONObject(i);

                if(offer==null)
                    continue;
                // optString returns "" for a missing key, so offers without a categoryId are
                // grouped together under "".
                String categoryIdEn = offer.optString("categoryId");
                String categoryNameEn = offer.optString("categoryNameEn");
                String categoryNameAr = offer.optString("categoryNameAr");

                JSONObject offersSection;

                if(grouped.has(categoryIdEn))
                    offersSection = grouped.optJSONObject(categoryIdEn);
                else
                    offersSection = null;
                // New sections also go into the local categories array, which is not part of the
                // returned pair.
                if(offersSection == null)
                {
                    offersSection = new JSONObject();
                    categories.put(offersSection);
                }


                JsonUtils.putJsonObject(grouped, categoryIdEn, offersSection);
                JSONArray offersList = offersSection.optJSONArray("data");
                if(offersList == null)
                {
                    offersList = new JSONArray();
                    JsonUtils.putObject(offersSection, "data", offersList);
                }
                offersList.put(offer);
                // id, eventTitle and title are rewritten for every offer in the category, so the
                // names from the last offer seen are the ones kept.
                JsonUtils.putString(offersSection, "id", categoryIdEn);

                String correctedCategoryName = correctCategoryName(categoryNameEn, categoryNameAr);
                JsonUtils.putString(offersSection, "eventTitle", categoryNameEn);
                JsonUtils.putString(offersSection, "title", correctedCategoryName);

                // Chooses the sort key. "fine dining" must be tested before "dining" because it
                // contains that word. For example, "Fine Dining" gives -800 and "Casual Dining"
                // gives -900, so dining sorts before fine dining, then entertainment at -700, all
                // after "all" at -1000. These three cases do not write an "order" field on the
                // section.
                String sectionId = categoryNameEn.toLowerCase();

                if(sectionId.contains("fine dining") )
                {
                    categoryOrderId = -800;

                }
                else if(sectionId.contains("dining")){
                    categoryOrderId = -900;
                }
                else if(sectionId.contains("entertainment")){
                    categoryOrderId = -700;
                }
                else if(JsonUtils.isNumericId(categoryIdEn))
                {
                    // A numeric id such as "12" gives key 12, and it is also stored as the
                    // section's order.
                    categoryOrderId = offer.optInt("categoryId");
                    JsonUtils.putInt(offersSection, "order", categoryOrderId);
                }
                else
                {
                    // A non-numeric id is keyed by its String hash, which may be negative and so
                    // sort ahead of the fixed keys.
                    categoryOrderId = categoryIdEn.hashCode();
                    JsonUtils.putInt(offersSection, "order", categoryOrderId);
                }
                JsonUtils.putObject(offersSection, "isSelected", false);

                // Keys are unique in the TreeMap. A later section with an equal key replaces the
                // earlier one in the display order, while both stay in grouped.
                sortedCategories.put(categoryOrderId, offersSection);
            }
        }

        if(sortedCategories.size() > 0)
        {
            Set<Integer> keys = sortedCategories.keySet();
            // TreeMap iterates keys in ascending order, which gives the display order.
            for (int key : keys) {
                displayOrderArray.put( sortedCategories.get(key));
            }
        }
        return new Pair<JSONArray, JSONObject>(displayOrderArray, grouped);
    }

    /**
     * Resets the in-memory state and the tutorial flag in preferences. The stored
     * "SMILES_USER_DETAILS" entry is left alone, so getMemberDetails and getSmilesPoints can still
     * read it.
     */
    public void clear() {
        mSmilesModel = new SmilesResponseModel();
        mMemberDetails = null;
        setDidEndSmilesTutorialState(false);
    }

    /**
     * Uses the same keyword order as categorizeOffers, matched case-insensitively through
     * lowercasing. Four keywords map to localized strings. Any other name becomes the Arabic name
     * in RTL layouts and the English name otherwise. A null or empty English name returns "".
     */
    public String correctCategoryName(String categoryNameEn, String categoryNameAr) {
        if(categoryNameEn == null || categoryNameEn.isEmpty())
            return "";
        String sectionId = categoryNameEn.toLowerCase();
        if(sectionId.contains("fine dining"))
        {
            return ThemeHelper.getString("fine_dining");
        }
        else if(sectionId.contains("dining")){
            return ThemeHelper.getString("dining");
        }
        else if(sectionId.contains("entertainment")){
            return ThemeHelper.getString("entertainment");
        }
        else if(sectionId.contains("shopping offers")){
            return ThemeHelper.getString("shopping");
        }
        else if(App.instance.isRtl())
        {
            return categoryNameAr;
        }
        else
        {
            return categoryNameEn;
        }
    }

    public JSONObject getMemberDetails() {
        // Parses preferences on every call and ignores the cached string.
        return JsonUtils.parseJson(AppPreferences.instance.getPrefString("SMILES_USER_DETAILS"));
    }

    /**
     * Reads the cached string, so it returns null after clear(). The customer types come only from
     * the first accountsInfo entry. Malformed JSON is logged and yields null.
     */
    public JSONArray getSmilesCustomerType() {
        if(mMemberDetails == null)
            return null;
        try
        {
            mSmilesModel.response = new JSONObject(mMemberDetails);
            JSONArray accountsInfo = JsonUtils.getJsonArray(mSmilesModel.getMemberResponse(), "accountsInfo");
            if(accountsInfo != null && accountsInfo.length() > 0)
            {
                JSONObject accountInf = accountsInfo.optJSONObject(0);
                return JsonUtils.getJsonArray(accountInf, "customerType");
            }
        }
        catch (JSONException e) {
            DebugLog.logError(e);
        }

        return null;
    }

    public String getSmilesPoints() {
        // Passes false, so a non-empty cached string is used without re-reading preferences.
        return getSmilesPoints(false);
    }

    /**
     * Uses a throwaway model built from preferences, so the shared model is untouched. The status
     * is compared to "cancelled" ignoring case.
     */
    public boolean isCancelledAccount() {
        JSONObject memberResponse = getMemberDetails();
        SmilesResponseModel tempModel = new SmilesResponseModel();
        tempModel.response = memberResponse;
        String accountStatus = tempModel.getAccountStatus();
        return accountStatus != null && accountStatus.equalsIgnoreCase("cancelled");
    }

    /**
     * True if any entry in the customer-type array equals "du", ignoring case.
     */
    public boolean isDuUser() {
        JSONArray customerType = getSmilesCustomerType();
        if(customerType != null && customerType.length() > 0)
        {
            int length = customerType.length();
            for(int i = 0; i < length; i++)
            {
                String accountType = customerType.optString(i);
                if(accountType.equalsIgnoreCase("du"))
                    return true;
            }
        }

        return false;
    }

    public boolean isFreeCost(JSONObject offer)
    {
        boolean freeOffer;
        if(offer == null)
            freeOffer = false;
        else
            freeOffer = true;
        if(freeOffer)
        {
            // optDouble gives NaN for a missing or non-numeric cost, so such offers count as not
            // free. A cost of "0" parses to 0.0 and is free.
            double cost = offer.optDouble("cost");
            freeOffer = !Double.isNaN(cost) && cost == 0.0D;
        }
        return freeOffer;
    }

    public boolean isFreeVoucher(JSONObject offer)
    {
        if(offer == null)
            return false;
        isFreedomUser();
        double cost = offer.optDouble("cost");
        // A zero-cost offer is free without checking the member's benefits.
        if(!Double.isNaN(cost) && cost == 0.0D)
            return true;
        // Otherwise the offer may be free through a benefit of the active account, read fresh from
        // preferences.
        JSONObject memberResponse = getMemberDetails();
        SmilesResponseModel tempModel = new SmilesResponseModel();
        tempModel.response = memberResponse;
        JSONObject activeAccount = tempModel.getActiveAccount();
        if(activeAccount != null)
        {
            JSONArray benefits = activeAccount.optJSONArray("benefits");
            String offerTypeId = offer.optString("offerTypeId");
            String categoryId = offer.optString("categoryId");
            String subCategoryId = offer.optString("subCategoryId");
            if(benefits != null && benefits.length() > 0)
            {
                int size = benefits.length();
                for(int i = 0; i < size; i++)
                {
                    JSONObject benefitJsonObject = benefits.optJSONObject(i);
                    if(benefitJsonObject != null && benefitJsonObject.has("offerType"))
                    {
                        JSONObject benefitOffertypsObject = benefitJsonObject.optJSONObject("offerType");
                        JSONArray benefitOffercategroeisArray = benefitJsonObject.optJSONArray("offerCategory");
                        // Only the first benefit whose offerType id equals the offer's offerTypeId
                        // decides the result. With no categories listed it returns true. Otherwise
                        // it returns true only if a category id matches (ignoring case) or a
                        // non-empty subCategory id matches exactly; failing that it returns false
                        // without checking later benefits.
                        if(benefitOffertypsObject != null && (benefitOffertypsObject.optString("id")).equals(offerTypeId))
                        {
                            if(benefitOffercategroeisArray != null && benefitOffercategroeisArray.length() > 0)
                            {
                                int categoryCount = benefitOffercategroeisArray.length();
                                for(int j = 0; j < categoryCount; j++)
                                {
                                    JSONObject benefitOfferCategoryObject = benefitOffercategroeisArray.optJSONObject(j);
                                    if(benefitOfferCategoryObject != null)
                                    {
                                        JSONObject tempCategory = benefitOfferCategoryObject.optJSONObject("category");
                                        if(tempCategory != null && (tempCategory.optString("id")).equalsIgnoreCase(categoryId))
                                            return true;
                                        JSONArray benefitSubCategories = benefitOfferCategoryObject.optJSONArray("subCategory");
                                        if(benefitSubCategories != null && benefitSubCategories.length() > 0)
                                        {
                                            int len = benefitSubCategories.length();
                                            for(int k = 0; k < len; k++)
                                            {
                                                JSONObject subCategoryJsonObject = benefitSubCategories.optJSONObject(k);
                                                if(subCategoryJsonObject != null)
                                                {
                                                    String subCategoryIdId = subCategoryJsonObject.optString("id");
                                                    if(!subCategoryIdId.isEmpty() && subCategoryId.equals(subCategoryIdId))
                                                        return true;
                                                }
                                            }

                                        }
                                    }
                                }

                                return false;
                            } else
                            {
                                return true;
                            }
                        }
                    }
                }

            }
        }

        // Reached when there is no active account, no benefits, or no benefit with a matching
        // offer type.
        return false;
    }

    /**
     * Same scan as isDuUser, looking for "apollo".
     */
    public boolean isFreedomUser() {
        JSONArray customerType = getSmilesCustomerType();
        if(customerType != null && customerType.length() > 0)
        {
            int length = customerType.length();
            for(int i = 0; i < length; i++)
            {
                String accountType = customerType.optString(i);
                if(accountType.equalsIgnoreCase("apollo"))
                    return true;
            }
        }

        return false;
    }

    public boolean isPostpaidNumber(JSONObject memberDetails) {

        // A null argument falls back to the details stored in preferences.
        if(memberDetails == null)
            memberDetails = getMemberDetails();
        if(memberDetails != null)
        {
            mSmilesModel.response = memberDetails;
            return mSmilesModel.isPosAccount();
        }
        return false;
    }

    public boolean isPrepaidNumber(JSONObject memberDetails) {

        // A null argument falls back to the cached string rather than to preferences, so it sees
        // nothing after clear().
        if(memberDetails == null)
            memberDetails = JsonUtils.parseJson(mMemberDetails);
        if(memberDetails != null)
        {
            mSmilesModel.response = memberDetails;
            return mSmilesModel.isPrepaidAccount();
        }
        return false;
    }

    public String getSmilesPoints(boolean currentPoint) {
        // Reloads from preferences when the cache is null or empty, or when currentPoint forces a
        // fresh read.
        if(mMemberDetails == null || mMemberDetails.isEmpty() || currentPoint)
            mMemberDetails = AppPreferences.instance.getPrefString("SMILES_USER_DETAILS");
        mSmilesModel.response = JsonUtils.parseJson(mMemberDetails);

        JSONObject activeAccount = mSmilesModel.getActiveAccount();
        // Returns "" when there is no active account. optString also gives "" when totalPoints is
        // missing.
        if(activeAccount == null)
            return "";

        return activeAccount.optString("totalPoints");
    }

    public boolean didEndSmilesTutorial() {
        // Read from preferences on each call, with no in-memory copy.
        return AppPreferences.instance.getJsonBoolean("DID_END_SMILES_TUTORIAL");
    }

    public boolean didShowSmilesHelp() {
        return AppPreferences.instance.getJsonBoolean("SMILES_SHOW_HELP");
    }

    /**
     * Persists the flag that didEndSmilesTutorial reads back.
     */
    public void setDidEndSmilesTutorialState(boolean didEndTutorial) {
        AppPreferences.instance.putBoolean("DID_END_SMILES_TUTORIAL", didEndTutorial);
    }
}
