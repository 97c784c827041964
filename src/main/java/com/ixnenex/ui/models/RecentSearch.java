/*
 * Holds one recent-search entry: two ids, search and chat types and a search flag set by the
 * constructor, plus an optional nested list of entries of the same type. Accessors just read and
 * replace fields.
 */
package com.ixnenex.ui.models;

import java.util.List;

public class RecentSearch {

    private String chatType;
    private String jid;
    private String mid;
    /**
     * The constructor does not set this field, so it stays null until setRecentSearchList is
     * called. The list is stored as passed, not copied.
     */
    private List<RecentSearch> recentSearchList;
    /**
     * This is a boxed Boolean, so getSearch can return null, and unboxing that null throws
     * NullPointerException.
     */
    private Boolean isSearch;
    private String searchType;

    public RecentSearch(String jid, String mid, String searchType, String chatType, Boolean isSearch) {
        this.jid = jid;
        this.mid = mid;
        this.searchType = searchType;
        this.chatType = chatType;
        this.isSearch = isSearch;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public List<RecentSearch> getRecentSearchList() {
        return recentSearchList;
    }

    public void setRecentSearchList(List<RecentSearch> recentSearchList) {
        this.recentSearchList = recentSearchList;
    }

    public Boolean getSearch() {
        return isSearch;
    }

    public void setSearch(Boolean search) {
        isSearch = search;
    }


    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }
}
