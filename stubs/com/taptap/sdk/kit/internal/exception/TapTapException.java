// Stand-in for the TapTap SDK (not served by any registry here).
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
    public TapTapException(String message) { super(message); }
}
