/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk;

public class STException extends Exception {

    public enum STExceptionCode {
        NOT_IMPLEMENTED,
        NOT_SUPPORTED,
        INVALID_DATA,
        INVALID_DATA_PARAM,
        RFREADER_FAILURE,
        RFREADER_NO_RESPONSE,
        CRC_ERROR,
        TRANSCEIVE_EVAL_MODE
    }

    private final STExceptionCode mError;

    public STException(STExceptionCode error) {
        super(error.toString());
        mError = error;
    }

    /**
     @param data the bytes that go with the error (i.e. the request not sent in EVAL mode)
     */
    public STException(STExceptionCode error, byte[] data) {
        super(error + " " + Helper.convertByteArrayToHexString(data));
        mError = error;
    }

    public STExceptionCode getError() {
        return mError;
    }
}
