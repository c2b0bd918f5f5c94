package com.st.st25pc.model.readers;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 Specifies an interface for exchanging with an NFC reader of different type.
 */
public interface ReaderInterface {


    /**
     RF modes supported
     */
    enum RFReaderMode {
        /**
         * No RF field; this is the initial current mode of RFGenericReader.
         */
        READER_MODE_FIELD_OFF,
        /**
         * Each protocol mode has a matching flag in ReaderCapabilities. setMode may throw for a
         * mode the reader does not support, so check the flag first.
         */
        READER_MODE_ISO14443_A_MODE,
        READER_MODE_ISO14443_B_MODE,
        READER_MODE_ISO14443_SR_MODE,
        READER_MODE_ISO15693_MODE,
        /**
         * ReaderCapabilities has no separate flag for this mode; its fast command flag is the
         * closest match.
         */
        READER_MODE_ISO15693_FAST_MODE,
        READER_MODE_TYPE1_MODE,
        /**
         * Matches the Picopass one-SC capability flag.
         */
        READER_MODE_PICOPASS_ONE_SC_MODE,
        /**
         * Matches the Picopass two-SC capability flag.
         */
        READER_MODE_PICOPASS_TWO_SC_MODE,
        /**
         * This single mode covers both ISO18092 and Type 3, which ReaderCapabilities reports as
         * two separate flags.
         */
        READER_MODE_ISO18092_TYPE3_MODE,
        READER_MODE_ISO14443_B_PRIME_MODE
    }


    /**
     Reader configuration parameter supported
     */
    enum RFReaderConfigParam {
        /**
         * The interface passes every parameter value as raw bytes and fixes no encoding for any of
         * them; each reader implementation defines its own.
         */
        RF_POWER,
        MULTI_RF_MODE_SETTING,
        ISO15693_RF_MODE_SETTING,
        ISO14443A_RF_MODE_SETTING,
        ISO14443B_RF_MODE_SETTING,
        ISO14443SR_RF_MODE_SETTING,
        ISO15693_ANTICOLLISION_ENABLE,
        ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING,
        EXPECTED_TAG_DATA_RESPONSE_LENGTH
    }

    /**
     Connects reader.

     @return <b>true</b> if reader is connected else <b>false</b>
     @throws STException Thrown if:
      <ul>
      <li>the connection fails.</li>
      <li>the reader is not reachable</li>
      <li>a communication error occurs</li>
      </ul>
     */
    boolean connect() throws STException;

    /**
     Disconnects reader.

     @throws STException Thrown if:
      <ul>
      <li>the disconnection fails.</li>
      <li>a communication error occurs</li>
      </ul>
     */
    void disconnect() throws STException;

    /**
     Gives the reader name.

     @return Reader name.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      </ul>
     */
    String getName() throws STException;

    /**
     Initializes reader.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not supported.</li>
      <li>the reader is not connected.</li>
      </ul>
     */
    void initialize() throws STException;

    /**
     Gets reader connection state.

     @return Return <b>true</b> if the reader is connected otherwise <b>false</b>.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not supported.</li>
      </ul>
     */
    boolean isConnected() throws STException;

    /**
     Resets the RF.
    */
    void resetRF() throws STException;


    /**
     Resets the CPU.
    */
    void resetCPU() throws STException;

    /**
     Reads the reader info.

     @return String information about the reader.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      </ul>
     */
     String readInfo() throws STException;

    /**
     Gets transceive interface to communicate with NFC tag.

     @return Transceive interface of the reader.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the reader does not support transceive interface.</li>
      </ul>
     */
    RFReaderInterface getTransceiveInterface() throws STException;

    /**
     Reads a configuration parameter of the reader given as a parameter (i.e. the RF power).

     @param paramName Parameter name (see {@link RFReaderConfigParam}).
     @return Return value of the parameter.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the parameter is not supported.</li>
      </ul>
     */
    byte[] readConfigurationParameter(RFReaderConfigParam paramName) throws STException;

    /**
     Sets a configuration parameter of the reader given as a parameter (i.e. the RF power).

     @param paramName Parameter name (see {@link RFReaderConfigParam}).
     @param paramValue Parameter value.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the parameter is not supported.</li>
      </ul>
     */
    void setConfigurationParameter(RFReaderConfigParam paramName, byte[] paramValue) throws STException;

    /**
     Sets the ISO mode of the reader (i.e. ISO15693).

     @param isoMode ISO mode (see {@link RFReaderMode}).
     @return Return status of the command.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the ISO mode is not supported.</li>
      </ul>
     */
    byte setMode(RFReaderMode isoMode) throws STException;

    /**
     Gets the reader mode.

     @return Return the mode used by the reader.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the ISO mode is not supported.</li>
      </ul>
     */
    RFReaderMode getMode() throws STException;

    /**
     Gets the reader capabilities.

     @return an object containing all the capabilities of this reader
     @throws STException thrown if : <ul>
     *     <li>the reader is not connected.</li>
     * </ul>
     */
    ReaderCapabilities getCapabilities() throws STException;

    /**
     Selects tag according to given UID.

     @param uid Tag UID.
     @return Return status of the command.
     @throws STException Thrown if:
      <ul>
      <li>a communication error occurs.</li>
      <li>the reader is not connected.</li>
      <li>the ISO mode is not supported.</li>
      <li>the reader does not support this command.</li>
      </ul>
     */
    byte selectTag(byte[] uid) throws STException;
}
