/*
 * Adds nothing to TextInputCallback beyond its type, which lets a handler tell the keytab question
 * apart from other prompts.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks whether to use the default keytab (yes or no), or for the keytab file; a null text means not set.
 */
public class DefaultKeytabTextInputCallback extends TextInputCallback {

    public DefaultKeytabTextInputCallback(String prompt) {
        super(prompt);
    }
}
