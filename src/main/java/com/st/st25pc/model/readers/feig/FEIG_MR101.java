/*
 * Drives a FEIG MR101 reader. Its only reader-side setting is the ISO 15693 inventory time-slot
 * count in the CFG4 block; the expected tag response length is also accepted and is kept on the
 * generic transceive implementation. Every other parameter, including RF power and the multi-mode
 * setting that reach the default branch, throws NOT_IMPLEMENTED.
 */
package com.st.st25pc.model.readers.feig;

import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;

public class FEIG_MR101 extends FEIG_OBID_ISC_Reader {
	
	/**
	 * The 35-byte transmit and 128-byte receive limits are passed once to the transceive
	 * implementation.
	 */
	private static final int FEIG_MR101_MAX_SIZE_TRANSMIT_BYTES = 35; 
	private static final int FEIG_MR101_MAX_SIZE_RECEIVE_BYTES  = 128;
	
	public FEIG_MR101() {
		mTransceiveInterface = new FEIG_OBID_Generic_TransceiveImplementation(
				readerHandle, this,
				FEIG_MR101_MAX_SIZE_TRANSMIT_BYTES,
				FEIG_MR101_MAX_SIZE_RECEIVE_BYTES);
		
		initialize();
	}

	@Override
	public byte[] readConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName) throws STException {
		// Only the time-slot count can be read; the expected response length is write-only and
		// throws here.
		switch(paramName){
			case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
				return readConfiguration(CFG4_ADDRESS,"Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", false);
			case ISO15693_RF_MODE_SETTING:
			case ISO14443A_RF_MODE_SETTING:
			case ISO14443B_RF_MODE_SETTING:
			case ISO14443SR_RF_MODE_SETTING:
			case ISO15693_ANTICOLLISION_ENABLE:
			case EXPECTED_TAG_DATA_RESPONSE_LENGTH:
			default:
				throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}

	@Override
	public void setConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName, byte[] paramValue) throws STException {
		int iParamValue = 0;
		
		switch(paramName){
			case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
				// paramValue must hold at least one byte. Only the first byte is sent,
				// sign-extended to int.
				iParamValue = paramValue[0];
				writeConfiguration(CFG4_ADDRESS,"Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", iParamValue, false);
				break;
			case EXPECTED_TAG_DATA_RESPONSE_LENGTH:
				// Converted from two bytes and stored on the transceive interface, with no
				// configuration write.
				mTransceiveInterface.setTagResponseLengthInBytes(Helper.convert2BytesHexaFormatToInt(paramValue));
				break;
			case ISO15693_RF_MODE_SETTING:
			case ISO14443A_RF_MODE_SETTING:
			case ISO14443B_RF_MODE_SETTING:
			case ISO14443SR_RF_MODE_SETTING:
			case ISO15693_ANTICOLLISION_ENABLE:
			default:
				throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}
	
}
