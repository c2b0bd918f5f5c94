/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk;

public class NFCTag {

    public enum NfcTagTypes {
        NFC_TAG_TYPE_V,
        NFC_TAG_TYPE_4A,
        NFC_TAG_TYPE_4B,
        NFC_TAG_ISO14443SR
    }
}
