/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk;

import java.util.List;

import com.st.st25sdk.NFCTag.NfcTagTypes;

/**
 Interface through which the tag classes exchange with a NFC reader.
 */
public interface RFReaderInterface {

    enum InventoryMode {
        NFC_TYPE_5,
        NFC_TYPE_4A,
        NFC_TYPE_4B,
        NFC_ISO14443SR
    }

    enum TransceiveMode {
        NORMAL,
        SILENT,
        RECORD,
        EVAL,
        EVAL_RECORD,
        ISO14443A_TRANSPARENT,
        ISO14443B_TRANSPARENT
    }

    List<byte[]> inventory(InventoryMode mode) throws STException;

    NfcTagTypes decodeTagType(byte[] uid) throws STException;

    int getIndex(byte[] uid) throws STException;

    String[] getTechList(byte[] uid);

    byte[] transceive(Object obj, String commandName, byte[] data) throws STException;

    int getMaxTransmitLengthInBytes();

    int getMaxReceiveLengthInBytes();

    void setTransceiveMode(TransceiveMode mode);

    TransceiveMode getTransceiveMode();

    List<byte[]> getTransceivedData();

    byte[] getLastTransceivedData();

    byte iso14443aSelectTag(byte[] uid) throws STException;

    byte iso14443aDeSelectTag(byte[] uid) throws STException;

    byte iso14443bSelectTag(byte[] pupi) throws STException;

    byte iso14443bDeSelectTag(byte[] pupi) throws STException;

    void setTagResponseLengthInBytes(int responseDataBytesNumber);
}
