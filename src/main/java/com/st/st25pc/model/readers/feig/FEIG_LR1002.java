/*
 * Drives a FEIG LR1002 reader whose configurable items are the antenna output power and the ISO
 * 15693 anticollision enable and time-slot count, held in the CFG3, CFG5 and CFG4 blocks. RF mode
 * parameters are not supported in either direction and throw NOT_IMPLEMENTED. The expected tag
 * response length can be set but not read.
 */
package com.st.st25pc.model.readers.feig;

import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;

/**
 * Specific handling of LR1002 reader
 */
public class FEIG_LR1002 extends FEIG_OBID_ISC_Reader {

	private static final int FEIG_LR1002_MAX_SIZE_TRANSMIT_BYTES = 254; // = 0xFF-1
	private static final int FEIG_LR1002_MAX_SIZE_RECEIVE_BYTES = 312;

	public FEIG_LR1002() {
		// Uses the generic transceive implementation, assigned before initialize() runs.
		mTransceiveInterface = new FEIG_OBID_Generic_TransceiveImplementation(readerHandle, this,
				FEIG_LR1002_MAX_SIZE_TRANSMIT_BYTES, FEIG_LR1002_MAX_SIZE_RECEIVE_BYTES);

		initialize();
	}

	@Override
	public byte[] readConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName) throws STException {
		switch (paramName) {
		case RF_POWER:
			// Unlike the other entries, output power is read and written with the last argument
			// set to true.
			return readConfiguration(CFG3_ADDRESS, "AirInterface.Antenna.HF.No1.OutputPower", true);
		case ISO15693_ANTICOLLISION_ENABLE:
			return readConfiguration(CFG5_ADDRESS, "Transponder.Anticollision.Enable", false);
		case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
			return readConfiguration(CFG4_ADDRESS, "Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", false);
		case MULTI_RF_MODE_SETTING:
		case ISO15693_RF_MODE_SETTING:
		case ISO14443A_RF_MODE_SETTING:
		case ISO14443B_RF_MODE_SETTING:
		case ISO14443SR_RF_MODE_SETTING:
		case EXPECTED_TAG_DATA_RESPONSE_LENGTH:
		default:
			throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}

	@Override
	public void setConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName, byte[] paramValue) throws STException {
		int iParamValue = 0;

		switch (paramName) {
		case RF_POWER:
			// Only 1 to 5 inclusive is accepted. Bytes are signed, so 0x81 reads as -127 and is
			// rejected too. The full array is then written.
			if (paramValue[0] < 1 || paramValue[0] > 5)
				throw new STException(STException.STExceptionCode.INVALID_DATA_PARAM);
			writeConfiguration(CFG3_ADDRESS, "AirInterface.Antenna.HF.No1.OutputPower", paramValue, true);
			break;
		case ISO15693_ANTICOLLISION_ENABLE:
			// Only the first byte is used, sign-extended to int, so paramValue must not be empty.
			iParamValue = paramValue[0];
			writeConfiguration(CFG5_ADDRESS, "Transponder.Anticollision.Enable", iParamValue, false);
			break;
		case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
			iParamValue = paramValue[0];
			writeConfiguration(CFG4_ADDRESS, "Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", iParamValue, false);
			break;
		case EXPECTED_TAG_DATA_RESPONSE_LENGTH:
			// Stored on the transceive interface only; nothing is sent to the reader.
			mTransceiveInterface.setTagResponseLengthInBytes(
					Helper.convert2BytesHexaFormatToInt(paramValue));
			break;
		case MULTI_RF_MODE_SETTING:
		case ISO15693_RF_MODE_SETTING:
		case ISO14443A_RF_MODE_SETTING:
		case ISO14443B_RF_MODE_SETTING:
		case ISO14443SR_RF_MODE_SETTING:
		default:
			throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}
}
