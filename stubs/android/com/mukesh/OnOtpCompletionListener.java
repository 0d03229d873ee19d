// Part of the OtpView stand-in (com.mukesh, not served here): told the code once it is complete.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
