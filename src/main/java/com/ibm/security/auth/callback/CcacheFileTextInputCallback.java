/*
 * Adds no behaviour to TextInputCallback; its type alone tells a handler which answer to give.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

/**
 * Asks for the URL of a credentials cache; a null text means not set.
 */
public class CcacheFileTextInputCallback extends TextInputCallback {

    public CcacheFileTextInputCallback(String prompt) {
        super(prompt);
    }
}
