/*
 * Plain data holder for one offline receipt row, keyed by a Long id and carrying message id,
 * recipient and type strings that are only set and read back.
 */
package com.ixnenex.model;

/*
* This class is for the table structure for offline receipt
* */
public class OfflineReceipt {

	private Long id;
    private String mid;
    private String toJid;
    private String type;

    public OfflineReceipt() {
    }

    public OfflineReceipt(Long id) {
        this.id = id;
    }

    /**
     * Parameter order is id, mid, type, toJid, so type comes before toJid even though the fields
     * are declared the other way round.
     */
    public OfflineReceipt(Long id, String mid, String type, String toJid) {
        this.id = id;
        this.mid = mid;
        this.type = type;
        this.toJid = toJid;
    }

    public Long getId() {
        return id;
    }

    public String getMid() {
        return mid;
    }

    public String getToJid() {
        return toJid;
    }

    public String getType() {
        return type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public void setType(String type) {
        this.type = type;
    }

}
