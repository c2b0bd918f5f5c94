/*
 * Checks how the transceive interface turns inventories, tag type lookups and tag exchanges into
 * reader requests and answers: UID order and length, the SR anticollision round, the ISO15693
 * request header, reader statuses, ISO14443A block numbering, waiting time extensions, chained
 * blocks, RECORD and EVAL modes, and when RATS is sent. Each test queues tag answers for exact
 * request frames, calls the interface and compares the returned bytes and the frames the simulated
 * reader received. The transceive helper works in hex strings so that frames read the way they are
 * queued.
 */
package com.st.st25pc.model.readers.feig;

import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_A_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_B_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO14443_SR_MODE;
import static com.st.st25pc.model.readers.ReaderInterface.RFReaderMode.READER_MODE_ISO15693_MODE;
import static com.st.st25pc.model.readers.feig.FeigReaderJobsTest.connected;
import static com.st.st25pc.model.readers.feig.FeigReaderJobsTest.hex;
import static com.st.st25pc.model.readers.feig.FeigReaderRulesTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.st.st25sdk.Helper;
import com.st.st25sdk.NFCTag.NfcTagTypes;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.RFReaderInterface.InventoryMode;
import com.st.st25sdk.RFReaderInterface.TransceiveMode;
import com.st.st25sdk.STException;
import com.st.st25sdk.STException.STExceptionCode;

import de.feig.FEDM.Core.SimulatedReader;

/** The rules of inventory, tag types and exchanges with the tags that the jobs rest on. */
class FeigTransceiveRulesTest {

    /**
     * Passes null as the calling object; only the command name and the frame are used by these
     * tests.
     */
    static String transceive(RFReaderInterface transceiveInterface, String commandName, String frame) throws STException {
        return Helper.convertByteArrayToHexString(
                transceiveInterface.transceive(null, commandName, Helper.convertHexStringToByteArray(frame)));
    }

    @Test
    void iso14443UidsAreCutFromTheIddAndReversed() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        SimulatedReader.placeTransponder(0x04, "0000000011223344", 0x00); // 4-byte UID
        SimulatedReader.placeTransponder(0x04, "0004112233445566", 0x01); // 7-byte UID
        SimulatedReader.placeTransponder(0x05, "0000000055667788", 0x00);
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        reader.setMode(READER_MODE_ISO14443_A_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        // The UID is the last 4 or 7 bytes of the 8-byte IDD, reversed: 0000000011223344 gives
        // 44332211, and 0004112233445566 gives 66554433221104. Only the type 0x04 transponders are
        // in the ISO14443A list and the 0x05 one in the ISO14443B list; the ISO15693 tag is in
        // neither.
        assertEquals(List.of("44332211", "66554433221104"), hex(transceiveInterface.inventory(InventoryMode.NFC_TYPE_4A)));
        assertEquals(List.of("88776655"), hex(transceiveInterface.inventory(InventoryMode.NFC_TYPE_4B)));
    }

    @Test
    void srTagsAreListedThroughTheirAnticollision() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        reader.setMode(READER_MODE_ISO14443_SR_MODE);
        // Status 0x02 is the CRC error that anticollisionIso14443SR lets through; slots 1, 2 and 4
        // to 15 have no queued answer and give no response, which it also lets through.
        SimulatedReader.queueAnswer("0600", 0x02, ""); // two tags answer INITIATE at once
        SimulatedReader.queueAnswer("0604", 0x00, "2A"); // PCALL16: slot 0
        SimulatedReader.queueAnswer("36", 0x00, "5B"); // SLOT MARKER 3
        // Each chip ID found, 0x2A in slot 0 and 0x5B in slot 3 = (3 << 4) | 0x06, is selected and
        // asked for its UID in that order, and each 8-byte UID is listed reversed.
        SimulatedReader.queueAnswer("0E2A", 0x00, "2A");
        SimulatedReader.queueAnswer("0B", 0x00, "0102030405060708");
        SimulatedReader.queueAnswer("0E5B", 0x00, "5B");
        SimulatedReader.queueAnswer("0B", 0x00, "1112131415161718");
        assertEquals(List.of("0807060504030201", "1817161514131211"),
                hex(reader.getTransceiveInterface().inventory(InventoryMode.NFC_ISO14443SR)));
    }

    @Test
    void noTagGivesAnEmptyList() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        reader.setMode(READER_MODE_ISO15693_MODE);
        // With no tag in the field and nothing queued, both the ISO15693 inventory and the SR
        // round end in an empty list rather than an error.
        assertTrue(reader.getTransceiveInterface().inventory(InventoryMode.NFC_TYPE_5).isEmpty());
        reader.setMode(READER_MODE_ISO14443_SR_MODE);
        assertTrue(reader.getTransceiveInterface().inventory(InventoryMode.NFC_ISO14443SR).isEmpty());
    }

    @Test
    void decodeTagTypeSwitchesToTheTagsModeAndKnowsOnlyListedUids() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        SimulatedReader.placeTransponder(0x04, "0000000011223344", 0x00);
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        reader.setMode(READER_MODE_ISO15693_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        byte[] iso14443aUid = transceiveInterface.inventory(InventoryMode.NFC_TYPE_4A).get(0);
        byte[] iso15693Uid = transceiveInterface.inventory(InventoryMode.NFC_TYPE_5).get(0);

        // decodeTagType switches the reader to the tag's mode, which leaves 0x10 as the driver
        // byte.
        assertEquals(NfcTagTypes.NFC_TAG_TYPE_4A, transceiveInterface.decodeTagType(iso14443aUid));
        assertEquals(READER_MODE_ISO14443_A_MODE, reader.getMode());
        assertEquals(0x10, SimulatedReader.configuration("Transponder.Driver.HF.Drivers", false)[1]);
        // an ISO15693 UID is known in the reader's IDD order, the reverse of inventory's
        assertError(STExceptionCode.INVALID_DATA, () -> transceiveInterface.decodeTagType(iso15693Uid));
        // A UID that no inventory listed gets INVALID_DATA as well.
        assertError(STExceptionCode.INVALID_DATA, () -> transceiveInterface.decodeTagType(new byte[] {1, 2, 3, 4}));
    }

    @Test
    void iso15693RequestHeaderFollowsTheCommand() throws STException {
        FEIG_LR1002 reader = connected("ID ISC.LR1002", FEIG_LR1002::new);
        reader.setMode(READER_MODE_ISO15693_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        // The write answer is 3 bytes and the inventory answer 12, which the header gives in bits:
        // 0x18 = 24 and 0x60 = 96.
        SimulatedReader.queueAnswer("02210011223344", 0x00, "00D4B1");
        SimulatedReader.queueAnswer("060100", 0x00, "000877665544332202E0ABCD");
        SimulatedReader.queueAnswer("260100", 0x00, "000877665544332202E0ABCD");
        assertEquals("00", transceive(transceiveInterface, "writeSingleBlock", "02210011223344"));
        // The answer comes back without its last two bytes, ABCD.
        assertEquals("000877665544332202E0", transceive(transceiveInterface, "inventory", "060100"));
        // The two inventory frames differ only in 0x06 against 0x26; the 0x06 one gets 04 and the
        // 2710 bytes, while the 0x26 one goes out like a read, with 01.
        transceive(transceiveInterface, "inventory", "260100");
        // timing: write, 16-slot inventory (with its 2 more bytes), read; then the response length in bits
        assertEquals(List.of("020018021F02210011223344", "040060021F2710060100", "010060021F260100"),
                SimulatedReader.requests());
    }

    @Test
    void iso15693ReaderStatuses() throws STException {
        FEIG_MR101 reader = connected("ID ISC.MR101", FEIG_MR101::new);
        reader.setMode(READER_MODE_ISO15693_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        SimulatedReader.queueAnswer("022010", 0x95, "01108C9A"); // ISO error: block not available
        // Status 0x95 still returns the tag's answer, less its last two bytes, instead of
        // throwing; the answer has then been used, so the repeated request below finds none and
        // gives RFREADER_NO_RESPONSE.
        assertEquals("0110", transceive(transceiveInterface, "readSingleBlock", "022010"));
        assertError(STExceptionCode.RFREADER_NO_RESPONSE, () -> transceive(transceiveInterface, "readSingleBlock", "022010"));
        SimulatedReader.queueAnswer("022010", 0x02, "");
        // Status 0x02 with an empty answer throws CRC_ERROR.
        assertError(STExceptionCode.CRC_ERROR, () -> transceive(transceiveInterface, "readSingleBlock", "022010"));
    }

    /**
     * Each call connects a new reader object in ISO14443A mode and returns its interface.
     */
    static RFReaderInterface iso14443aTransceiveInterface() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        reader.setMode(READER_MODE_ISO14443_A_MODE);
        return reader.getTransceiveInterface();
    }

    @Test
    void iso14443aBlocksGetAToggledPcb() throws STException {
        RFReaderInterface transceiveInterface = iso14443aTransceiveInterface();
        // The PCB alternates 02, then 03, and each answer loses its PCB and last two bytes, so
        // both calls return 9000.
        SimulatedReader.queueAnswer("0200A4", 0x00, "029000F109");
        SimulatedReader.queueAnswer("0300A4", 0x00, "039000A2B3");
        assertEquals("9000", transceive(transceiveInterface, "selectFile", "00A4"));
        assertEquals("9000", transceive(transceiveInterface, "selectFile", "00A4"));
    }

    @Test
    void iso14443aWaitingTimeExtensionIsAnsweredAndChainedBlocksJoined() throws STException {
        RFReaderInterface transceiveInterface = iso14443aTransceiveInterface();
        // The S(WTX) F201 is sent back as F201, chained block 12 gets R(ACK) A3 and block 13 gets
        // A2, and the data AABB, CC and 9000 are joined in that order.
        SimulatedReader.queueAnswer("0200B0", 0x00, "F2015C3B"); // S(WTX)
        SimulatedReader.queueAnswer("F201", 0x00, "12AABB1111"); // first block of a chain
        SimulatedReader.queueAnswer("A3", 0x00, "13CC2222");
        SimulatedReader.queueAnswer("A2", 0x00, "029000D5B3");
        assertEquals("AABBCC9000", transceive(transceiveInterface, "readBinary", "00B0"));
        // The two ACKs go out with the prefix 0100648905, not the 0100188905 of the first two
        // frames.
        assertEquals(List.of("01001889050200B0", "0100188905F201", "0100648905A3", "0100648905A2"),
                SimulatedReader.requests());
    }

    @Test
    void iso14443bChainedBlocksAreJoinedWithAcksOnTheIso14443bCommand() throws STException {
        FEIG_CPR30 reader = connected("ID CPR30.xx", FEIG_CPR30::new);
        reader.setMode(READER_MODE_ISO14443_B_MODE);
        // Only the PCB is removed from these answers: 12010203 gives 010203 and 03049000 gives
        // 049000.
        SimulatedReader.queueAnswer("0200B00000", 0x00, "12010203"); // first block of a chain
        SimulatedReader.queueAnswer("A3", 0x00, "03049000");
        assertEquals("010203049000", transceive(reader.getTransceiveInterface(), "readBinary", "00B00000"));
        // The ACK goes out with the 892D0C prefix of ISO14443B frames, not the 8905 of ISO14443A.
        assertEquals("000064892D0CA3", SimulatedReader.requests().get(1));
    }

    @Test
    void iso14443aRecordKeepsTheRequestWithoutPcbAndEvalSendsNothing() throws STException {
        RFReaderInterface transceiveInterface = iso14443aTransceiveInterface();
        // RECORD keeps the caller's frame 00A4, not the 0200A4 actually sent.
        transceiveInterface.setTransceiveMode(TransceiveMode.RECORD);
        SimulatedReader.queueAnswer("0200A4", 0x00, "029000F109");
        transceive(transceiveInterface, "selectFile", "00A4");
        assertEquals(List.of("00A4"), hex(transceiveInterface.getTransceivedData()));
        SimulatedReader.queueAnswer("52", 0x00, "0400"); // WUPA has no PCB
        transceive(transceiveInterface, "wupA", "52");
        assertEquals(List.of("00A4", "52"), hex(transceiveInterface.getTransceivedData()));

        // EVAL refuses the request with TRANSCEIVE_EVAL_MODE before anything is sent, so the
        // request count stays at the two frames above.
        transceiveInterface.setTransceiveMode(TransceiveMode.EVAL);
        assertError(STExceptionCode.TRANSCEIVE_EVAL_MODE, () -> transceive(transceiveInterface, "selectFile", "00A4"));
        assertEquals(2, SimulatedReader.requests().size());
    }

    @Test
    void cpr30SendsRatsOnlyWhenTheSakAsksForIt() throws STException {
        // With SAK 0x08 no RATS (E080) goes out, while SAK 0x20 in FeigReaderJobsTest gets one;
        // the byte returned is the SAK.
        RFReaderInterface transceiveInterface = iso14443aTransceiveInterface();
        SimulatedReader.queueAnswer("52", 0x00, "0400");
        SimulatedReader.queueAnswer("93701122334444", 0x00, "08B6DD");
        assertEquals(0x08, transceiveInterface.iso14443aSelectTag(Helper.convertHexStringToByteArray("11223344")));
        assertFalse(SimulatedReader.requests().stream().anyMatch(request -> request.endsWith("E080")));
    }
}
