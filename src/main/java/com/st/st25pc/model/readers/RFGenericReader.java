/*
 * Base reader in which every operation except getCapabilities throws STException with
 * NOT_IMPLEMENTED, so a concrete reader overrides the operations it supports. getCapabilities
 * builds a ReaderCapabilities from the reader name and caches it. It can only return a value when
 * getName is overridden to return a name.
 */
package com.st.st25pc.model.readers;

import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

/**
 Skeleton of a NFC reader.
 */
public class RFGenericReader implements ReaderInterface {
    protected static final int MAX_NUM_TAGS = 50;
    protected RFReaderMode currentReaderMode = RFReaderMode.READER_MODE_FIELD_OFF;
    protected RFReaderInterface mTransceiveInterface;
    /**
     * Cache for getCapabilities, paired with mReaderName: the cached object is valid only for the
     * name stored beside it.
     */
    private ReaderCapabilities mReaderCapabilities = null;
    /**
     * Name the cached capabilities were built for. The null check on mReaderCapabilities, not this
     * initial value, is what forces the first build.
     */
    private String mReaderName = "";

    @Override
    public boolean connect() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void disconnect() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public String getName() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public RFReaderInterface getTransceiveInterface() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void initialize() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public boolean isConnected() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public String readInfo() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void resetCPU() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void resetRF() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte[] readConfigurationParameter(RFReaderConfigParam paramName) throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public void setConfigurationParameter(RFReaderConfigParam paramName, byte[] paramValue) throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte setMode(RFReaderMode isoMode) throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public RFReaderMode getMode() throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public byte selectTag(byte[] uid) throws STException {
        throw new STException(STException.STExceptionCode.NOT_IMPLEMENTED);
    }

    @Override
    public ReaderCapabilities getCapabilities() throws STException {
        // Rebuilds when nothing is cached yet or the reader now reports a different name. Example:
        // a first call with name A builds and stores capabilities for A, and a second call with A
        // returns that same object. A call after the name becomes B builds a new one. getName is
        // called up to three times per call, so it must give the same name each time within one
        // call. Any STException it throws propagates to the caller.
        if (mReaderCapabilities == null || !mReaderName.equals(getName())) {
            mReaderCapabilities = new ReaderCapabilities(getName());
            mReaderName = getName();
        }
        return mReaderCapabilities;
    }
}
