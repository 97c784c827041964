/*
 * A named chat entry that holds a list of other AChat entries and a header type string. getTitle
 * returns the name set through setName.
 */
package com.ixnenex.core.sample.model;

import java.util.List;

public class HeaderChat extends AChat {
    private List<AChat> mCategoryList;
    private String mHeaderType;
    private String mName;
    public List<AChat> getCategoryList() {
        return mCategoryList;
    }
    public String getHeaderType() {
        return mHeaderType;
    }
    @Override
    public String getPictureUrl() {
        return null;
    }
    @Override
    public String getTitle() {
        return mName;
    }
    public void setCategoryList(List<AChat> mCategoryList) {
        this.mCategoryList = mCategoryList;
    }
    public void setHeaderType(String mHeaderType) {
        this.mHeaderType = mHeaderType;
    }
    public void setName(String mName) {
        this.mName = mName;
    }
}
