package com.ixnenex.model;

import com.ixnenex.dao.PurchaseDao;

import app.core.DaoSession;

public class Purchase {

    private String productId;
    private String orderId;
    private String packageName;
    private String purchaseToken;
    private String purchaseTime;
    private int purchaseState;
    private int acknowledged;
    private String gochatTransactionId;
    private String gochatTransactionStatus;
    private String refId;
    private String purchaseType;

    private transient DaoSession daoSession;
    private transient PurchaseDao myDao;

    public Purchase() {
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPurchaseDao() : null;
    }

    public int getAcknowledged() {
        return acknowledged;
    }

    public String getGochatTransactionId() {
        return gochatTransactionId;
    }

    public String getGochatTransactionStatus() {
        return gochatTransactionStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getRefId() {
        return refId;
    }

    public void setAcknowledged(int acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setGochatTransactionId(String gochatTransactionId) {
        this.gochatTransactionId = gochatTransactionId;
    }

    public void setGochatTransactionStatus(String gochatTransactionStatus) {
        this.gochatTransactionStatus = gochatTransactionStatus;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

}
