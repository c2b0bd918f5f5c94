package com.st.st25pc.model.readers.feig;

import com.st.st25sdk.STException;
import com.st.st25sdk.iso14443a.Iso14443aTag;
import com.st.st25sdk.iso14443b.Iso14443bTag;

import de.feig.FEDM.Core.ReaderModule;

/**
 * class that implements the RF Transceive command to be passed to Java objects that handle tag logic.
 *
 */
public class FEIG_OBID_CPR30_TransceiveImplementation extends FEIG_OBID_Generic_TransceiveImplementation {
    protected Iso14443aTag mIso14443aTag;
    protected Iso14443bTag mIso14443bTag;
    private static final byte RFREADER_STATUS_OK = (byte) 0x00;
    private static final byte RFREADER_STATUS_NORESPONSE_RECEIVED = (byte) 0x03;
    private static final byte RFREADER_STATUS_EXCEPTION_ERROR = (byte) 0x0F;

    public FEIG_OBID_CPR30_TransceiveImplementation(ReaderModule feigReaderHandle, FEIG_OBID_ISC_Reader parentHandle, int maxTransmitBuffer, int maxReceiveBuffer) {
        super(feigReaderHandle, parentHandle, maxTransmitBuffer, maxReceiveBuffer);
    }

    @Override
    public byte iso14443aSelectTag(byte[] uid) throws STException {
        mReaderType4ABlockNumber = 0; //Set this to 0 as each tag starts with 0.
        mIso14443aTag = new Iso14443aTag(mParentReaderHandle.getTransceiveInterface(), uid);
        try {
            mIso14443aTag.iso14443aDeselectTag(); //Just to make sure that all is in proper Idle state.
        }
        catch (STException stException) {
            //Fails if the tag was not selected; this is ignored.
        }

        // Only byte 0 of the select reply, the SAK, is used and returned.
        byte sakAnswer =  mIso14443aTag.iso14443aSelectTag(uid)[0];

        // Bit 0x20 of the SAK marks ISO/IEC 14443-4 support, so RATS is sent only to such tags.
        // Other tags stay at layer 3.
        if ((sakAnswer & 0x20) == 0x20) //Now we may trigger RATS
            mIso14443aTag.rats((byte)0x80); //FSDI 8 (256 bytes), CID 0.
        return sakAnswer;
    }

    @Override
    public byte iso14443aDeSelectTag(byte[] uid) throws STException {
        // A new tag object replaces the one kept by select. Unlike the deselect before selecting,
        // a failure here is passed on.
        mIso14443aTag = new Iso14443aTag(mParentReaderHandle.getTransceiveInterface(), uid);
        mIso14443aTag.iso14443aDeselectTag();
        return RFREADER_STATUS_OK;
    }

    @Override
    public byte iso14443bSelectTag(byte[] pupi) throws STException {
        mReaderType4ABlockNumber = 0; //Set this to 0 as each tag starts with 0.
        mIso14443bTag = new Iso14443bTag(mParentReaderHandle.getTransceiveInterface(), pupi);
        try {
            mIso14443bTag.iso14443bDeselectTag(); //Just to make sure that all is in proper Idle state.
        }
        catch (STException stException) {
            //Fails if the tag was not selected; this is ignored.
        }

        // The select reply is not checked. OK is returned whenever no STException is thrown.
        mIso14443bTag.iso14443bSelectTag(pupi);
        return RFREADER_STATUS_OK;
    }

    @Override
    public byte iso14443bDeSelectTag(byte[] pupi) throws STException {
        mIso14443bTag = new Iso14443bTag(mParentReaderHandle.getTransceiveInterface(), pupi);
        mIso14443bTag.iso14443bDeselectTag();
        return RFREADER_STATUS_OK;
    }

}
