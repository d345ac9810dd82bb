/*
 * Wraps AndroidX BiometricPrompt so a FragmentActivity can ask the user to authenticate and
 * receive the outcome through its own BiometricCallbacks listener. The constructor only stores the
 * activity, executor and listener. The prompt and its dialog settings are built on the first
 * authenticate() call and reused after that. The static check tells callers whether the device can
 * authenticate before they show the prompt.
 */
package com.ixvavik.mobile.android.mobileportal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricFingerClass {
    private FragmentActivity activity;

    private Executor executor;

    private BiometricPrompt.PromptInfo promptInfo;

    private BiometricPrompt biometricPrompt;

    /**
     * Passes every prompt result unchanged to biometricCallbacks. That field is read when a result
     * arrives, not when this object is created, so declaring it further down causes no problem.
     */
    private BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            biometricCallbacks.onAuthenticationError(errorCode, errString);
        }

        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            biometricCallbacks.onAuthenticationSucceeded(result);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            biometricCallbacks.onAuthenticationFailed();
        }
    };


    private BiometricCallbacks biometricCallbacks;

    /**
     * No null checks happen here, so a null activity, executor or listener only fails later, in
     * authenticate() or when a result is delivered.
     */
    public BiometricFingerClass(FragmentActivity activity, Executor executor, BiometricCallbacks biometricCallbacks) {
        this.biometricCallbacks = biometricCallbacks;
        this.activity = activity;
        this.executor = executor;
    }

    /**
     * Both objects are built lazily and cached, so repeated calls reuse one prompt and one set of
     * title and subtitle strings.
     */
    public void authenticate() {
        if (biometricPrompt == null) {
            biometricPrompt = new BiometricPrompt(activity,
                    executor, callback);
        }
        if (promptInfo == null) {
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getApplicationContext().getString(R.string.finger_print_auth_title))
                    .setSubtitle(activity.getApplicationContext().getString(R.string.finger_print_auth_subtitle))
                    .setConfirmationRequired(true)
                    .setDeviceCredentialAllowed(true)
                    .build();
        }
        biometricPrompt.authenticate(promptInfo);
    }

    public interface BiometricCallbacks {
        void onAuthenticationError(int errorCode, @NonNull CharSequence errString);

        void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result);

        void onAuthenticationFailed();
    }


    public static boolean isFingerPrintSupported(Context context){
      // canAuthenticate() gives BIOMETRIC_SUCCESS only when biometric hardware is present and at
      // least one biometric is enrolled, so any other status returns false.
      return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
