/*
 * Checks the rules the reader jobs rest on, each by driving a reader class against a
 * SimulatedReader: what a failed connection gives, which parameters a model refuses, the RF power
 * range, how setMode rewrites the driver byte, the expected response length that holds for a
 * single request, and capabilities taken from the reported reader name. Errors are compared by
 * their STExceptionCode through assertError, which FeigTransceiveRulesTest also uses.
 */
package com.st.st25pc.model.readers.feig;

import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.EXPECTED_TAG_DATA_RESPONSE_LENGTH;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.ISO15693_ANTICOLLISION_ENABLE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.MULTI_RF_MODE_SETTING;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderConfigParam.RF_POWER;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_FIELD_OFF;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE;
import static com.st.st25pc.model.readers.feig.FeigReaderJobsTest.connected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.st.st25pc.model.readers.ReaderCapabilities;
import com.st.st25pc.model.readers.ReaderInterface.RFReaderMode;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;

import de.feig.FEDM.Core.SimulatedReader;

/** The rules of connection, configuration, RF mode and capabilities that the jobs rest on. */
class FeigReaderRulesTest {

    /**
     * assertThrows fails the test when no STException comes, and the code comparison then makes a
     * wrong error fail too.
     */
    static void assertError(STExceptionCode expected, Executable call) {
        assertEquals(expected, assertThrows(STException.class, call).getError());
    }

    @Test
    void noReaderOnUsbIsNotConnected() {
        // attach(null) leaves nothing on USB, so connect returns false instead of throwing.
        SimulatedReader.attach(null);
        FEIG_CPR30 reader = new FEIG_CPR30();
        assertFalse(reader.connect());
        assertFalse(reader.isConnected());
    }

    @Test
    void aParameterThatTheModelDoesNotHandleIsNotImplemented() {
        // Each model refuses a different parameter, so support is decided per model: RF_POWER is
        // written in FeigReaderJobsTest, yet two models here cannot read it.
        FEIG_CPR30 cpr30 = connected("ID CPR30.xx", FEIG_CPR30::new);
        assertError(STExceptionCode.NOT_IMPLEMENTED, () -> cpr30.readConfigurationParameter(RF_POWER));
        FEIG_LR1002 lr1002 = connected("ID ISC.LR1002", FEIG_LR1002::new);
        assertError(STExceptionCode.NOT_IMPLEMENTED, () -> lr1002.setConfigurationParameter(MULTI_RF_MODE_SETTING, new byte[2]));
        FEIG_MR101 mr101 = connected("ID ISC.MR101", FEIG_MR101::new);
        assertError(STExceptionCode.NOT_IMPLEMENTED, () -> mr101.setConfigurationParameter(ISO15693_ANTICOLLISION_ENABLE, new byte[1]));
        FEIG_MR102 mr102 = connected("ID ISC.MR102", FEIG_MR102::new);
        assertError(STExceptionCode.NOT_IMPLEMENTED, () -> mr102.readConfigurationParameter(RF_POWER));
    }

    @Test
    void lr1002RfPowerOutsideOneToFiveIsRefusedAndNotWritten() {
        FEIG_LR1002 reader = connected("ID ISC.LR1002", FEIG_LR1002::new);
        // Both 0 and 6 are refused; the lookup below then gives null, so neither value reached the
        // reader's configuration.
        assertError(STExceptionCode.INVALID_DATA_PARAM, () -> reader.setConfigurationParameter(RF_POWER, new byte[] {0}));
        assertError(STExceptionCode.INVALID_DATA_PARAM, () -> reader.setConfigurationParameter(RF_POWER, new byte[] {6}));
        assertNull(SimulatedReader.configuration("AirInterface.Antenna.HF.No1.OutputPower", true));
    }

    /**
     * Checks one switch three ways: the mode reported back, the second byte of the driver
     * configuration and the first diagnostics byte, with the mode's name labelling any failure.
     */
    static void assertModeSet(FEIG_CPR30 reader, RFReaderMode mode, int drivers, int field) throws STException {
        reader.setMode(mode);
        assertEquals(mode, reader.getMode());
        assertEquals((byte) drivers, SimulatedReader.configuration("Transponder.Driver.HF.Drivers", false)[1], mode.name());
        assertEquals(field, reader.getDiagnostics()[0], mode.name());
    }

    @Test
    void cpr30SetModeSelectsTheDriverAndSwitchesTheField() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        // 0xC1 has none of the driver bits 0x38 set, so ISO14443A gives 0xC1 | 0x10 = 0xD1,
        // ISO14443B 0xC1 | 0x20 = 0xE1 and ISO15693 0xC1 | 0x08 = 0xC9.
        reader.setConfigurationParameter(MULTI_RF_MODE_SETTING, new byte[] {0x01, (byte) 0xC1});
        // the driver bits (0x38) change, the others stay
        assertModeSet(reader, READER_MODE_ISO14443_A_MODE, 0xD1, 1);
        assertModeSet(reader, READER_MODE_ISO14443_B_MODE, 0xE1, 1);
        assertModeSet(reader, READER_MODE_ISO15693_MODE, 0xC9, 1);
        // SR mode uses the same driver value as ISO14443B, and field off keeps the last driver
        // value while the field byte drops to 0.
        assertModeSet(reader, READER_MODE_ISO14443_SR_MODE, 0xE1, 1);
        assertModeSet(reader, READER_MODE_FIELD_OFF, 0xE1, 0);

        // the same mode again changes nothing
        reader.setMode(READER_MODE_ISO15693_MODE);
        // The driver byte is written directly between the two calls: had the second setMode
        // rewritten it, it would read 0x00 | 0x08 = 0x08 instead of 0x00.
        reader.setConfigurationParameter(MULTI_RF_MODE_SETTING, new byte[] {0x01, 0x00});
        reader.setMode(READER_MODE_ISO15693_MODE);
        assertEquals(0x00, SimulatedReader.configuration("Transponder.Driver.HF.Drivers", false)[1]);
    }

    @Test
    void expectedTagDataResponseLengthHoldsForTheNextRequestOnly() throws STException {
        FEIG_MR101 reader = connected("ID ISC.MR101", FEIG_MR101::new);
        reader.setMode(READER_MODE_ISO15693_MODE);
        SimulatedReader.queueAnswer("02A002", 0x00, "000102030405");
        SimulatedReader.queueAnswer("02A002", 0x00, "000102");
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        // The two bytes 0x00 0x04 ask for 4 more bytes, 4 × 8 = 32 bits, so the first request's
        // 0x18 = 24 becomes 0x38 = 56 while the second is back to 0x18.
        reader.setConfigurationParameter(EXPECTED_TAG_DATA_RESPONSE_LENGTH, new byte[] {0x00, 0x04});
        transceiveInterface.transceive(reader, "customCommand", new byte[] {0x02, (byte) 0xA0, 0x02});
        transceiveInterface.transceive(reader, "customCommand", new byte[] {0x02, (byte) 0xA0, 0x02});
        // 24 bits, and 4 bytes more for the first
        assertEquals(List.of("010038021F02A002", "010018021F02A002"), SimulatedReader.requests());
    }

    @Test
    void capabilitiesFollowTheReadersDefinition() throws STException {
        // A model that only does ISO15693 reports none of the ISO14443 protocols.
        ReaderCapabilities mr101 = connected("ID ISC.MR101", FEIG_MR101::new).getCapabilities();
        assertTrue(mr101.isIso15693Supported());
        assertFalse(mr101.isIso14443aSupported() || mr101.isIso14443bSupported() || mr101.isIso14443srSupported());

        // The class connects to a reader whose name it has no definition for, and each checked
        // capability comes out false, so capabilities follow the reported name rather than the
        // class.
        ReaderCapabilities undefined = connected("ID CPR40.xx", FEIG_CPR30::new).getCapabilities();
        assertFalse(undefined.isIso15693Supported() || undefined.isIso14443aSupported()
                || undefined.hasReaderSettingsProperty().get());
    }
}
