/*
 * Stand-in for FEIG's OBID SDK (de.feig.FEDM.Core) and a reader on USB, written from the calls
 * of the reader layer; it is not FEIG's code.
 *
 * A ReaderModule talks to the one SimulatedReader on USB. Like the SDK, it keeps its own copy of
 * the reader's configuration: the read configuration protocol (0x80) loads it from the reader,
 * setConfigPara changes it, and the write configuration protocol (0x81) stores it in the reader.
 */
package de.feig.FEDM.Core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderModule {

    private static final int ERROR_NO_USB_READER_DETECTED = -1112;
    private static final int ERROR_NOT_CONNECTED = -1;
    private static final int ERROR_UNKNOWN_COMMAND = -2;
    private static final int ERROR_UNKNOWN_PARAMETER = -3;
    private static final int ERROR_INDEX_OUTSIDE_TABLE = -4;

    private static final int STATUS_OK = 0x00;
    private static final int STATUS_NO_TRANSPONDER = 0x01;

    private static final byte COMMAND_CPU_RESET = 0x63;
    private static final byte COMMAND_RF_RESET = 0x69;
    private static final byte COMMAND_RF_ON_OFF = 0x6A;
    private static final byte COMMAND_DIAGNOSTIC = 0x6E;
    private static final byte COMMAND_READ_CONFIGURATION = (byte) 0x80;
    private static final byte COMMAND_WRITE_CONFIGURATION = (byte) 0x81;
    private static final byte COMMAND_INVENTORY = (byte) 0xB0;
    private static final byte COMMAND_ISO14443A_TRANSPARENT = (byte) 0xBD;
    private static final byte COMMAND_ISO14443B_TRANSPARENT = (byte) 0xBE;
    private static final byte COMMAND_ISO15693_TRANSPARENT = (byte) 0xBF;

    private static final String PARA_RF_ON_OFF = "03 10 01 01 01 00 00";
    private static final String PARA_READ_CONFIGURATION_EEPROM = "03 10 01 02 01 07 01";
    private static final String PARA_WRITE_CONFIGURATION_EEPROM = "03 10 01 03 01 07 01";
    private static final String PARA_DIAGNOSTIC_DATA = "03 10 07 01 31 00 00";

    /** A transponder record of the host-mode table. */
    public static class HmTableItem {
        public final byte trType;
        public final byte[] IDD;
        public final byte optInfo;

        HmTableItem(byte trType, byte[] idd, byte optInfo) {
            this.trType = trType;
            this.IDD = idd;
            this.optInfo = optInfo;
        }
    }

    public final IPortGroup IPort = new IPortGroup();
    public final ICmdGroup ICmd = new ICmdGroup();
    public final ICfgGroup ICfg = new ICfgGroup();
    public final IInfoGroup IInfo = new IInfoGroup(this);
    public final IHmTableGroup IHmTable = new IHmTableGroup();
    public final ILogGroup ILog = new ILogGroup();

    private int mLastStatus = STATUS_OK;
    private final Map<String, byte[]> mRamConfig = new HashMap<>();
    private final Map<String, byte[]> mEepromConfig = new HashMap<>();
    private final List<HmTableItem> mHmTable = new ArrayList<>();
    private int mHmTableSize = 0;
    private boolean mLogging = false;

    /** @return the status of the last command sent to the reader. */
    public int getLastStatus() {
        return mLastStatus;
    }

    void checkConnected() throws FeException {
        if (!IPort.isConnected()) {
            throw new FeException(ERROR_NOT_CONNECTED, "Reader not connected");
        }
    }

    public class IPortGroup {
        private boolean mConnected = false;

        /**
         * This stub ignores deviceId and connects to its one simulated reader, whereas the SDK
         * opens the USB reader with that device id.
         */
        public void connectUSB(int deviceId) throws FeException {
            if (SimulatedReader.sName == null) {
                throw new FeException(ERROR_NO_USB_READER_DETECTED, "No reader detected on USB");
            }
            mConnected = true;
        }

        public boolean isConnected() {
            return mConnected;
        }

        public void disConnect() throws FeException {
            checkConnected();
            mConnected = false;
        }
    }

    public class ICmdGroup {
        private final Map<String, byte[]> mParameters = new HashMap<>();

        public void setCommandPara(String parameter, byte value) {
            mParameters.put(parameter.trim(), new byte[] {value});
        }

        public void setCommandPara(String parameter, int value) {
            setCommandPara(parameter, (byte) value);
        }

        public void setCommandPara(String parameter, boolean value) {
            setCommandPara(parameter, (byte) (value ? 1 : 0));
        }

        public byte[] getCommandParaAsByteArray(String parameter) throws FeException {
            byte[] value = mParameters.get(parameter.trim());
            if (value == null) {
                throw new FeException(ERROR_UNKNOWN_PARAMETER, "No value for parameter " + parameter);
            }
            return value.clone();
        }

        /**
         Sends a command to the reader, with the parameters set before.

         @return the reader status.
         */
        public int sendProtocol(byte command) throws FeException {
            checkConnected();
            log(String.format("%02X", command));
            int status = STATUS_OK;
            switch (command) {
            case COMMAND_CPU_RESET: // the reader restarts with its field off
                SimulatedReader.sRfOn = false;
                break;
            case COMMAND_RF_RESET: // the field goes off, then on again
                SimulatedReader.sRfOn = true;
                break;
            case COMMAND_RF_ON_OFF:
                SimulatedReader.sRfOn = getCommandParaAsByteArray(PARA_RF_ON_OFF)[0] != 0;
                break;
            case COMMAND_DIAGNOSTIC: // first byte: the field is on (0x01) or off
                mParameters.put(PARA_DIAGNOSTIC_DATA, new byte[] {(byte) (SimulatedReader.sRfOn ? 0x01 : 0x00)});
                break;
            case COMMAND_READ_CONFIGURATION: {
                boolean isEeprom = getCommandParaAsByteArray(PARA_READ_CONFIGURATION_EEPROM)[0] != 0;
                localConfig(isEeprom).clear();
                localConfig(isEeprom).putAll(SimulatedReader.config(isEeprom));
                break;
            }
            case COMMAND_WRITE_CONFIGURATION: {
                boolean isEeprom = getCommandParaAsByteArray(PARA_WRITE_CONFIGURATION_EEPROM)[0] != 0;
                SimulatedReader.config(isEeprom).putAll(localConfig(isEeprom));
                break;
            }
            case COMMAND_INVENTORY: // the table, reset or not before, gets the transponders of the field
                if (SimulatedReader.sRfOn) {
                    for (HmTableItem transponder : SimulatedReader.sField) {
                        if (mHmTable.size() < mHmTableSize) {
                            mHmTable.add(transponder);
                        }
                    }
                }
                status = mHmTable.isEmpty() ? STATUS_NO_TRANSPONDER : STATUS_OK;
                break;
            default:
                throw new FeException(ERROR_UNKNOWN_COMMAND, String.format("Unknown command %02X", command));
            }
            mLastStatus = status;
            return status;
        }

        /**
         Sends a transparent command: the request holds the reader's header, then the frame for the transponder.

         @return the transponder's answer, in hexadecimal; getLastStatus() gives the reader status.
         */
        public String sendProtocol(byte command, String request) throws FeException {
            checkConnected();
            log(String.format("%02X", command) + " " + request);
            int headerLength;
            switch (command) {
            case COMMAND_ISO14443A_TRANSPARENT: // mode, response length, FWI, CRC setting
                headerLength = 5;
                break;
            case COMMAND_ISO14443B_TRANSPARENT: // mode, response length, FWI, frame setting, CRC setting
                headerLength = 6;
                break;
            case COMMAND_ISO15693_TRANSPARENT: // mode, response length, delay, and 2 bytes more for 16 slots
                headerLength = request.startsWith("04") ? 7 : 5;
                break;
            default:
                throw new FeException(ERROR_UNKNOWN_COMMAND, String.format("Unknown command %02X", command));
            }
            SimulatedReader.sRequests.add(request);
            SimulatedReader.Answer answer = SimulatedReader.sRfOn ? SimulatedReader.nextAnswer(request.substring(2 * headerLength)) : null;
            if (answer == null) {
                mLastStatus = STATUS_NO_TRANSPONDER;
                return "";
            }
            mLastStatus = answer.status();
            return answer.data();
        }
    }

    public class ICfgGroup {
        /** @return the parameter's value in the copy of the reader's configuration, two zero bytes if it has none. */
        public byte[] getConfigParaAsByteArray(String parameter, boolean isEeprom) {
            byte[] value = localConfig(isEeprom).get(parameter);
            return (value == null) ? new byte[2] : value.clone();
        }

        public void setConfigPara(String parameter, byte[] value, boolean isEeprom) {
            localConfig(isEeprom).put(parameter, value.clone());
        }

        public void setConfigPara(String parameter, int value, boolean isEeprom) {
            setConfigPara(parameter, new byte[] {(byte) value}, isEeprom);
        }
    }

    public class IHmTableGroup {
        public void setSize(int size) throws FeException {
            if (size < 0) {
                throw new FeException(ERROR_INDEX_OUTSIDE_TABLE, "Table size " + size);
            }
            mHmTableSize = size;
        }

        public int getLength() {
            return mHmTable.size();
        }

        public void reset() {
            mHmTable.clear();
        }

        public HmTableItem getItemByIndex(int index) throws FeException {
            if (index < 0 || index >= mHmTable.size()) {
                throw new FeException(ERROR_INDEX_OUTSIDE_TABLE, "No transponder at index " + index);
            }
            return mHmTable.get(index);
        }
    }

    public class ILogGroup {
        public void enableLogging(boolean enable) throws FeException {
            mLogging = enable;
        }
    }

    private Map<String, byte[]> localConfig(boolean isEeprom) {
        return isEeprom ? mEepromConfig : mRamConfig;
    }

    private void log(String protocol) {
        if (mLogging) {
            System.out.println("FEIG protocol >> " + protocol);
        }
    }
}
