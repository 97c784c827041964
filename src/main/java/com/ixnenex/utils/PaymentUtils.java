package com.ixnenex.utils;

public class PaymentUtils {

    /**
     * Wallet-to-wallet payments carry no VAT: the rate shown with it is always 0.
     */
    public static double getVatAmount() {
        return 0.0;
    }
}
