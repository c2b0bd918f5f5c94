/*
 * Stand-in for FEIG's OBID SDK (de.feig.FEDM.Core) and a reader on USB, written from the calls
 * of the reader layer; it is not FEIG's code.
 */
package de.feig.FEDM.Core;

/**
 The reader's information, as a ReaderModule reads it.
 */
public class IInfoGroup {

    public static class ReaderInfo {
        private final String mReport;

        ReaderInfo(String report) {
            mReport = report;
        }

        public String getReport() {
            return mReport;
        }
    }

    private final ReaderModule mReaderModule;

    IInfoGroup(ReaderModule readerModule) {
        mReaderModule = readerModule;
    }

    public ReaderInfo readReaderInfo() throws FeException {
        mReaderModule.checkConnected();
        return new ReaderInfo("Reader: " + SimulatedReader.sName + "\nPort: USB\nRF field: "
                + (SimulatedReader.sRfOn ? "on" : "off"));
    }

    /** @return the name of the connected reader, empty when none is. */
    public String getReaderName() {
        return mReaderModule.IPort.isConnected() ? SimulatedReader.sName : "";
    }
}
