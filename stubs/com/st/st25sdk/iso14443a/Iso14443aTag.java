/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk.iso14443a;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 ISO14443-3 and -4 activation of a type A tag, through a reader.
 */
public class Iso14443aTag {

    private static final byte WUPA = 0x52;
    private static final byte SEL_CL1 = (byte) 0x93;
    private static final byte NVB_WHOLE_UID_CLN = 0x70;
    private static final byte CASCADE_TAG = (byte) 0x88;
    private static final byte RATS = (byte) 0xE0;
    private static final byte S_DESELECT = (byte) 0xC2;

    private final RFReaderInterface mReaderInterface;

    public Iso14443aTag(RFReaderInterface readerInterface, byte[] uid) {
        mReaderInterface = readerInterface;
    }

    /**
     Wakes the tag up and selects it: one SELECT a cascade level of its 4, 7 or 10-byte UID.

     @param uid UID, UID0 first.
     @return the answer to the last SELECT, SAK first.
     */
    public byte[] iso14443aSelectTag(byte[] uid) throws STException {
        int cascadeLevels;
        switch (uid.length) {
        case 4:
            cascadeLevels = 1;
            break;
        case 7:
            cascadeLevels = 2;
            break;
        case 10:
            cascadeLevels = 3;
            break;
        default:
            throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
        }

        mReaderInterface.transceive(this, "wupA", new byte[] {WUPA});

        byte[] answer = null;
        int uidOffset = 0;
        for (int level = 1; level <= cascadeLevels; level++) {
            // SEL, NVB, UID CLn (cascade tag and 3 bytes, or the last 4 bytes), BCC
            byte[] frame = new byte[7];
            frame[0] = (byte) (SEL_CL1 + 2 * (level - 1));
            frame[1] = NVB_WHOLE_UID_CLN;
            if (level < cascadeLevels) {
                frame[2] = CASCADE_TAG;
                System.arraycopy(uid, uidOffset, frame, 3, 3);
                uidOffset += 3;
            } else {
                System.arraycopy(uid, uidOffset, frame, 2, 4);
            }
            frame[6] = (byte) (frame[2] ^ frame[3] ^ frame[4] ^ frame[5]);
            answer = mReaderInterface.transceive(this, "select" + level, frame);
        }
        return answer;
    }

    /**
     @param param FSDI and CID.
     @return the ATS.
     */
    public byte[] rats(byte param) throws STException {
        return mReaderInterface.transceive(this, "rats", new byte[] {RATS, param});
    }

    public void iso14443aDeselectTag() throws STException {
        mReaderInterface.transceive(this, "deselect", new byte[] {S_DESELECT});
    }
}
