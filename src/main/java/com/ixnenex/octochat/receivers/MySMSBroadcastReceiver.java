/*
 * Receives SMS retrieval results from Google's SmsRetriever or from the Huawei equivalent action.
 * When the status is SUCCESS and a message is present, it dispatches FILL_OTP_FROM_SMS with the
 * message reduced to its digits.
 */
package com.ixnenex.octochat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.events2.NotificationHub;

public class MySMSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras neither branch can read a status, so the broadcast is ignored.
        if(extras == null) {
            return;
        }
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            // A missing status ends handling without any dispatch.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if(status == null){
                return;
            }
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message == null) {
                    return;
                }
                // Every digit in the message is kept. For example, "Code 482-193, valid 5 min"
                // becomes "4821935".
                NotificationHub.dispatch("FILL_OTP_FROM_SMS",
                        message.replaceAll("[^0-9]", ""));
            }
        }else if ("com.huawei.hms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            // Huawei's keys are given as literal strings, and its status is checked against the
            // same CommonStatusCodes.SUCCESS value.
            Status status = (Status) extras.getParcelable("com.huawei.hms.auth.api.phone.EXTRA_STATUS");
            if(status == null){
                return;
            }
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                String message = extras.getString("com.huawei.hms.auth.api.phone.EXTRA_SMS_MESSAGE");
                if (message == null) {
                    return;
                }
                NotificationHub.dispatch("FILL_OTP_FROM_SMS",
                        message.replaceAll("[^0-9]", ""));
            }
        }
    }
}
