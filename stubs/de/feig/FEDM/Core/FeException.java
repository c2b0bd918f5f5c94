/*
 * Stand-in for FEIG's OBID SDK (de.feig.FEDM.Core) and a reader on USB, written from the calls
 * of the reader layer; it is not FEIG's code.
 */
package de.feig.FEDM.Core;

public class FeException extends Exception {

    private final int mErrorCode;

    public FeException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
