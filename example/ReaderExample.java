/*
 * Example: what a caller of the reader layer does, here with a CPR30 simulated by the FEIG stand-in.
 * Run after the build: mvn -B -q compile exec:exec
 */
import java.util.List;

import com.st.st25pc.model.readers.ReaderCapabilities;
import com.st.st25pc.model.readers.ReaderInterface.RFReaderMode;
import com.st.st25pc.model.readers.feig.FEIG_CPR30;
import com.st.st25sdk.Helper;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import de.feig.FEDM.Core.SimulatedReader;

public class ReaderExample {

    public static void main(String[] args) throws STException {
        // The device's part: a CPR30 on USB, with one ISO15693 tag in its field that answers
        // READ SINGLE BLOCK 0 with its 4 bytes (and the CRC)
        SimulatedReader.attach("ID CPR30.xx");
        SimulatedReader.placeTransponder(0x03, "E002223344556677", 0x00);
        SimulatedReader.queueAnswer("022000", 0x00, "0011223344C3A5");

        FEIG_CPR30 reader = new FEIG_CPR30();
        // connect reports failure with false, not with an exception, so the example just stops.
        if (!reader.connect()) {
            return;
        }
        System.out.println("Reader name: " + reader.getName());
        System.out.println("Reader info:\n" + reader.readInfo());
        ReaderCapabilities capabilities = reader.getCapabilities();
        System.out.println("Supports ISO15693: " + capabilities.isIso15693Supported()
                + ", ISO14443A: " + capabilities.isIso14443aSupported()
                + ", ISO14443B: " + capabilities.isIso14443bSupported()
                + ", ISO14443 SR: " + capabilities.isIso14443srSupported());

        // The field has to be on in ISO15693 mode before inventory and transceive reach the tag.
        reader.setMode(RFReaderMode.READER_MODE_ISO15693_MODE);
        RFReaderInterface transceiveInterface = reader.getTransceiveInterface();
        List<byte[]> uids = transceiveInterface.inventory(RFReaderInterface.InventoryMode.NFC_TYPE_5);
        for (byte[] uid : uids) {
            System.out.println("Tag UID: " + Helper.convertByteArrayToHexString(uid));
        }

        byte[] answer = transceiveInterface.transceive(reader, "readSingleBlock", new byte[] {0x02, 0x20, 0x00});
        // The answer keeps the flag byte and loses the 2-byte CRC, so 0011223344C3A5 gives
        // 0011223344.
        System.out.println("READ SINGLE BLOCK 0 answer: " + Helper.convertByteArrayToHexString(answer));

        reader.disconnect();
    }
}
