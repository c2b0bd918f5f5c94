/*
 * Plain mutable holder for one reader definition as read from its XML resource. ReaderXmlExtractor
 * creates it and fills it through the setters, then ReaderCapabilities copies its flags into
 * properties. Every flag defaults to false and both strings default to empty, so anything the
 * definition leaves out reads as unsupported.
 */
package com.st.st25pc.model.readers;

public class ReaderCapabilitiesContainer {
    private boolean mReaderSettings = false;
    /**
     * Taken from the name attribute of the reader element; it is empty when the attribute is
     * absent.
     */
    private String mReaderName = "";
    /**
     * Text of the first manufacturer element under the reader, or empty when there is none.
     */
    private String mManufacturer = "";
    /**
     * Each protocol flag is set from the protocol elements whose type attribute matches it. When
     * the same type appears more than once, a later element overwrites an earlier one.
     */
    private boolean mIso14443A = false;
    private boolean mIso14443B = false;
    private boolean mIso14443Sr = false;
    private boolean mType1 = false;
    private boolean mType3 = false;
    private boolean mPicopass1sc = false;
    private boolean mPicopass2sc = false;
    private boolean mIso18092 = false;
    private boolean mIso14443Bprime = false;
    private boolean mIso15693 = false;
    /**
     * Set from the fastCommand element. Like reader settings, only the exact text true makes it
     * true.
     */
    private boolean mFastCommand = false;

    public String getReaderName() {
        return mReaderName;
    }

    public void setReaderName(String readerName) {
        this.mReaderName = readerName;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public boolean isIso14443a() {
        return mIso14443A;
    }

    public void setIso14443a(boolean iso14443a) {
        this.mIso14443A = iso14443a;
    }

    public boolean isIso14443b() {
        return mIso14443B;
    }

    public void setIso14443b(boolean iso14443b) {
        this.mIso14443B = iso14443b;
    }

    public boolean isIso14443sr() {
        return mIso14443Sr;
    }

    public void setIso14443Sr(boolean iso14443Sr) {
        this.mIso14443Sr = iso14443Sr;
    }

    public boolean isIso15693() {
        return mIso15693;
    }

    public void setIso15693(boolean iso15693) {
        this.mIso15693 = iso15693;
    }

    public boolean isFastCommand() {
        return mFastCommand;
    }

    public void setFastCommand(boolean fastCommand) {
        this.mFastCommand = fastCommand;
    }

    public boolean hasReaderSettings() {
        return mReaderSettings;
    }

    public void setReaderSettings(boolean readerSettings) {
        this.mReaderSettings = readerSettings;
    }

    public boolean isType1() {
        return mType1;
    }

    public void setType1(boolean type1) {
        this.mType1 = type1;
    }

    public boolean isType3() {
        return mType3;
    }

    public void setType3(boolean type3) {
        this.mType3 = type3;
    }

    public boolean isPicopass1sc() {
        return mPicopass1sc;
    }

    public void setPicopass1sc(boolean picopass1sc) {
        this.mPicopass1sc = picopass1sc;
    }

    public boolean isPicopass2sc() {
        return mPicopass2sc;
    }

    public void setPicopass2sc(boolean picopass2sc) {
        this.mPicopass2sc = picopass2sc;
    }

    public boolean isIso18092() {
        return mIso18092;
    }

    public void setIso18092(boolean iso18092) {
        this.mIso18092 = iso18092;
    }

    public boolean isIso14443Bprime() {
        return mIso14443Bprime;
    }

    public void setIso14443Bprime(boolean iso14443Bprime) {
        this.mIso14443Bprime = iso14443Bprime;
    }


}
