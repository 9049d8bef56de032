/*
 * Wraps a Xiaomi pay result code, where 0 counts as success and anything else as failure; toString
 * reduces this to "Success" or "Failed".
 */
package com.eldatec.libs.billing.xiaomi;

public class MiPurchaseResult {
    
    int mResponse;

    public MiPurchaseResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
    
    @Override
    public String toString() {
        return isSuccess() ? "Success" : "Failed";
    }
}
