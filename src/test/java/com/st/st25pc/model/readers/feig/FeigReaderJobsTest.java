/*
 * Runs each job of the reader layer once against a SimulatedReader. Each test attaches a reader by
 * the name it reports, connects a reader class to it, queues tag answers for exact request frames,
 * runs one job and checks the result together with the frames and configuration the simulated
 * reader holds afterwards. Answers are queued before the job that sends the matching request. The
 * connected and hex helpers are shared with the other two test classes.
 */
package com.st.st25pc.model.readers.feig;

import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.RF_POWER;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_FIELD_OFF;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.st.st25pc.model.readers.ReaderCapabilities;
import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag.NfcTagTypes;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.RFReaderInterface.TransceiveMode;
import com.st.st25sdk.STException;

import de.feig.FEDM.Core.SimulatedReader;

/** One test a job of the reader layer, on the simulated reader of the FEIG stand-in. */
class FeigReaderJobsTest {

    /** Attaches a reader of this name on USB and connects the reader class to it. */
    static <T extends FEIG_OBID_ISC_Reader> T connected(String readerName, Supplier<T> readerClass) {
        // attach has to come before the reader object is built so that connect finds this reader;
        // the assertion stops the test here, not in a later job, when the connection fails.
        SimulatedReader.attach(readerName);
        T reader = readerClass.get();
        assertTrue(reader.connect());
        return reader;
    }

    /**
     * Keeps the list order, so the tests also check the order in which the tags were reported.
     */
    static List<String> hex(List<byte[]> uids) {
        return uids.stream().map(Helper::convertByteArrayToHexString).toList();
    }

    @Test
    void connectsReportsTheReaderAndDisconnects() {
        SimulatedReader.attach("ID ISC.MR101");
        FEIG_MR101 reader = new FEIG_MR101();
        assertFalse(reader.isConnected());
        assertTrue(reader.connect());
        assertTrue(reader.isConnected());
        assertEquals("ID ISC.MR101", reader.getName());
        assertTrue(reader.readInfo().contains("ID ISC.MR101"));
        reader.disconnect();
        assertFalse(reader.isConnected());
        assertTrue(reader.connect()); // the same reader object connects again
        assertEquals("ID ISC.MR101", reader.getName());
    }

    @Test
    void resetsTheCpuAndTheRf() throws STException {
        FEIG_LR1002 reader = connected("ID ISC.LR1002", FEIG_LR1002::new);
        reader.setMode(READER_MODE_ISO15693_MODE);
        reader.resetCPU();
        assertEquals(0x00, reader.getDiagnostics()[0]); // the reader restarts with its field off
        // After resetRF the first diagnostics byte reads 0x01, the value switchesTheRfMode shows
        // while a field-on mode is set.
        reader.resetRF();
        assertEquals(0x01, reader.getDiagnostics()[0]);
    }

    @Test
    void readsAConfigurationParameterStoredInTheReader() throws STException {
        connected("ID ISC.LR1002", FEIG_LR1002::new).setConfigurationParameter(RF_POWER, new byte[] {4});
        // No attach here: the new object connects to the reader attached above, so the value read
        // back comes from the reader's own configuration and not from the object that wrote it.
        FEIG_LR1002 reader = new FEIG_LR1002(); // a later session with the same reader
        reader.connect();
        assertArrayEquals(new byte[] {4}, reader.readConfigurationParameter(RF_POWER));
    }

    @Test
    void writesAConfigurationParameter() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        reader.setConfigurationParameter(ISO15693_INVENTORY_1_OR_16_SLOTS_SETTING, new byte[] {1});
        // The value is read from the reader's configuration under its own key, so the write has to
        // reach the device and not stay in the object.
        assertArrayEquals(new byte[] {1},
                SimulatedReader.configuration("Transponder.HF.ISO_15693.Anticollision.NoOfTimeslots", false));
    }

    @Test
    void switchesTheRfMode() throws STException {
        FEIG_MR102 reader = connected("ID ISC.MR102", FEIG_MR102::new);
        // setMode gives 0 here, and the first diagnostics byte follows the field: 0x01 while it is
        // on, 0x00 once it is off.
        assertEquals(0, reader.setMode(READER_MODE_ISO15693_MODE));
        assertEquals(READER_MODE_ISO15693_MODE, reader.getMode());
        assertEquals(0x01, reader.getDiagnostics()[0]);
        reader.setMode(READER_MODE_FIELD_OFF);
        assertEquals(READER_MODE_FIELD_OFF, reader.getMode());
        assertEquals(0x00, reader.getDiagnostics()[0]);
    }

    @Test
    void tellsWhatTheReaderSupports() throws STException {
        ReaderCapabilities capabilities = connected("ID CPR30.xx", FEIG_CPR30::new).getCapabilities();
        assertTrue(capabilities.isIso15693Supported());
        assertTrue(capabilities.isIso14443aSupported());
        assertTrue(capabilities.isIso14443bSupported());
        assertTrue(capabilities.isIso14443srSupported());
        assertTrue(capabilities.hasReaderSettingsProperty().get());
        assertFalse(capabilities.isFastCommandModeSupported());
    }

    @Test
    void readsTheDiagnostics() {
        // A reader that has just connected, with no mode set, reports 0x00, the same value as
        // field off.
        assertArrayEquals(new byte[] {0x00}, connected("ID ISC.MR101", FEIG_MR101::new).getDiagnostics());
    }

    @Test
    void listsTheTagsInTheField() throws STException {
        FEIG_MR101 reader = connected("ID ISC.MR101", FEIG_MR101::new);
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        SimulatedReader.placeTransponder(0x03, "E002AABBCCDDEEFF", 0x00);
        reader.setMode(READER_MODE_ISO15693_MODE);
        // Each UID is its IDD reversed, so E002223344556677 is listed as 77665544332202E0, and the
        // tags come in the order they were placed.
        assertEquals(List.of("77665544332202E0", "FFEEDDCCBBAA02E0"),
                hex(reader.getTransceiveInterface().inventory(InventoryMode.NFC_TYPE_5)));
    }

    @Test
    void tellsTheTypeAndIndexOfAListedTag() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        SimulatedReader.placeTransponder(0x03, "E002AABBCCDDEEFF", 0x00);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        reader.setMode(READER_MODE_ISO15693_MODE);
        // The inventory is what makes these IDDs known to decodeTagType and getIndex; the field is
        // then switched off to show that decodeTagType sets the tag's mode again.
        transceiveInterface.inventory(InventoryMode.NFC_TYPE_5);
        reader.setMode(READER_MODE_FIELD_OFF);

        // The IDD is given in the reader's order, not in the reversed order inventory returns;
        // getIndex gives 1 because this tag was placed second.
        byte[] idd = Helper.convertHexStringToByteArray("E002AABBCCDDEEFF");
        assertEquals(NfcTagTypes.NFC_TAG_TYPE_V, transceiveInterface.decodeTagType(idd));
        assertEquals(READER_MODE_ISO15693_MODE, reader.getMode());
        assertEquals(1, transceiveInterface.getIndex(idd));
    }

    @Test
    void exchangesACommandWithATag() throws STException {
        FEIG_MR102 reader = connected("ID ISC.MR102", FEIG_MR102::new);
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        // The 7-byte answer (flags, 4 data bytes, CRC) is announced in the request as 0x38 = 56
        // bits, and the caller gets it back without its last two bytes, 0011223344.
        SimulatedReader.queueAnswer("022000", 0x00, "0011223344C3A5");
        reader.setMode(READER_MODE_ISO15693_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        // In RECORD mode the frame is also kept as the caller passed it, which getTransceivedData
        // lists below.
        transceiveInterface.setTransceiveMode(TransceiveMode.RECORD);

        byte[] answer = transceiveInterface.transceive(reader, "readSingleBlock", new byte[] {0x02, 0x20, 0x00});
        assertEquals("0011223344", Helper.convertByteArrayToHexString(answer));
        assertEquals(List.of("010038021F022000"), SimulatedReader.requests());
        assertEquals(List.of("022000"), hex(transceiveInterface.getTransceivedData()));
    }

    @Test
    void selectsAndDeselectsIso14443Tags() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        byte[] uid = Helper.convertHexStringToByteArray("11223344");
        reader.setMode(READER_MODE_ISO14443_A_MODE);
        // Answers are queued for WUPA, SELECT and RATS only; the opening S(DESELECT) has none, and
        // the select still succeeds.
        SimulatedReader.queueAnswer("52", 0x00, "4400");
        // The SELECT frame carries the UID and its check byte 0x44 = 0x11 ^ 0x22 ^ 0x33 ^ 0x44.
        SimulatedReader.queueAnswer("93701122334444", 0x00, "20FC70");
        SimulatedReader.queueAnswer("E080", 0x00, "0578807002A5B6");
        // The SAK 0x20, first byte of 20FC70, is what iso14443aSelectTag returns, and it is the
        // one that gets RATS (E080) sent.
        assertEquals(0x20, transceiveInterface.iso14443aSelectTag(uid));
        SimulatedReader.queueAnswer("C2", 0x00, "C2E0B4");
        // The tag echoes C2, and the deselect returns 0.
        assertEquals(0, transceiveInterface.iso14443aDeSelectTag(uid));
        // S(DESELECT) first, unanswered, to set the tag idle; WUPA; SELECT; RATS; S(DESELECT)
        assertEquals(List.of("0100188905C2", "000018890152", "010018890593701122334444", "0100188905E080",
                "0100188905C2"), SimulatedReader.requests());

        // In ISO14443B mode there is no WUPA and no RATS: S(DESELECT), then the frame with the
        // PUPI 11223344, then S(DESELECT), each with the 892D0C prefix in place of the 8905 of the
        // ISO14443A frames.
        reader.setMode(READER_MODE_ISO14443_B_MODE);
        SimulatedReader.queueAnswer("1D1122334400080100", 0x00, "00");
        assertEquals(0, transceiveInterface.iso14443bSelectTag(uid));
        SimulatedReader.queueAnswer("C2", 0x00, "C2");
        assertEquals(0, transceiveInterface.iso14443bDeSelectTag(uid));
        // subList(5, 8) skips the five ISO14443A frames above, since requests() keeps them across
        // the mode change.
        assertEquals(List.of("000018892D0CC2", "00E28B20DEF32C260273A2EBEE7568", "000018892D0CC2"),
                SimulatedReader.requests().subList(5, 8));
    }
}
