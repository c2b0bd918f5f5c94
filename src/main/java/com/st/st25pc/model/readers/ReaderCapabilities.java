/*
 * Holds the protocol and feature flags of one reader model as JavaFX boolean properties, so a user
 * interface can bind to them. The constructor looks up the reader definition by name through
 * ReaderXmlExtractor, takes its ReaderCapabilitiesContainer and copies each flag into the matching
 * property in init. When no definition can be found or parsed, the exception is printed and every
 * flag stays false. Plain getters read the current values, and the property accessors hand out the
 * live property objects.
 */
package com.st.st25pc.model.readers;

import com.st.st25sdk.STException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class ReaderCapabilities {

    /**
     * Every flag starts false and this class sets it only in init during construction. The
     * property objects themselves are never reassigned here, so bindings made through the
     * accessors stay attached to the same objects.
     */
    private BooleanProperty mIso14443aSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mIso14443bSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mIso15693SupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mIso14443SrSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mFastCommandSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mReaderSettingsProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mType1SupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mType3SupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mPicopass1scSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mPicopass2scSupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mIso18092SupportedProperty = new SimpleBooleanProperty(false);
    private BooleanProperty mIso14443BprimeSupportedProperty = new SimpleBooleanProperty(false);

    /**
     * aName selects the definition resource, with spaces turned into underscores by the extractor.
     * A missing or unreadable definition surfaces here as the NOT_SUPPORTED STException from
     * getReaderCapabilitiesData. That exception is caught, so construction still succeeds with all
     * flags false.
     */
    public ReaderCapabilities(String aName){
        ReaderXmlExtractor xmlParser = new ReaderXmlExtractor(aName);
        try {
            //We retrieve the Data from the definition XML
            ReaderCapabilitiesContainer data = xmlParser.getReaderCapabilitiesData();
            init(data);
        } catch (STException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only the flags. The container's reader name and manufacturer are not kept, so this
     * object cannot report them.
     */
    private void init(ReaderCapabilitiesContainer aReaderCapabilitiesContainer){
        mIso14443aSupportedProperty.set(aReaderCapabilitiesContainer.isIso14443a());
        mIso14443bSupportedProperty.set(aReaderCapabilitiesContainer.isIso14443b());
        mIso15693SupportedProperty.set(aReaderCapabilitiesContainer.isIso15693());
        mIso14443SrSupportedProperty.set(aReaderCapabilitiesContainer.isIso14443sr());
        mFastCommandSupportedProperty.set(aReaderCapabilitiesContainer.isFastCommand());
        mReaderSettingsProperty.set(aReaderCapabilitiesContainer.hasReaderSettings());
        mType1SupportedProperty.set(aReaderCapabilitiesContainer.isType1());
        mType3SupportedProperty.set(aReaderCapabilitiesContainer.isType3());
        mPicopass1scSupportedProperty.set(aReaderCapabilitiesContainer.isPicopass1sc());
        mPicopass2scSupportedProperty.set(aReaderCapabilitiesContainer.isPicopass2sc());
        mIso18092SupportedProperty.set(aReaderCapabilitiesContainer.isIso18092());
        mIso14443BprimeSupportedProperty.set(aReaderCapabilitiesContainer.isIso14443Bprime());
    }


    public boolean isIso14443aSupported(){
        return mIso14443aSupportedProperty.get();
    }

    public boolean isIso14443bSupported(){
        return mIso14443bSupportedProperty.get();
    }

    public boolean isIso14443srSupported(){
        return mIso14443SrSupportedProperty.get();
    }

    public boolean isIso15693Supported(){
        return mIso15693SupportedProperty.get();
    }

    /**
     * Reflects the fastCommand element of the definition, which counts only when its text is
     * exactly true.
     */
    public boolean isFastCommandModeSupported(){
        return mFastCommandSupportedProperty.get();
    }

    /**
     * The Type 1 and Type 3 flags come from protocol elements typed TYPE1 and TYPE3 in the
     * definition.
     */
    public boolean isType1Supported(){ return mType1SupportedProperty.get(); }

    public boolean isType3Supported(){ return mType3SupportedProperty.get(); }

    public boolean isPicopass1scSupported(){ return mPicopass1scSupportedProperty.get(); }

    public boolean isPicopass2scSupported(){ return mPicopass2scSupportedProperty.get(); }

    public boolean isIso18092Supported(){ return mIso18092SupportedProperty.get(); }

    public boolean isIso14443BprimeSupported(){ return mIso14443BprimeSupportedProperty.get(); }

    /**
     * Returns the field itself rather than a copy, so listeners and bindings see the value set in
     * init. Writing to the returned property also changes what isIso14443aSupported returns.
     */
    public BooleanProperty iso14443aSupportedProperty() {
        return mIso14443aSupportedProperty;
    }

    /**
     * Reader settings have only this accessor and no plain boolean getter; read the value with
     * get() on the returned property.
     */
    public final BooleanProperty hasReaderSettingsProperty() {
        return mReaderSettingsProperty;
    }

    public BooleanProperty iso14443bSupportedProperty() {
        return mIso14443bSupportedProperty;
    }

    public BooleanProperty iso14443SrSupportedProperty() {
        return mIso14443SrSupportedProperty;
    }

    public BooleanProperty iso15693SupportedProperty() {
        return mIso15693SupportedProperty;
    }

    public BooleanProperty fastCommandSupportedProperty() {
        return mFastCommandSupportedProperty;
    }

    public BooleanProperty type1SupportedProperty() {
        return mType1SupportedProperty;
    }

    public BooleanProperty type3SupportedProperty() {
        return mType3SupportedProperty;
    }

    public BooleanProperty picopass1scSupportedProperty() {
        return mPicopass1scSupportedProperty;
    }

    public BooleanProperty picopass2scSupportedProperty() {
        return mPicopass2scSupportedProperty;
    }

    public BooleanProperty iso18092SupportedProperty() {
        return mIso18092SupportedProperty;
    }

    public BooleanProperty iso14443BprimeSupportedProperty() {
        return mIso14443BprimeSupportedProperty;
    }

}
