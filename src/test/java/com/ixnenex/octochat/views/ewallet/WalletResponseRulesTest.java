package com.ixnenex.octochat.views.ewallet;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ewallet.DataValidator;

/** The provider's replies as DataValidator reads them: the error codes the wallet screens act on. */
@RunWith(RobolectricTestRunner.class)
public class WalletResponseRulesTest {

    static JSONObject reply(String status, String errorCode, String description, JSONObject responseData) throws Exception {
        JSONObject ack = new JSONObject().put("Status", status).put("ErrorCode", errorCode).put("ErrorDescription", description);
        JSONObject data = new JSONObject().put("AckMessage", ack);
        if (responseData != null) data.put("ResponseData", responseData);
        return new JSONObject().put("response", new JSONObject().put("error", false).put("data", data));
    }

    /** The error code reported for a reply, or the ResponseData handed on as "ok:<json>". */
    static String outcome(JSONObject reply) {
        List<String> seen = new ArrayList<>();
        DataValidator.getInstance().processResponseWithPinFlags(reply, "net", "server",
                json -> seen.add("ok:" + json), (code, message) -> seen.add(String.valueOf(code)), true, true);
        return seen.isEmpty() ? null : seen.get(0);
    }

    @Test
    public void providerRefusalsMapToTheScreensErrorCodes() throws Exception {
        assertEquals("106", outcome(reply("FAILURE", "TIB-EWP-401", "EWP Call Failure Unauthorized", null)));
        assertEquals("100", outcome(reply("FAILURE", "", "EWP Call Failure NOT_ENOUGH_FUNDS", null)));
        assertEquals("105", outcome(reply("FAILURE", "", "EWP Call Failure ALIAS_NOT_FOUND", null)));
        assertEquals("108", outcome(reply("FAILURE", "", "EWP Call Failure AUTHORIZATION_MAX_TRANSFER_AMOUNT", null)));
        assertEquals("107", outcome(reply("FAILURE", "", "EWP Call Failure Invalid Account", null)));
        JSONObject balance = new JSONObject().put("balance", new JSONObject().put("amount", "12.50"));
        assertEquals("ok:" + balance, outcome(reply("SUCCESS", "", "", balance)));
        JSONObject capped = new JSONObject().put("AdditionalInfo", new org.json.JSONArray()
                .put(new JSONObject().put("Name", "additional-673").put("Value", "")));
        assertEquals("115", outcome(reply("SUCCESS", "", "", capped)));
    }

    @Test
    public void failuresWithNoKnownReasonStillReachTheErrorListener() throws Exception {
        assertEquals("104", outcome(new JSONObject().put("response", new JSONObject().put("error", true))));
        assertEquals("104", outcome(reply("FAILURE", "TIB-EWP-500", "", null)));
        assertEquals("104", outcome(reply("SUCCESS", "", "", null)));
        assertEquals("5", outcome(new JSONObject().put("error", "busy").put("errorCode", 5)));
    }

    static Integer registration(JSONObject reply) {
        List<Integer> seen = new ArrayList<>();
        DataValidator.getInstance().parseWalletRegistration(reply, seen::add);
        return seen.isEmpty() ? null : seen.get(0);
    }

    @Test
    public void onlyAnActiveKycWalletCanBePaid() throws Exception {
        JSONObject kyc = new JSONObject().put("IsWalleteRegistered", "YES").put("profileName", "Consumer Digital KYC Profile");
        assertEquals(Integer.valueOf(-103), registration(reply("SUCCESS", "", "", kyc)));
        JSONObject suspended = new JSONObject().put("IsWalleteRegistered", "YES").put("profileName", "Suspended Profile");
        assertEquals(Integer.valueOf(-105), registration(reply("SUCCESS", "", "", suspended)));
        assertEquals(Integer.valueOf(-102), registration(reply("SUCCESS", "", "", new JSONObject().put("IsWalleteRegistered", "NO"))));
        assertEquals(Integer.valueOf(-101), registration(reply("FAILURE", "", "x", kyc)));
        assertEquals(Integer.valueOf(-104), registration(null));
        assertEquals(Integer.valueOf(-100), registration(new JSONObject()));
    }
}
