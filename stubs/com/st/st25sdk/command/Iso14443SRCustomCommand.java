/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk.command;

import java.io.ByteArrayOutputStream;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 Commands of the ISO14443 SR tags (SRI, SRIX, SRT), sent through a reader.
 */
public class Iso14443SRCustomCommand {

    private static final byte INITIATE = 0x06;
    private static final byte PCALL16 = 0x04;
    private static final byte SELECT = 0x0E;
    private static final byte GET_UID = 0x0B;
    private static final int NUMBER_OF_SLOTS = 16;

    private final RFReaderInterface mReaderInterface;

    public Iso14443SRCustomCommand(RFReaderInterface readerInterface) {
        mReaderInterface = readerInterface;
    }

    /**
     Runs one anticollision round: INITIATE, then PCALL16 (slot 0) and the SLOT MARKER of slots 1 to 15.

     @return the chip IDs that answered alone in their slot.
     @throws STException RFREADER_NO_RESPONSE if no tag answers INITIATE.
     */
    public byte[] anticollisionIso14443SR() throws STException {
        try {
            mReaderInterface.transceive(this, "initiate", new byte[] {INITIATE, 0x00});
        } catch (STException e) {
            // Several tags answering at once give a CRC error: they are sorted out in the slots
            if (e.getError() != STException.STExceptionCode.CRC_ERROR) {
                throw e;
            }
        }

        ByteArrayOutputStream chipIds = new ByteArrayOutputStream();
        for (int slot = 0; slot < NUMBER_OF_SLOTS; slot++) {
            try {
                byte[] answer = (slot == 0)
                        ? mReaderInterface.transceive(this, "pcall16", new byte[] {INITIATE, PCALL16})
                        : mReaderInterface.transceive(this, "slotMarker", new byte[] {(byte) ((slot << 4) | INITIATE)});
                if (answer.length > 0) {
                    chipIds.write(answer[0]);
                }
            } catch (STException e) {
                // An empty slot gives no response and a collision a CRC error
                if ((e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE)
                        && (e.getError() != STException.STExceptionCode.CRC_ERROR)) {
                    throw e;
                }
            }
        }
        return chipIds.toByteArray();
    }

    /** Selects the tag of this chip ID. */
    public void select(byte chipId) throws STException {
        mReaderInterface.transceive(this, "select", new byte[] {SELECT, chipId});
    }

    /** @return the 8-byte UID of the selected tag, as the tag sends it. */
    public byte[] getUid() throws STException {
        return mReaderInterface.transceive(this, "getUid", new byte[] {GET_UID});
    }
}
