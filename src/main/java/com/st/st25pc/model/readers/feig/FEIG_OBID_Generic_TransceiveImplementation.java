/*
 * Implements the SDK's RF reader interface on top of a reader module: it lists tags in the field,
 * records which tag type each UID belongs to, and passes raw tag commands through the reader's
 * transparent protocols (0xBD in ISO14443A mode, 0xBE in ISO14443B and SR modes, 0xBF in the
 * ISO15693 modes). For each command, transceive builds the request bytes, computeResponseLength
 * estimates the reply size in bits, and prepareTransparentRequest prefixes a mode-specific hex
 * header before sending. The reply then goes through parseTransparentResponse and
 * parseReaderResponse, which check the reader status, strip CRC bytes and handle ISO14443-4 block
 * framing, waiting-time extensions and chaining. State carries over between calls: inventory fills
 * the UID-to-type map that decodeTagType reads, the I-block number toggles across transceive
 * calls, and setTagResponseLengthInBytes applies only to the next transceive.
 */
package com.st.st25pc.model.readers.feig;

import com.st.st25pc.model.readers.ReaderInterface.RFReaderMode;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag;
import com.st.st25sdk.NFCTag.NfcTagTypes;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.command.Iso14443SRCustomCommand;

import de.feig.FEDM.Core.FeException;
import de.feig.FEDM.Core.ReaderModule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Every protocol choice in this class follows the current RF mode held by the parent reader, so
 * that mode must be set (for example through decodeTagType) before transceive is called.
 */
public class FEIG_OBID_Generic_TransceiveImplementation implements RFReaderInterface {
	
	/**
	 * Reader module whose ICmd sends protocol frames and whose IHmTable holds the records produced
	 * by the last 0xB0 inventory.
	 */
	protected ReaderModule mReaderHandle;
	/**
	 * Parent reader that supplies the current RF mode read throughout, and whose mode
	 * decodeTagType changes.
	 */
	protected FEIG_OBID_ISC_Reader mParentReaderHandle;	
	/**
	 * Recreated on each SR anticollision and bound to the parent's transceive interface, so its
	 * frames come back through transceive in SR mode.
	 */
	protected Iso14443SRCustomCommand mIso14443BSTCmd;
	/**
	 * SILENT turns off console logging, RECORD and EVAL_RECORD store each request, EVAL throws
	 * before anything is sent, EVAL_RECORD never sends, and the two TRANSPARENT modes skip PCB
	 * handling.
	 */
	protected TransceiveMode transceiveMode = TransceiveMode.NORMAL;
	/**
	 * Requests stored in RECORD and EVAL_RECORD modes; cleared whenever one of those modes is set
	 * again.
	 */
	protected List<byte[]> mTransceivedData;
	/**
	 * Reader buffer sizes from the constructor; the getMax methods report them minus a fixed
	 * overhead.
	 */
	protected int mMaxReceiveBuffer = 0;
	protected int mMaxTransmitBuffer = 0;
	/**
	 * Keys are hex strings of UIDs, filled by inventory and read by decodeTagType; entries are
	 * added here but never removed.
	 */
	protected HashMap<String, NfcTagTypes> uidTagTypeMap = new HashMap<String, NfcTagTypes>();
	/**
	 * One-shot reply size in bytes set by setTagResponseLengthInBytes; 0 means no override, and
	 * computeResponseLength resets it to 0 after using it.
	 */
	protected int mTagResponseDataBytesNumber= 0;
	/**
	 * Current ISO14443-4 block number bit (0 or 1), ORed into the I-block PCB 0x02; activation
	 * commands reset it to 0 and parseTransparentResponse flips it.
	 */
	protected byte mReaderType4ABlockNumber= 0;


	/* ISO14443 definitions */
	protected static final boolean COMPUTE_CRC = true;
	/**
	 * UID lengths accepted by getIndex for ISO14443A records; a 10-byte UID is rejected there.
	 */
	private static final byte ISO14443A_4BYTES_UID_SIZE = 4;
	private static final byte ISO14443A_7BYTES_UID_SIZE = 7;
	private static final byte ISO14443A_10BYTES_UID_SIZE = 10;
	/**
	 * A first response byte with both top bits set is treated as an S-block.
	 */
	private static final byte ISO14443A_SBLOCK_MASK = (byte) 0xC0;
	/**
	 * PCB bit that tells the reader more chained blocks follow.
	 */
	private static final byte ISO14443A_CHAINING_MASK = (byte) 0x10;
	/**
	 * PCB bit holding the block number, compared against mReaderType4ABlockNumber.
	 */
	private static final byte ISO14443A_BITNUMBER_MASK = (byte) 0x01;
	/**
	 * R(ACK) PCB base; the block number bit is ORed in before sending.
	 */
	private static final byte ISO14443A_RBLOCK_PCB_ACK = (byte) 0xA2;	
	/**
	 * Compared after clearing the bits in 0x0D, so several PCB variants count as a WTX request.
	 */
	private static final byte ISO14443A_SBLOCK_PCB_WTX = (byte) 0xF2;

	/* FEIG definitions */
	protected static final String FEIG_STX = "02";
	/**
	 * Trailing bytes removed from every ISO15693 reply in parseReaderResponse.
	 */
	protected static final int ISO_15693_CRC_SIZE = 2;
	/**
	 * Subtracted from both buffer sizes in every RF mode, not only ISO15693.
	 */
	protected static final int ISO_15693_OVERHEAD_SIZE_IN_BYTES = 4; // in bytes

	// TODO : check value if needed
	protected static final int ISO_14443A_CRC_SIZE = 2; // in bytes
	protected static final int ISO_14443B_CRC_SIZE = 2; // in bytes

	/**
	 * Response timing byte that opens the 0xBF header; writes, locks, password and similar
	 * commands use FEIG_MODE_WRITE instead.
	 */
	protected static final String FEIG_MODE_READ = "01";
	protected static final String FEIG_MODE_WRITE = "02";
	protected static final String FEIG_MODE_INVENTORY_16_SLOTS = "04";
	/**
	 * Delay bytes appended to the 0xBF header, MSB first, after the length.
	 */
	protected static final String FEIG_CMD_RSP_DELAY_LSB = "1F";
	protected static final String FEIG_CMD_RSP_DELAY_MSB = "02";
	/**
	 * Status codes compared with the reader's last status in parseReaderResponse; the ISO error
	 * code makes it decode the second response byte.
	 */
	protected static final int FEIG_STATUS_OK = 0;
	protected static final int FEIG_STATUS_ISO_ERROR = 149;
	protected static final int FEIG_STATUS_NO_TAG = 1;
	protected static final int FEIG_STATUS_CRC_ERROR = 2;
	protected static final int FEIG_STATUS_WRITE_ERROR = 3;
	protected static final int FEIG_STATUS_ADDRESS_ERROR = 4;
	protected static final int FEIG_STATUS_WRONG_TAG_ERROR = 5;

	/**
	 * First byte of the 0xBD header: short frames for REQA and WUPA, standard frames otherwise.
	 */
	protected static final String FEIG_0xBD_MODE_SHORT_FRAME = "00";
	protected static final String FEIG_0xBD_MODE_STANDARD_FRAME = "01";
	protected static final String FEIG_0xBD_MODE_BIT_ORIENTED_FRAME = "02";
	protected static final String FEIG_0xBD_MODE_BIT_ORIENTED_FRAME_VARIABLE_BITRATES = "03";

	protected static final String FEIG_0xBD_TX_SETTING_106kB = "00";
	protected static final String FEIG_0xBD_TX_SETTING_212kB = "01";
	protected static final String FEIG_0xBD_TX_SETTING_424kB = "02";
	protected static final String FEIG_0xBD_TX_SETTING_848kB = "03";

	protected static final String FEIG_0xBD_RX_SETTING_106kB = "00";
	protected static final String FEIG_0xBD_RX_SETTING_212kB = "01";
	protected static final String FEIG_0xBD_RX_SETTING_424kB = "02";
	protected static final String FEIG_0xBD_RX_SETTING_848kB = "03";

	/**
	 * Timeout byte placed after the length in the 0xBD header.
	 */
	protected static final String FEIG_0xBD_TIMEOUT_FWI = "89";

	/**
	 * Last 0xBD header byte: REQA, WUPA, HLTA and anticollision frames go without CRC, the rest
	 * with CRC.
	 */
	protected static final String FEIG_0xBD_CRC_NOT_ADDED = "01";
	protected static final String FEIG_0xBD_CRC_ADDED = "05";

	/**
	 * Fixed 0xBE header values; B and SR commands all use the same standard frame, timeout and CRC
	 * settings.
	 */
	protected static final String FEIG_0xBE_MODE_STANDARD_FRAME = "00";
	protected static final String FEIG_0xBE_MODE_BIT_ORIENTED_FRAME = "01";
	protected static final String FEIG_0xBE_TIMEOUT_FWI = "89";	
	protected static final String FEIG_0xBE_FRAME_ISO14443B = "2D";
	protected static final String FEIG_0xBE_CRC_ISO14443B = "0C";	
	protected static final String FEIG_0xBE_RX_CRC_ISO14443B = "04";	
	protected static final String FEIG_0xBE_RX_NO_CRC_ISO14443B = "0C";	

	/**
	 * trType values of IHmTable records, used to keep only records matching the requested
	 * inventory mode.
	 */
	protected static final byte FEIG_TAG_TYPE_BYTE_ISO15693 = 0x03;
	protected static final byte FEIG_TAG_TYPE_BYTE_ISO14443A = 0x04;
	protected static final byte FEIG_TAG_TYPE_BYTE_ISO14443B = 0x05;
	
	protected static final byte RFREADER_NO_TAG_DETECTED = (byte) 0xA1;
	protected static final byte RFREADER_CRC_ERROR = (byte) 0xA2;
	protected static final byte RFREADER_WRITE_ERROR = (byte) 0xA3;
	protected static final byte RFREADER_ADDRESS_ERROR = (byte) 0xA4;
	protected static final byte RFREADER_WRONG_TAG_TYPE = (byte) 0xA5;
	
	/* expected response lengths, in bits */
	protected static final int DEFAULT_RESPONSE_LENGTH = 24;
	/**
	 * Base reply lengths in bits, used when the command name matches a key exactly; unknown names
	 * keep 24 bits, and several names are recomputed afterwards from the request bytes.
	 */
	protected static final Map<String,Integer> EXPECTED_RESPONSE_LENGTH = new HashMap<String, Integer>();
	static{
		EXPECTED_RESPONSE_LENGTH.put("getSystemInfo", 136);
		EXPECTED_RESPONSE_LENGTH.put("getSystemInfoVicinity", 144);
		EXPECTED_RESPONSE_LENGTH.put("readSingleBlock", 56);
		EXPECTED_RESPONSE_LENGTH.put("readSignature", 280);
		EXPECTED_RESPONSE_LENGTH.put("readSingleBlockVicinity", 56);
		EXPECTED_RESPONSE_LENGTH.put("extendedReadSingleBlock", 56); 
		EXPECTED_RESPONSE_LENGTH.put("extendedReadMultipleBlock", 56);		
		EXPECTED_RESPONSE_LENGTH.put("readDynConfig", 32);
		EXPECTED_RESPONSE_LENGTH.put("readMsgLength", 32);
		EXPECTED_RESPONSE_LENGTH.put("readConfig", 32);
		EXPECTED_RESPONSE_LENGTH.put("readCfg", 32);
		EXPECTED_RESPONSE_LENGTH.put("checkEHEn", 32);
		EXPECTED_RESPONSE_LENGTH.put("inventory", 96);
		EXPECTED_RESPONSE_LENGTH.put("inventoryRead", 96);
		EXPECTED_RESPONSE_LENGTH.put("initiate", 96);
		EXPECTED_RESPONSE_LENGTH.put("inventoryInitiated", 96);
		EXPECTED_RESPONSE_LENGTH.put("getRandomNumber", 40);
		EXPECTED_RESPONSE_LENGTH.put("enableEAS", 280); 
		// ISO14443A
		EXPECTED_RESPONSE_LENGTH.put("type2_write",4);
		EXPECTED_RESPONSE_LENGTH.put("type2_sectorSelectCmdPacket1",4);
		EXPECTED_RESPONSE_LENGTH.put("type2_sectorSelectCmdPacket2", 4);
	} 

	/**
	 * The transmit and receive sizes are only reported back, minus the overhead, through the
	 * getMax methods.
	 */
	public FEIG_OBID_Generic_TransceiveImplementation(ReaderModule feigReaderHandle, FEIG_OBID_ISC_Reader parentHandle, int maxTransmitBuffer, int maxReceiveBuffer) {
		mReaderHandle = feigReaderHandle;
		mParentReaderHandle = parentHandle;
		mTransceivedData = new ArrayList<byte[]>();
		mMaxReceiveBuffer = maxReceiveBuffer;
		mMaxTransmitBuffer = maxTransmitBuffer;

	}
	
	/**
	 * Looks up the UID's hex string in the map built by inventory, so the caller must pass the UID
	 * bytes in the order they were stored as keys. Unknown UIDs raise INVALID_DATA. For SR, 4A, 4B
	 * and V tags the parent reader is switched to the matching RF mode as a side effect; any other
	 * type is returned with the mode unchanged.
	 */
	@Override
	public NfcTagTypes decodeTagType(byte[] uid) throws STException {
		String uidString = Helper.convertByteArrayToHexString(uid);
		NfcTagTypes tagType = uidTagTypeMap.get(uidString);
		if (tagType == null) {
			throw new STException(STException.STExceptionCode.INVALID_DATA);
		}
		// The mode switch here decides which transparent protocol transceive uses for the commands
		// that follow.
		switch(tagType) {
		case NFC_TAG_ISO14443SR:
			mParentReaderHandle.setMode(RFReaderMode.READER_MODE_ISO14443_SR_MODE); 
			break;
		case NFC_TAG_TYPE_4A:
			mParentReaderHandle.setMode(RFReaderMode.READER_MODE_ISO14443_A_MODE); 
			break;
		case NFC_TAG_TYPE_4B:
			mParentReaderHandle.setMode(RFReaderMode.READER_MODE_ISO14443_B_MODE); 
			break;
		case NFC_TAG_TYPE_V:
			mParentReaderHandle.setMode(RFReaderMode.READER_MODE_ISO15693_MODE); 
			break;
		default:
			break;
		}
		return tagType;
	}

	/**
	 * Scans the inventory records for one whose IDD matches the UID, comparing bytes in a way that
	 * depends on each record's trType. A null UID returns 0 without reading the table, and reader
	 * exceptions become RFREADER_FAILURE.
	 */
	@Override
	public int getIndex(byte[] uid) throws STException {
		int index = 0;

		if (uid != null)
			try {
				for (index = 0; index < (mReaderHandle.IHmTable.getLength()+1); index++) {

				byte trType = mReaderHandle.IHmTable.getItemByIndex(index).trType;
				
				
				// ISO15693 and ISO14443B records are compared byte for byte with the UID as
				// passed.
				if (trType == FEIG_TAG_TYPE_BYTE_ISO15693) {
					if (Arrays.equals(mReaderHandle.IHmTable.getItemByIndex(index).IDD, uid)) {
						return index;
					}

				} else if (trType == FEIG_TAG_TYPE_BYTE_ISO14443A) {
					String uidString = null;
					// ISO14443A IDDs are 8 bytes with the UID right-aligned, so the hex string is
					// left-padded to 16 digits: a 4-byte UID 04A1B2C3 becomes 0000000004A1B2C3 and
					// is compared as 00 00 00 00 04 A1 B2 C3. A 7-byte UID gets one leading zero
					// byte.
					if ((uid.length == ISO14443A_4BYTES_UID_SIZE) || (uid.length == ISO14443A_7BYTES_UID_SIZE)) {
						uidString = StringUtils.leftPad(Helper.convertByteArrayToHexString(uid), 16, "0");					
				} else if (uid.length == ISO14443A_10BYTES_UID_SIZE) {
					// The exception is thrown only when an ISO14443A record is reached, so other
					// record types are still searched first.
					throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
				} else {
					throw new STException(STException.STExceptionCode.NOT_SUPPORTED);
				}

				if (Arrays.equals(mReaderHandle.IHmTable.getItemByIndex(index).IDD, Helper.convertHexStringToByteArray(uidString))) {
					return index;
				}

				} else if (trType == FEIG_TAG_TYPE_BYTE_ISO14443B) {
					if (Arrays.equals(mReaderHandle.IHmTable.getItemByIndex(index).IDD, uid)) {
						return index;
					}
				}
				
			}
		} catch (FeException e) {
			throw new STException(STException.STExceptionCode.RFREADER_FAILURE); // unknown error from the reader
		}

		return index;
	}

	@Override
	public String[] getTechList(byte[] uid) {
		// Always returns an empty array.
		return new String[]{};
	}

	/**
	 * SR mode runs a separate anticollision through SR commands; every other mode runs one 0xB0
	 * reader inventory and keeps the table records whose trType matches the requested mode. A null
	 * reader handle, or a status other than OK, gives an empty list without an exception, while
	 * any exception inside the reader inventory becomes RFREADER_FAILURE. Every UID is returned
	 * with its byte order reversed.
	 */
	@Override
	public List<byte[]> inventory(InventoryMode mode) throws STException {
		int status = -1;
		List<String> detectedTagList = new ArrayList<String>();
		List<byte[]> tagByteArrayList  = new ArrayList<byte[]>();
		
		if (mReaderHandle != null) {
			if (mode == InventoryMode.NFC_ISO14443SR) {
				detectedTagList = anticollisionIso14443sr();
				for (int tag = 0; tag < detectedTagList.size(); tag++) {
					// The SR key is the reversed UID, the same byte order this method returns.
					uidTagTypeMap.put(Helper.convertByteArrayToHexString(Helper.reverseByteArray(
							Helper.convertHexStringToByteArray(detectedTagList.get(tag)))),NFCTag.NfcTagTypes.NFC_TAG_ISO14443SR);
				}
			} else {
				try {
					// Two reader parameters are set before inventory; both calls and the table
					// reset must come before sendProtocol, so the table holds only this
					// inventory's records.
					mReaderHandle.ICmd.setCommandPara(" 03 10 08 00 01 00 00 ", (byte) 0x01);
					mReaderHandle.ICmd.setCommandPara(" 03 10 08 01 01 00 00 ", (byte) 0x00);
					mReaderHandle.IHmTable.reset();
					status = mReaderHandle.ICmd.sendProtocol((byte) 0xB0);
					if (status == FEIG_STATUS_OK) {
						// The actual IDD of the tag is always hold in the tag record but depends on the
						// resolution of the anticollision (7 or 4 bytes)
						for (int i = 0; i < mReaderHandle.IHmTable.getLength(); i++) {
							byte trType = mReaderHandle.IHmTable.getItemByIndex(i).trType;
		
							if ((mode == InventoryMode.NFC_TYPE_5) && (trType == FEIG_TAG_TYPE_BYTE_ISO15693)) {
								byte[] uidArray = mReaderHandle.IHmTable.getItemByIndex(i).IDD;
								detectedTagList.add(Helper.convertByteArrayToHexString(uidArray));
								// The ISO15693 key is the hex of the IDD as read, without
								// reversal.
								uidTagTypeMap.put(Helper.convertByteArrayToHexString(uidArray),NFCTag.NfcTagTypes.NFC_TAG_TYPE_V);
		
							} else if ((mode == InventoryMode.NFC_TYPE_4A) && (trType == FEIG_TAG_TYPE_BYTE_ISO14443A)) {
								// Worked case: with an 8-byte IDD and low bits 0, bytes 4 to 7
								// form the UID; with low bits 1, bytes 1 to 7; any other value
								// keeps the whole IDD.
								byte uidCascadeLevel = mReaderHandle.IHmTable.getItemByIndex(i).optInfo;
								byte[] uidArray;
								// The 2 LSB bits of optInfo give the UID cascade level
								if ((uidCascadeLevel & 0x03) == 0) // 4 bytes UID
								{
									uidArray = Arrays.copyOfRange(mReaderHandle.IHmTable.getItemByIndex(i).IDD, 4, 8);
								} else if ((uidCascadeLevel & 0x03) == 1) // 7 bytes UID
								{
									uidArray = Arrays.copyOfRange(mReaderHandle.IHmTable.getItemByIndex(i).IDD, 1, 8);
								} else /* 10 bytes UID */
								{
									uidArray = mReaderHandle.IHmTable.getItemByIndex(i).IDD;
								}
								detectedTagList.add(Helper.convertByteArrayToHexString(uidArray));
								// The key is reversed here, so it matches the byte array this
								// method returns for the tag.
								uidTagTypeMap.put(Helper.convertByteArrayToHexString(Helper.reverseByteArray(uidArray)),NFCTag.NfcTagTypes.NFC_TAG_TYPE_4A);
		
							} else if ((mode == InventoryMode.NFC_TYPE_4B) && (trType == FEIG_TAG_TYPE_BYTE_ISO14443B)) {
								// ISO14443B UIDs are the last four of the IDD's eight bytes; the
								// key is stored reversed like the returned value.
								byte[]uidArray = Arrays.copyOfRange(mReaderHandle.IHmTable.getItemByIndex(i).IDD, 4, 8);
								detectedTagList.add(Helper.convertByteArrayToHexString(uidArray));
								uidTagTypeMap.put(Helper.convertByteArrayToHexString(Helper.reverseByteArray(uidArray)),NFCTag.NfcTagTypes.NFC_TAG_TYPE_4B);
							}								
						}
					} 
				} catch (Exception e) {
					throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
				}
				
			}	
		}
		// reverse UID
		for (String uid : detectedTagList) {
			byte[] uidArray = Helper.reverseByteArray(Helper.convertHexStringToByteArray(uid)); 
			tagByteArrayList.add(uidArray);
			
		}
		return tagByteArrayList;
	}

	/**
	 * Gets the chip IDs with the SR anticollision, then selects each chip and reads its UID as
	 * hex. A no-response error means no tags and yields an empty list, other errors are rethrown,
	 * and chips whose select or UID read fails are skipped.
	 */
	private List<String> anticollisionIso14443sr() throws STException {
		byte[] chipIdArray = null;
		List<String> detectedTagList = new ArrayList<String>();

		mIso14443BSTCmd = new Iso14443SRCustomCommand(mParentReaderHandle.getTransceiveInterface());
		try {
			chipIdArray = mIso14443BSTCmd.anticollisionIso14443SR();
		} catch (STException e) {
			if (e.getError() != STException.STExceptionCode.RFREADER_NO_RESPONSE) {
				throw e;
			}
		}

		if (chipIdArray != null) {
			for (int tag = 0; tag < chipIdArray.length; tag++) {
				try {
					mIso14443BSTCmd.select(chipIdArray[tag]);
					detectedTagList.add(Helper.convertByteArrayToHexString(mIso14443BSTCmd.getUid()));

				} catch (STException e) {
					// do nothing
				}
			}
		}
		return detectedTagList;
	}

	/**
	 * Builds the request for the current mode, logs or records it according to transceiveMode,
	 * sends it through the mode's transparent protocol and returns the parsed tag reply. The
	 * response length is computed first, so a pending setTagResponseLengthInBytes value is
	 * consumed even when EVAL mode throws.
	 */
	@Override
	public byte[] transceive(Object obj, String commandName, byte[] data) throws STException {
		String response = "";
		// Sized one byte larger than data to leave room for a PCB; the branches that pass data
		// unchanged replace it with a plain copy.
		byte[] request = new byte[data.length+1];
		byte[] dataArray = null;
		int respLength = computeResponseLength(data, commandName);
		
		// In ISO14443A mode, transparent requests and anticollision, type2 and S/R-block commands
		// go out unchanged; activation commands also reset the block number to 0.
		if (mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE) {
			if (transceiveMode == TransceiveMode.ISO14443A_TRANSPARENT) {
				request = Arrays.copyOf(data, data.length);
			}
			else if (commandName.equalsIgnoreCase("reqA") || commandName.equalsIgnoreCase("hltA") || commandName.equalsIgnoreCase("wupA") || 
					commandName.equalsIgnoreCase("anticol1") || commandName.equalsIgnoreCase("select1") ||
					commandName.equalsIgnoreCase("anticol2") || commandName.equalsIgnoreCase("select2") ||
					commandName.equalsIgnoreCase("anticol3") || commandName.equalsIgnoreCase("select3") ||
					commandName.equalsIgnoreCase("rats") || commandName.equalsIgnoreCase("pps")) {
					mReaderType4ABlockNumber = 0;
					request = Arrays.copyOf(data, data.length);

			} 
			else if (commandName.equalsIgnoreCase("type2_read") || commandName.equalsIgnoreCase("type2_write")|| commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket1")
					|| commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket2") || commandName.toUpperCase().contains("DESELECT") || commandName.toUpperCase().contains("SWTX") || commandName.toUpperCase().contains("ACK")) {
				request = Arrays.copyOf(data, data.length); 

			} else {
				// add pcb by following the toggle algorithm
				System.arraycopy(data, 0, request, 1, data.length);
				// Example: with block number 1 and data 00 A4, the request is 03 00 A4.
				request[0] = (byte) (0x02 | mReaderType4ABlockNumber);
				
			}
		} 
		// ISO14443B
		else if (mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE) {			
			// ISO14443B follows the same pattern as ISO14443A, with reqB, hltB, wupB, slotMarker
			// and attriB as the activation commands.
			if (transceiveMode == TransceiveMode.ISO14443B_TRANSPARENT) {
				request = Arrays.copyOf(data, data.length);
			}
			else if (commandName.equalsIgnoreCase("reqB") || commandName.equalsIgnoreCase("hltB") || commandName.equalsIgnoreCase("wupB") || 
					commandName.equalsIgnoreCase("slotMarker") || commandName.equalsIgnoreCase("attriB")) {
					mReaderType4ABlockNumber = 0;
					request = Arrays.copyOf(data, data.length);

			} else if (commandName.toUpperCase().contains("DESELECT") || commandName.toUpperCase().contains("SWTX") || commandName.toUpperCase().contains("ACK")) {
				request = Arrays.copyOf(data, data.length);

			} else {
				// add pcb by following the toggle algorithm
				System.arraycopy(data, 0, request, 1, data.length);
				request[0] = (byte) (0x02 | mReaderType4ABlockNumber);
				
			}
		} else if (data != null) {
			// SR and ISO15693 requests go out without a PCB.
			request = Arrays.copyOf(data, data.length);
		}

		String requestData = prepareTransparentRequest(request, commandName, respLength);

		if (transceiveMode == TransceiveMode.EVAL ) {
			// The thrown exception carries the request as built, including any PCB.
			throw new STException(STException.STExceptionCode.TRANSCEIVE_EVAL_MODE, request);
		} else if (transceiveMode == TransceiveMode.RECORD || transceiveMode == TransceiveMode.EVAL_RECORD) {
			if ((mParentReaderHandle.getCurrentReaderMode() != RFReaderMode.READER_MODE_ISO14443_A_MODE) && (mParentReaderHandle.getCurrentReaderMode() != RFReaderMode.READER_MODE_ISO14443_B_MODE)) {				
				mTransceivedData.add(request);
			} else {
				// remove PCB byte, if one was added, in case of ISO14443A or ISO14443B
				mTransceivedData.add(Arrays.copyOfRange(request, request.length - data.length, request.length));
			}
		}  

		if (transceiveMode != TransceiveMode.SILENT) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// Commands carrying passwords are logged by name only.
			if ( hideCommandContent(commandName) ) {
				System.out.println(timestamp + " " + commandName + " >> ");
			} else {
				System.out.println(timestamp + " " + commandName + " >> " + Helper.convertByteArrayToHexString(request));
			}
		}

		// EVAL_RECORD records and logs but never reaches the reader.
		if (transceiveMode != TransceiveMode.EVAL_RECORD) {

			try {
				// In a mode outside these cases nothing is sent and the empty response is parsed
				// as a zero-length reply.
				switch (mParentReaderHandle.getCurrentReaderMode()) {
				case READER_MODE_ISO14443_A_MODE:
					response = mReaderHandle.ICmd.sendProtocol((byte) 0xBD, requestData);
					break;
				case READER_MODE_ISO14443_B_MODE:
				case READER_MODE_ISO14443_SR_MODE:
					response = mReaderHandle.ICmd.sendProtocol((byte) 0xBE, requestData);
					break;
				case READER_MODE_ISO15693_MODE:
				case READER_MODE_ISO15693_FAST_MODE:
					response = mReaderHandle.ICmd.sendProtocol((byte) 0xBF, requestData);
					break;
				default:
					break;
				}

			} catch (FeException e) {
				throw new STException(STException.STExceptionCode.RFREADER_FAILURE); // FEIG Java exception
			}

			if (transceiveMode != TransceiveMode.SILENT) {
				Timestamp timestamp = new Timestamp(System.currentTimeMillis());
				System.out.println(timestamp + " " + commandName +  " << " + response);
			}

			// specific care for type2 commands: a one byte answer holds
			// the ACK/NAK in its high nibble
			if (commandName.contains("type2") && response.length() == 2) {
				dataArray = new byte[1];
				// Example: reply "A0" gives a single byte 0x0A.
				dataArray[0] = (byte) ((Helper.convertHexStringToByte(response) >> 4) & 0xF);
			} else {				
				dataArray = parseTransparentResponse(commandName, response);
			}
				return dataArray;
		} else {
		
			
			// Emulated replies: 90 00 in ISO14443 A or B mode, a single zero byte in every other
			// mode.
			if ((mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE)
					|| (mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE)) {
				byte[]okResponse= new byte[2];
				okResponse[0]=(byte) 0x90;
				// command is emulated and no data can be returned
				return okResponse;
			} else { 
				return new byte[1];
			}
		}
	}

	/**
	 * If the command contains a password, 
	 * we don't show it on the command history
	 */
	private boolean hideCommandContent(String commandName) {
		// Name comparisons ignore case and apply only in the modes checked, so the same name in
		// another mode is logged in full.
		boolean hideCommandContent = false;

		if ( mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO15693_MODE ) {
			if ( commandName.equalsIgnoreCase("kill") ) {
				hideCommandContent = true;
			}
			else if ( commandName.equalsIgnoreCase("write kill") ) {
				hideCommandContent = true;
			}
			else if ( commandName.equalsIgnoreCase("presentPwd") ) {
				hideCommandContent = true;
			}
			else if ( commandName.equalsIgnoreCase("writePwd") ) {
				hideCommandContent = true;
			}
		}
		
		// Represents The High-Level Operation "Verify" on Ultralight C Tags
		if ( mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE ) {
			if ( commandName.equalsIgnoreCase("Verify ") ) {
				hideCommandContent = true;
			}
		}

		return hideCommandContent;
	}


	/**
	 * Starts at 24 bits, returns early for a pending one-shot override, then takes the table
	 * value; the checks that follow recompute the length from the request bytes, and when more
	 * than one matches, the last one wins.
	 */
	private int computeResponseLength(byte[] data, String commandName) throws STException {
		int respLengthInBits = DEFAULT_RESPONSE_LENGTH;
		if (mTagResponseDataBytesNumber != 0) {
			// Example: an override of 10 bytes gives 24 + 80 = 104 bits.
			respLengthInBits = DEFAULT_RESPONSE_LENGTH+mTagResponseDataBytesNumber*8;
			mTagResponseDataBytesNumber = 0; //reset it at 0 to not use this computation again
			return respLengthInBits;
		}
		
		if (EXPECTED_RESPONSE_LENGTH.containsKey(commandName)) {
			respLengthInBits = EXPECTED_RESPONSE_LENGTH.get(commandName);
		}

		if (commandName.equals("readMsg")) {
			// The last request byte is the byte count and the one before it the address; both zero
			// is rejected. Example: count 0x1F gives 24 + 8 * 32 = 280 bits.
			int mailBoxNumberOfByteToRead = Helper.convertByteToUnsignedInt(data[data.length - 1]);
			int mailBoxAddressToRead = Helper.convertByteToUnsignedInt(data[data.length - 2]);
			if ((mailBoxNumberOfByteToRead == 0) && (mailBoxAddressToRead == 0)) {
				throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
			}
			respLengthInBits =  DEFAULT_RESPONSE_LENGTH + 8 * (mailBoxNumberOfByteToRead + 1);
		}

		// Also matches readSingleBlockVicinity and extendedReadSingleBlock; when flag 0x40 is set
		// in the first request byte, one byte is added, so 56 becomes 64.
		if (commandName.matches(".*[rR]eadSingleBlock.*")) {
			if ((data[0] & 0x40) == 0x40) {
				respLengthInBits = EXPECTED_RESPONSE_LENGTH.get(commandName) + 8;
			}
		}

		if (commandName.matches(".*getMultipleBlockSecStatus.*")) {
			// Example: a last byte of 7 means 8 status bytes, 24 + 64 = 88 bits. The Vicinity
			// variant also matches here but is recomputed by the next check.
			int numberOfBlocks = Helper.convertByteToUnsignedInt(data[data.length - 1]);
			respLengthInBits = DEFAULT_RESPONSE_LENGTH + (numberOfBlocks + 1) * 8;
		}

		if ((commandName.matches("extendedGetMultipleBlockSecStatus.*")) || (commandName.matches(".*getMultipleBlockSecStatusVicinity.*"))){
			// The block count comes from the last two request bytes, reversed before conversion;
			// e.g. a count of 10 gives 24 + 11 * 8 = 112 bits.
			byte[] blockInfo = Arrays.copyOfRange(data, data.length - 2, data.length);
			int numberOfBlocks = Helper.convert2BytesHexaFormatToInt(Helper.reverseByteArray(blockInfo));
			respLengthInBits = DEFAULT_RESPONSE_LENGTH + (numberOfBlocks + 1) * 8;
		}
		
		if (commandName.matches("readMultipleBlock.*")) {
			// Blocks are 32 bits, or 40 with flag 0x40. Example: last byte 3 with no flag gives 24
			// + 4 * 32 = 152 bits.
			int numberOfBlocks = Helper.convertByteToUnsignedInt(data[data.length - 1]);
			int blockSizeInBits = 32;
			if ((data[0] & 0x40) == 0x40) {
				blockSizeInBits += 8;
			}
			respLengthInBits = DEFAULT_RESPONSE_LENGTH + (numberOfBlocks + 1) * blockSizeInBits;
		}

		if (commandName.equals("extendedReadMultipleBlock") ) {
			// The count is little-endian in the last two bytes: ending 05 00 gives 5 blocks, 24 +
			// 6 * 32 = 216 bits, replacing the table value of 56.
			int numberOfBlocks = Helper
					.convertByteToUnsignedInt(data[data.length - 2])
					+ (Helper.convertByteToUnsignedInt(data[data.length - 1]) << 8);
			int blockSize = 32;
			if ((data[0] & 0x40) == 0x40) {
				blockSize += 8;
			}
			respLengthInBits = DEFAULT_RESPONSE_LENGTH + (numberOfBlocks + 1)
					* blockSize;
		}
		

		if (commandName.matches("inventoryRead")) {
			int numberOfBlocks = Helper.convertByteToUnsignedInt(data[data.length - 1]);
			int blockSizeInBits = 32;
			if ((data[0] & 0x40) == 0x40) {
				blockSizeInBits += 8;
			}
			// Adds to the 96 bits from the table instead of replacing them: last byte 1 without
			// the flag gives 96 + 2 * 32 = 160 bits.
			respLengthInBits += (numberOfBlocks + 1) * blockSizeInBits;
		}

		if (commandName.matches("enableEAS")) {
			// this command can be use with or without AFI, check the corresponding bit (0x40) of
			// Request Flags Field
			if ((data[0] & 0x40) == 0x40) {
				// With flag 0x40 the reply is 40 bits; without it, 280.
				respLengthInBits = (DEFAULT_RESPONSE_LENGTH + 16);
			} else {
				respLengthInBits = (DEFAULT_RESPONSE_LENGTH + 256);
			}
		}
		
		if (commandName.equals("extendedGetSystemInfo")) {
			// The third request byte selects the reply fields. Example: 0x3F turns on all six,
			// giving 24 + 8 + 8 + 8 + 24 + 8 + 64 + 32 = 176 bits.
			byte param = data[2];
			respLengthInBits = DEFAULT_RESPONSE_LENGTH + 8; // VICC ID
			if ((param & (1 << 0)) == 0x01) { // DSFID
				respLengthInBits += 8;
			}
			if ((param & (1 << 1)) == 0x02) { // AFI
				respLengthInBits += 8;
			}
			if ((param & (1 << 2)) == 0x04) { //VICC Mem Size
				respLengthInBits += 24;
			}
			if ((param & (1 << 3)) == 0x08) { //IC reference
				respLengthInBits += 8;
			}
			if ((param & (1 << 4)) == 0x10) { //UID
				respLengthInBits += 64;
			}
			if ((param & (1 << 5)) == 0x20) { // supported commands
				respLengthInBits += 32;
			}
		}

		return respLengthInBits;
	}

	/**
	 * The outcome depends on the reader's last status, not on the reply bytes: OK, ISO error and
	 * unknown codes go on, while no tag, CRC, write, address and wrong-tag errors print a message
	 * and throw. The CRC is then trimmed according to the mode, and any other mode returns null.
	 */
	protected byte[] parseReaderResponse(byte[] readerResponse, String commandName) throws STException {
		String status = null;
		String substatus = "";
		byte[]tagResponse =null;

		int lastReaderStatus = mReaderHandle.getLastStatus();
		switch (lastReaderStatus) {
		case FEIG_STATUS_OK:
			status = "Reader status = OK";
			break;
		case FEIG_STATUS_ISO_ERROR:
			status = "Reader status = ISO error -> ";
			// For an ISO error, the second reply byte, read as unsigned, is decoded only for the
			// log message; no exception is thrown.
			switch (readerResponse[1] & 0x000000FF) {
			case 0x01:
				substatus = "Command not supported (i.e. request code not recognized)";
				break;
			case 0x02:
				substatus = "Command not recognized (i.e. format error occured)";
				break;
			case 0x03:
				substatus = "Command option not supported";
				break;
			case 0x0F:
				substatus = "Error with no information given";
				break;
			case 0x10:
				substatus = "Block not available";
				break;
			case 0x11:
				substatus = "Block is already locked and cannot be locked again";
				break;
			case 0x12:
				substatus = "Block is locked and cannot be written";
				break;
			case 0x13:
				substatus = "Block not successfully programmed";
				break;
			case 0x14:
				substatus = "Block cannot not be locked";
				break;
			case 0x15:
				substatus = "Block is protected";
				break;
			case 0x40:
				substatus = "Generic cryptographic error";
				break;
			default:
				substatus = "Error not in ISO15693 error code list";
				break;
			}
			break;
		case FEIG_STATUS_NO_TAG:
			System.out.println("Reader status = No tag detected or no response from tag!");
			throw new STException(STException.STExceptionCode.RFREADER_NO_RESPONSE);
		case FEIG_STATUS_CRC_ERROR:
			System.out.println("Reader status = CRC error!");
			throw new STException(STException.STExceptionCode.CRC_ERROR);
		case FEIG_STATUS_WRITE_ERROR:
			System.out.println("Reader status = Write error!");
			throw new STException(STException.STExceptionCode.RFREADER_FAILURE);

		case FEIG_STATUS_ADDRESS_ERROR:
			System.out.println("Reader status = Address error!");
			throw new STException(STException.STExceptionCode.RFREADER_FAILURE);

		case FEIG_STATUS_WRONG_TAG_ERROR:
			System.out.println("Reader status = Wrong tag type!");
			throw new STException(STException.STExceptionCode.RFREADER_FAILURE);

		default:
			status = "Reader status = Unknown error";
			break;
		}

		
		// Both ISO15693 modes drop the two trailing CRC bytes.
		if (mParentReaderHandle.getCurrentReaderMode().toString().contains("ISO15693")) {
			tagResponse = Arrays.copyOfRange(readerResponse, 0, readerResponse.length - ISO_15693_CRC_SIZE);

		} else if (mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE) {
			// TODO: Specific handling for "reqA","hltA", "wupA", "anticol1", "anticol2", "anticol3",
			// type2_read, type2_write, type2_sectorSelectCmdPacket1, type2_sectorSelectCmdPacket2: 
			// due to the fact that command can be less than 2bytes
			if ((readerResponse.length > 0) && (commandName.equalsIgnoreCase("reqA") ||
					commandName.equalsIgnoreCase("hltA") || commandName.equalsIgnoreCase("wupA") ||
					commandName.equalsIgnoreCase("anticol1") || commandName.equalsIgnoreCase("anticol2") || commandName.equalsIgnoreCase("anticol3") ||
					commandName.equalsIgnoreCase("type2_read") ||
					commandName.equalsIgnoreCase("type2_write") || commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket1") ||
					commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket2") )) {
				// These short frames are returned whole; other ISO14443A replies lose their last
				// two bytes, and replies of two bytes or fewer leave tagResponse null.
				tagResponse = Arrays.copyOfRange(readerResponse, 0, readerResponse.length);
			} else if (readerResponse.length > ISO_14443A_CRC_SIZE) {
				tagResponse = Arrays.copyOfRange(readerResponse, 0, readerResponse.length - ISO_14443A_CRC_SIZE);
			}
		} else if ((mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE) || 
				(mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_SR_MODE))
		{
				// B and SR replies are returned whole.
				tagResponse = Arrays.copyOf(readerResponse, readerResponse.length);
		}
		if (transceiveMode != TransceiveMode.SILENT) {
			String tagResponseHex = Helper.convertByteArrayToHexString(tagResponse);
			System.out.println(commandName + " transceive returns: " + tagResponseHex + " - " + status + substatus);
		}
		return tagResponse;
	}
	
	/**
	 * ISO15693 replies are returned as parsed. ISO14443 A or B replies to block-oriented commands
	 * are unwrapped from their ISO14443-4 framing, and replies to activation and type2 commands
	 * are returned as they are.
	 */
	protected byte[] parseTransparentResponse(String commandName, String readerResponse) throws STException {
		// Returned unchanged only when an S-block other than WTX arrives.
		byte[] payload = {0x01, 0x0F};  // RFU by default		
		byte[]tagResponse =null;
		byte[]bReaderResponse = Helper.convertHexStringToByteArray(readerResponse);
		
		tagResponse = parseReaderResponse(bReaderResponse, commandName);
		
		if (mParentReaderHandle.getCurrentReaderMode().toString().contains("ISO15693")) {
			payload = Arrays.copyOf(tagResponse, tagResponse.length);
		} else if ((mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE && 
				(!(commandName.toUpperCase().contains("REQB") || commandName.toUpperCase().contains("WUPB") || 
						commandName.toUpperCase().contains("HLTB") || commandName.toUpperCase().contains("SLOTMARKER") || 
						commandName.toUpperCase().contains("ATTRIB")))) 
						|| 
						(mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE  && 
						!(commandName.toUpperCase().contains("REQA") || commandName.toUpperCase().contains("WUPA") || 
								commandName.toUpperCase().contains("HLTA") || commandName.toUpperCase().contains("SELECT1") || 
								commandName.toUpperCase().contains("SELECT2") || commandName.toUpperCase().contains("SELECT3") ||
								commandName.toUpperCase().contains("ANTICOL1") || commandName.toUpperCase().contains("ANTICOL2") ||
								commandName.toUpperCase().contains("ANTICOL3") || commandName.toUpperCase().contains("RATS") ||
								commandName.toUpperCase().contains("PPS") || 
								commandName.equalsIgnoreCase("type2_read") || commandName.equalsIgnoreCase("type2_write") || 
								commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket1") || 	
								commandName.equalsIgnoreCase("type2_sectorSelectCmdPacket2")))) {
			// Block-oriented ISO14443A or ISO14443B data, encapsulated in the FEIG frame
			if ((transceiveMode == TransceiveMode.ISO14443A_TRANSPARENT) || (transceiveMode == TransceiveMode.ISO14443B_TRANSPARENT)) {
				// transparent mode: return the tag response as is
				return tagResponse;
			} else if ((tagResponse[0] & ISO14443A_SBLOCK_MASK) == ISO14443A_SBLOCK_MASK) {
				byte [] data ;
				// Clearing the 0x0D bits lets, e.g., a PCB of 0xFA match 0xF2.
				if ((tagResponse[0] & ~0x0D) == ISO14443A_SBLOCK_PCB_WTX) {
					// answer the S(WTX) request
					byte wtxField = tagResponse[1];
					// The reply echoes the tag's WTX byte with PCB 0xF2.
					data = new byte[]{ISO14443A_SBLOCK_PCB_WTX, wtxField};
					if (transceiveMode != TransceiveMode.SILENT) {
						Timestamp timestamp = new Timestamp(System.currentTimeMillis());
						System.out.println(timestamp + " " + commandName +  " >> " + Helper.convertByteArrayToHexString(data));
					}
					// The name contains SWTX, so transceive sends the frame without a PCB, and its
					// reply passes through this method again, which handles a further WTX the same
					// way.
					tagResponse = this.transceive(this.getClass().getSimpleName(), "SWTX request", data);
				payload = Arrays.copyOfRange(tagResponse, 0, tagResponse.length);
			}
		} else {
				// I block data handling
				String ackResponse = null;

				// a block : check PCB
				byte tagBlockNumber = (byte) (tagResponse[0] & ISO14443A_BITNUMBER_MASK);
				// check response if not chaining and adapt toggle otherwise
				if (tagBlockNumber == mReaderType4ABlockNumber) {
					// change toggle
					mReaderType4ABlockNumber ^= ISO14443A_BITNUMBER_MASK;
				}

				// check for chaining mode
				if ((tagResponse[0] & ISO14443A_CHAINING_MASK) == ISO14443A_CHAINING_MASK) {
					// Reassembly buffer of 257 bytes; appendChainedBlock throws INVALID_DATA if
					// the chained data would exceed it.
					byte[] chainedResponse = new byte[257];
					int responseLength = 0;

					// send ACK, chaining mode here mean that there is more data to
					// read so it should be a R(ACK)
					byte ack = (byte) (ISO14443A_RBLOCK_PCB_ACK | mReaderType4ABlockNumber);
					// copy data to response buffer
					responseLength = appendChainedBlock(tagResponse, chainedResponse, responseLength);
					do {
						// The ACK goes out with a fixed 100-bit length; in ISO14443A mode its name
						// gets a standard frame with CRC added.
						String requestData = prepareTransparentRequest(new byte[] { ack }, "Ack", 100);
						try {
							// The protocol is chosen here because this frame bypasses transceive:
							// 0xBE in B mode, 0xBD otherwise.
							ackResponse = mReaderHandle.ICmd.sendProtocol((mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE) ? (byte) 0xBE : (byte) 0xBD, requestData);
						} catch (FeException e) {
							throw new STException(STException.STExceptionCode.RFREADER_FAILURE); // FEIG Java exception
						}
						if((transceiveMode != TransceiveMode.ISO14443A_TRANSPARENT) && (transceiveMode != 	TransceiveMode.ISO14443B_TRANSPARENT)) {
							// Outside the transparent modes, each ACK reply goes through the same
							// status check and CRC trimming as the first reply.
							tagResponse = parseReaderResponse(Helper.convertHexStringToByteArray(ackResponse), "Ack");
						} else {
							tagResponse = Helper.convertHexStringToByteArray(ackResponse);
						}

						if (transceiveMode != TransceiveMode.SILENT) {
							Timestamp timestamp = new Timestamp(System.currentTimeMillis());
							System.out.println(timestamp + " " + "Ack" +  " << " + Helper.convertByteArrayToHexString(tagResponse));
						}
						// copy data to response buffer
						responseLength = appendChainedBlock(tagResponse, chainedResponse, responseLength);

						// toggle the block number for the next R(ACK)
						ack = (byte) (((tagResponse[0] & ISO14443A_BITNUMBER_MASK) ^ ISO14443A_BITNUMBER_MASK) | ISO14443A_RBLOCK_PCB_ACK);					
					} while ((tagResponse[0] & ISO14443A_CHAINING_MASK) == ISO14443A_CHAINING_MASK);

					// return the reassembled chained data
					payload = Arrays.copyOfRange(chainedResponse, 0, responseLength);

				} else {
					// remove the PCB byte
					payload = Arrays.copyOfRange(tagResponse, 1, tagResponse.length);
				}
			}
		} else  {
			payload = Arrays.copyOfRange(tagResponse, 0, tagResponse.length); // no need to remove byte 1 PCB for commands like ReqA, Wup, etc. 			
		}			

		return payload;
	}

	/**
	 * Copies the block without its first (PCB) byte into the buffer at offset and returns the new
	 * offset: a 5-byte block at offset 10 adds 4 bytes and returns 14. A null or empty block, or
	 * one that would overflow, raises INVALID_DATA.
	 */
	private int appendChainedBlock(byte[] block, byte[] buffer, int offset) throws STException {
		if ((block == null) || (block.length < 1) || (block.length - 1 > buffer.length - offset)) {
			throw new STException(STException.STExceptionCode.INVALID_DATA);
		}
		System.arraycopy(block, 1, buffer, offset, block.length - 1);
		return offset + block.length - 1;
	}

	/**
	 * Returns a hex string of a mode-specific header followed by the request bytes; only the low
	 * 16 bits of the length are used, split MSB first, e.g. 280 bits become "01" "18". In a mode
	 * outside these branches the string holds only the request bytes.
	 */
	protected String prepareTransparentRequest(byte[] data, String commandName, int respLengthInBits) {
		StringBuilder request = new StringBuilder();
		String responseTimingMode = FEIG_MODE_READ;
		byte respLengthInBitsLSB = (byte) (respLengthInBits & 0x00FF);
		byte respLengthInBitsMSB = (byte) ((respLengthInBits & 0xFFFF) >> 8);
		
		if ( mParentReaderHandle.getCurrentReaderMode().toString().contains("ISO15693")) {
			// ISO15693 commands that program the tag, such as writes, locks, password and
			// random-number commands, get the write timing byte.
			if (commandName.matches(".*[wW]rite.*")) {
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.matches("^(extended)?[Ll]ock.+")) {
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.contains("getRandomNumber")) {
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.contains("present")) {
				// Password command
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.matches("^setEas")) {
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.matches("^resetEas")) {
				responseTimingMode = FEIG_MODE_WRITE;
			} else if (commandName.contains("inventory")) {
				// The 16-slot timing is used only when bit 0x20 of the request flags is clear.
				if ((data[0] & 0x20) == 0) {  // Check 16 slots bit in command flag
					responseTimingMode = FEIG_MODE_INVENTORY_16_SLOTS;
				}
			}
			
			request.append(responseTimingMode);
			request.append(String.format("%02X",respLengthInBitsMSB));
			request.append(String.format("%02X",respLengthInBitsLSB));
			request.append(FEIG_CMD_RSP_DELAY_MSB);
			request.append(FEIG_CMD_RSP_DELAY_LSB);
			// Two extra bytes follow the delay only in 16-slot inventory mode.
			if (responseTimingMode == FEIG_MODE_INVENTORY_16_SLOTS) {
				request.append("27");
				request.append("10");
			}
		} else if (mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_A_MODE) {
			if (commandName.toUpperCase().contains("REQA") || commandName.toUpperCase().contains("WUPA")) {
				responseTimingMode = FEIG_0xBD_MODE_SHORT_FRAME;
			} else {
				responseTimingMode = FEIG_0xBD_MODE_STANDARD_FRAME;
			}
			request.append(responseTimingMode);
			request.append(String.format("%02X",respLengthInBitsMSB));
			request.append(String.format("%02X",respLengthInBitsLSB));
			request.append(FEIG_0xBD_TIMEOUT_FWI);
			// SELECT commands do not match these names, so they are sent with CRC added.
			if (commandName.toUpperCase().contains("REQA") || commandName.toUpperCase().contains("WUPA") || commandName.toUpperCase().contains("HLTA") || 	commandName.toUpperCase().contains("ANTICOL")) {
			request.append(FEIG_0xBD_CRC_NOT_ADDED); 
			} else {
			request.append(FEIG_0xBD_CRC_ADDED);
		}
		} else if ((mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_B_MODE) ||
		(mParentReaderHandle.getCurrentReaderMode() == RFReaderMode.READER_MODE_ISO14443_SR_MODE)){			

			// B and SR frames always get the same header, whatever the command.
			request.append(FEIG_0xBE_MODE_STANDARD_FRAME);			
			request.append(String.format("%02X",respLengthInBitsMSB));
			request.append(String.format("%02X",respLengthInBitsLSB));
			request.append(FEIG_0xBE_TIMEOUT_FWI);
			request.append(FEIG_0xBE_FRAME_ISO14443B); 
			request.append(FEIG_0xBE_CRC_ISO14443B);
		}
		request.append(Helper.convertByteArrayToHexString(data));
		return request.toString();
	}

	@Override
	public int getMaxTransmitLengthInBytes() {
		// Example: a transmit buffer of 256 reports 252 bytes, in every RF mode.
		return mMaxTransmitBuffer-ISO_15693_OVERHEAD_SIZE_IN_BYTES;
	}

	@Override
	public int getMaxReceiveLengthInBytes() {
		return mMaxReceiveBuffer-ISO_15693_OVERHEAD_SIZE_IN_BYTES;
	}

	/**
	 * Entering RECORD or EVAL_RECORD discards earlier recordings; other modes keep them.
	 */
	@Override
	public void setTransceiveMode(TransceiveMode mode) {
		transceiveMode = mode;
		if ((mode == TransceiveMode.RECORD) || (mode == TransceiveMode.EVAL_RECORD)) {
			mTransceivedData.clear();
		}
	}

	@Override
	public TransceiveMode getTransceiveMode() {
		return transceiveMode;
	}

	@Override
	public List<byte[]> getTransceivedData() {
		// Returns the internal list itself, so the caller sees later recordings and the clears
		// done by setTransceiveMode.
		return mTransceivedData;
	}

	@Override
	public byte[] getLastTransceivedData() {
		// An empty recording yields an empty array instead of null.
		if (!mTransceivedData.isEmpty()) {
			return mTransceivedData.get(mTransceivedData.size() - 1);
		} else {
			return new byte[] {};

		}

	}

	/**
	 * This and the next three select/deselect methods always throw NOT_IMPLEMENTED.
	 */
	@Override
	public byte iso14443aSelectTag(byte[] uid) throws STException {
		throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
	}

	@Override
	public byte iso14443aDeSelectTag(byte[] uid) throws STException {
		throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
	}
	
	@Override
	public byte iso14443bSelectTag(byte[] pupi) throws STException {
		throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
	}
	
	@Override
	public byte iso14443bDeSelectTag(byte[] uid) throws STException {
		throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
	}

	@Override
	public void setTagResponseLengthInBytes(int responseDataBytesNumber) {
		// Applies only to the next transceive: 4 bytes there give 24 + 32 = 56 bits, and the value
		// is then reset.
		mTagResponseDataBytesNumber = responseDataBytesNumber;
	}
	
}
