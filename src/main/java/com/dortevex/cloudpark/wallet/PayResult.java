package com.dortevex.cloudpark.wallet;

import java.util.Map;

/**
 * Reads the map that Alipay's PayTask.payV2 returns. resultStatus is the outcome code ("9000"
 * paid, "8000" being confirmed, anything else failed), result the signed result string and memo
 * the message that goes with the status. A missing key reads as null.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
