/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk.iso14443b;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 ISO14443-3 and -4 activation of a type B tag, through a reader.
 */
public class Iso14443bTag {

    private static final byte ATTRIB = 0x1D;
    private static final byte ATTRIB_PARAM1_DEFAULT_TIMINGS = 0x00;
    private static final byte ATTRIB_PARAM2_FSDI_256_106KBPS = 0x08;
    private static final byte ATTRIB_PARAM3_ISO14443_4 = 0x01;
    private static final byte ATTRIB_PARAM4_CID_0 = 0x00;
    private static final byte S_DESELECT = (byte) 0xC2;

    private final RFReaderInterface mReaderInterface;

    public Iso14443bTag(RFReaderInterface readerInterface, byte[] pupi) {
        mReaderInterface = readerInterface;
    }

    /**
     Selects the tag of this PUPI with an ATTRIB.

     @return the answer to ATTRIB.
     */
    public byte[] iso14443bSelectTag(byte[] pupi) throws STException {
        byte[] frame = new byte[] {ATTRIB, 0, 0, 0, 0, ATTRIB_PARAM1_DEFAULT_TIMINGS,
                ATTRIB_PARAM2_FSDI_256_106KBPS, ATTRIB_PARAM3_ISO14443_4, ATTRIB_PARAM4_CID_0};
        System.arraycopy(pupi, 0, frame, 1, 4);
        return mReaderInterface.transceive(this, "attriB", frame);
    }

    public void iso14443bDeselectTag() throws STException {
        mReaderInterface.transceive(this, "deselect", new byte[] {S_DESELECT});
    }
}
