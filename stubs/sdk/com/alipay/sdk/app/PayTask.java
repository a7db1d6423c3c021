/*
 * Stand-in for the payment SDK class com.alipay.sdk.app.PayTask (called members only: the constructor
 * and payV2, used by data/pay/AlipayPayer.kt). Billing answers unpaid: no payment is made, and the
 * result map always reports an unpaid outcome: resultStatus "4000" (failed) for a blank order
 * string, otherwise "6001" (cancelled by the user).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Returns the keys the real SDK returns (resultStatus, memo, result); never a paid status. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        boolean blank = orderInfo == null || orderInfo.trim().isEmpty();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("resultStatus", blank ? "4000" : "6001");
        result.put("memo", blank ? "Order string is empty" : "Payment is not available in this build");
        result.put("result", "");
        return result;
    }
}
