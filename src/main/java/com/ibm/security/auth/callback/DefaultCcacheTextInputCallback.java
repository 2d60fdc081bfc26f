/*
 * Adds nothing to TextInputCallback; handlers recognise it by type, and LoginExample leaves it
 * unanswered.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks whether to use the default credentials cache (yes or no); a null text means not set.
 */
public class DefaultCcacheTextInputCallback extends TextInputCallback {

    public DefaultCcacheTextInputCallback(String prompt) {
        super(prompt);
    }
}
