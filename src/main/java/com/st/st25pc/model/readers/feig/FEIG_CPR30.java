/*
 * Drives a FEIG CPR30 reader: it maps the generic reader configuration parameters onto named
 * entries of the CFG3, CFG4 and CFG5 configuration blocks, and switches between ISO 14443 A/B and
 * ISO 15693 operation. setMode reads the HF driver entry, rewrites its driver-selection bits, and
 * writes it back through setConfigurationParameter. It then reads the entry again to confirm the
 * write before recording the new mode. Data transfers use a CPR30-specific transceive
 * implementation built in the constructor.
 */
package com.st.st25pc.model.readers.feig;

import java.util.Arrays;

import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.Helper;
import com.st.st25sdk.STException;

/**
 * Specific handling of CPR30 reader
 */
public class FEIG_CPR30 extends FEIG_OBID_ISC_Reader {

	/**
	 * Frame size limits passed once to the transceive implementation in the constructor.
	 */
	private static final int FEIG_CPR30_MAX_SIZE_TRANSMIT_BYTES = 254; // = 0xFF-1
	private static final int FEIG_CPR30_MAX_SIZE_RECEIVE_BYTES = 312;

	public FEIG_CPR30() {
		// The transceive interface is assigned before initialize() runs, so it is already in place
		// during that setup.
		mTransceiveInterface = new FEIG_OBID_CPR30_TransceiveImplementation(readerHandle, this,
				FEIG_CPR30_MAX_SIZE_TRANSMIT_BYTES, FEIG_CPR30_MAX_SIZE_RECEIVE_BYTES);

		initialize();
	}

	@Override
	public byte[] readConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName) throws STException {
		// Each supported parameter maps to a block address and a named entry. ISO 14443 B and SR
		// share the TypeB entry. RF_POWER, EXPECTED_TAG_DATA_RESPONSE_LENGTH and any other value
		// throw NOT_IMPLEMENTED.
		switch (paramName) {
		case MULTI_RF_MODE_SETTING:
			return readConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.Drivers", false);
		case ISO15693_RF_MODE_SETTING:
			return readConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_15693", false);
		case ISO14443A_RF_MODE_SETTING:
			return readConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_14443_TypeA", false);
		case ISO14443B_RF_MODE_SETTING:
		case ISO14443SR_RF_MODE_SETTING:
			return readConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_14443_TypeB", false);
		case ISO15693_ANTICOLLISION_ENABLE:
			return readConfiguration(CFG5_ADDRESS, "Transponder.Anticollision.Enable", false);
		case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
			return readConfiguration(CFG4_ADDRESS, "Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", false);
		case RF_POWER:
		default:
			throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}

	@Override
	public void setConfigurationParameter(ReaderInterface.RFReaderConfigParam paramName, byte[] paramValue) throws STException {
		int iParamValue = 0;

		switch (paramName) {
		case MULTI_RF_MODE_SETTING:
			// The whole array is written for the driver entry. The single-value cases below send
			// only paramValue[0], so an empty array fails there with
			// ArrayIndexOutOfBoundsException.
			writeConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.Drivers", paramValue, false);
			break;
		case ISO15693_RF_MODE_SETTING:
			// The byte is sign-extended when widened to int, so 0x80 is passed on as -128, not
			// 128.
			iParamValue = paramValue[0];
			writeConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_15693", iParamValue, false);
			break;
		case ISO14443A_RF_MODE_SETTING:
			iParamValue = paramValue[0];
			writeConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_14443_TypeA", iParamValue, false);
			break;
		case ISO14443B_RF_MODE_SETTING:
		case ISO14443SR_RF_MODE_SETTING:
			iParamValue = paramValue[0];
			writeConfiguration(CFG3_ADDRESS, "Transponder.Driver.HF.ISO_14443_TypeB", iParamValue, false);
			break;
		case ISO15693_ANTICOLLISION_ENABLE:
			iParamValue = paramValue[0];
			writeConfiguration(CFG5_ADDRESS, "Transponder.Anticollision.Enable", iParamValue, false);
			break;
		case ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING:
			iParamValue = paramValue[0];
			writeConfiguration(CFG4_ADDRESS, "Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", iParamValue, false);
			break;
		case EXPECTED_TAG_DATA_RESPONSE_LENGTH:
			// Nothing is written to the reader here: the two-byte value is converted by Helper and
			// stored on the transceive interface as the expected tag response length.
			mTransceiveInterface.setTagResponseLengthInBytes(
					Helper.convert2BytesHexaFormatToInt(paramValue));
			break;
		case RF_POWER:
		default:
			throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
		}
	}

	@Override
	public byte setMode(ReaderInterface.RFReaderMode isoMode) throws STException {
		// Check if already configured in the right mode
		if (getCurrentReaderMode() == isoMode) {
			return 1;
		}

		// Switch reader mode
		byte[] paramCFG3 = readConfigurationParameter(ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING);// "Transponder.Driver.HF.Drivers"
		byte newParam;
		switch (isoMode) {
		case READER_MODE_FIELD_OFF:
			// Field off only stops the RF field. paramCFG3 stays as it was read, so the check
			// below compares it with a fresh read of the same entry.
			setRfOff();
			break;
		case READER_MODE_ISO14443_A_MODE:
			setRfOn();
			// Mask 0xC7 clears bits 3 to 5 (0x38) and keeps the rest. For example, 0x3F becomes
			// 0x07, and OR 0x10 then gives 0x17. paramCFG3 must hold at least two bytes.
			paramCFG3[1] &= 0xC7; // clear the driver selection bits
			newParam = 0x10;// ISO_14443_TypeA driver
			paramCFG3[1] |= newParam;
			setConfigurationParameter(ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING, paramCFG3);
			break;
		case READER_MODE_ISO14443_B_MODE:
		case READER_MODE_ISO14443_SR_MODE:
			setRfOn();
			paramCFG3[1] &= 0xC7; // clear the driver selection bits
			newParam = 0x20;// ISO_14443_TypeB driver
			paramCFG3[1] |= newParam;
			setConfigurationParameter(ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING, paramCFG3);
			break;
		case READER_MODE_ISO15693_MODE:
			setRfOn();
			paramCFG3[1] &= 0xC7; // clear the driver selection bits
			newParam = 0x08;// ISO_15693 driver
			paramCFG3[1] |= newParam;
			setConfigurationParameter(ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING, paramCFG3);
			break;
		// Unlisted modes change nothing but still go through the read-back check below.
		default:
			break;
		}
		System.out.println("Switching to: " + isoMode.toString());
		// The driver entry is read again and compared as a whole array. Only a match updates the
		// cached mode and returns 1; otherwise 0 is returned and the cached mode keeps its old
		// value.
		if (Arrays.equals(paramCFG3, readConfigurationParameter(ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING))) {
			setCurrentReaderMode(isoMode);
			return 1;
		} else {
			return 0;
		}
	}

}
