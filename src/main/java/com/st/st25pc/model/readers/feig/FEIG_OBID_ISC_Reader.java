/*
 * Wraps a FEIG ReaderModule handle as a generic RF reader. The constructor loads the platform's
 * native libraries and creates the handle, and most methods check that handle before sending
 * reader protocol commands through its IPort, ICmd, IInfo or ICfg groups. connect opens a USB
 * connection and queries reader info, and setMode turns the RF field on or off and records the
 * mode in the inherited currentReaderMode field. Configuration writes first read the same
 * configuration block, then change one parameter and send the block back, resetting the CPU after
 * EEPROM writes. Command failures become STException with RFREADER_FAILURE, while connection and
 * info failures are only printed.
 */
package com.st.st25pc.model.readers.feig;

import com.st.st25pc.model.readers.RFGenericReader;
import com.st.st25pc.model.readers.ReaderInterface;
import com.st.st25sdk.RFReaderInterface;
import com.st.st25sdk.STException;

import de.feig.FEDM.Core.FeException;
import de.feig.FEDM.Core.IInfoGroup;
import de.feig.FEDM.Core.ReaderModule;

import org.apache.commons.lang3.SystemUtils;

public class FEIG_OBID_ISC_Reader extends RFGenericReader {

    /**
     * Stays null if creating the module throws in the constructor; connect then returns false,
     * getName reports no reader and the command methods do nothing.
     */
    protected ReaderModule readerHandle = null;


    protected static final int CFG3_ADDRESS = 3;
    protected static final int CFG4_ADDRESS = 4;
    protected static final int CFG5_ADDRESS = 5;
    /**
     * Error code compared in connect so that a missing USB reader prints a short message instead
     * of a stack trace.
     */
    protected static final int FEIG_ERROR_NO_USB_READER_DETECTED = -1112;

    /**
     * Protocol command codes passed to ICmd.sendProtocol; any parameters a command needs are set
     * beforehand with setCommandPara.
     */
    private static final byte FEIG_READER_COMMAND_CPU_RESET = 0x63;
    private static final byte FEIG_READER_COMMAND_RF_RESET = 0x69;
    private static final byte FEIG_READER_COMMAND_RF_OUTPUT_ON_OR_OFF = 0x6A;
    private static final byte FEIG_READER_COMMAND_READER_DIAGNOSTIC = 0x6E;
    private static final byte FEIG_READER_COMMAND_READ_CONFIGURATION = (byte) 0x80;
    private static final byte FEIG_READER_COMMAND_WRITE_CONFIGURATION = (byte) 0x81;

    /**
     * Values written into the RF output command parameter by setRfOff and setRfOn.
     */
    private static final int FEIG_READER_PARAMETER_RF_OFF = 0;
    private static final int FEIG_READER_PARAMETER_RF_ON = 1;

    public FEIG_OBID_ISC_Reader() {
    	//Run time detection of OS (32 vs 64 bit) and ultimately architecture
    	String dllLibraryPath;
    	String archiType;
    	boolean is64bit = System.getProperty("sun.arch.data.model").contains("64");
    	if (is64bit == true)
    		archiType = "x64";
    	else
    		archiType = "x86";
    	// On Linux each library is loaded by an absolute path built from java.library.path, so
    	// that property must name a single directory; a list of several paths would give a file
    	// name that does not exist and System.load would throw UnsatisfiedLinkError.
    	dllLibraryPath = System.getProperty("java.library.path");
        if (SystemUtils.IS_OS_LINUX) {
        	System.load(dllLibraryPath + "/libfeusb.so");
            System.load(dllLibraryPath + "/libfecom.so");
            System.load(dllLibraryPath + "/libfetcp.so");
            System.load(dllLibraryPath + "/libfeisc.so");
            System.load(dllLibraryPath + "/libfefu.so");
            System.load(dllLibraryPath + "/libfetcl.so");
            System.load(dllLibraryPath + "/libobidisc4j.so");
        }
        else if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows, System.loadLibrary searches java.library.path for each name with the
            // platform suffix added.
            System.loadLibrary("feusb");
            System.loadLibrary("fecom");
            System.loadLibrary("fetcp");
            System.loadLibrary("feisc");
            System.loadLibrary("fefu");
            System.loadLibrary("fetcl");
        }
       
        try {
	        // Any exception is only printed, leaving readerHandle null.
	        readerHandle = new ReaderModule(); //Fundamental step.
		} catch (Exception e) { // any exception
	        e.printStackTrace();
        }
    }


    /**
     * Connect to the reader.
     *
     * @return true if connected
     */
    @Override
    public boolean connect() {
        // An already connected reader returns true without reconnecting or querying info again.
        if (isConnected() == false) {
            if (getHandle() == null) return false;
	        try {
	            getHandle().IPort.connectUSB(0);//only USB for now.
	        } catch (FeException e) {
	        	if (e.getErrorCode() == FEIG_ERROR_NO_USB_READER_DETECTED)
	        		System.out.println("No reader detected on USB port");
	        	else
	        		e.printStackTrace();
				return false;
	        }
	        // The report string is discarded; the call only queries the reader once after
	        // connecting.
	        readInfo();
        }
        return true;
    }

    /**
     * @return true if the reader is connected
     */

    @Override
    public boolean isConnected() {
        // A null handle counts as not connected.
        boolean isConnected = false;
        final ReaderModule handle = getHandle();
        if (handle != null) {
            isConnected = handle.IPort.isConnected();
        }
        
        return isConnected;
    }

    /**
     * Disconnect from the reader.
     */
    @Override
    public void disconnect() {
        // Does nothing when not connected; a failed disconnect is only printed.
        if (isConnected()) {
	        try {
	            getHandle().IPort.disConnect();
	            //the Reader should be disconnected.
	        } catch (FeException e) {
	            e.printStackTrace();
	        }
        }
    }

    /**
     * Reset the CPU of the Reader.
     */

    @Override
    public void resetCPU() throws STException {
        if (getHandle() != null) {
	        try {
	            // If the command fails, the STException is thrown before the console message; with
	            // no handle the method returns silently.
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_CPU_RESET);
	        } catch (FeException e) {
	            throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
	        }
	        System.out.println("Reset CPU command sent to reader");
        }
    }

    /**
     * Reset the RF of the Reader.
     */

    @Override
    public void resetRF() throws STException {
        if (getHandle() != null) {
	        try {
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_RF_RESET);
	        } catch (FeException e) {
	            throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
	        }
	        System.out.println("Reset RF command sent to reader");
        }
    }

    protected void setRfOff() throws STException {
        if (getHandle() != null) {
	        try {
	            // setRfOff and setRfOn send the same command and differ only in the value, 0 or 1,
	            // written to this parameter first.
	            getHandle().ICmd.setCommandPara(" 03 10 01 01 01 00 00 ", FEIG_READER_PARAMETER_RF_OFF);
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_RF_OUTPUT_ON_OR_OFF);
	        } catch (FeException e) {
	            throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
	        }
	        System.out.println("Set RF OFF command sent to reader");
        }
    }

    protected void setRfOn() throws STException {
        if (getHandle() != null) {
	        try {
	            getHandle().ICmd.setCommandPara(" 03 10 01 01 01 00 00 ", FEIG_READER_PARAMETER_RF_ON);
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_RF_OUTPUT_ON_OR_OFF);
	        } catch (FeException e) {
	            throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
	        }
	        
	        System.out.println("SET RF ON command sent to reader");
        }
    }

    /**
     * @return the serial, firmware revision etc. of the Reader.
     */

    @Override
    public String readInfo() {
    	// Returns "Reader not found" with no handle, the reader's report on success and an empty
    	// string when the read fails.
    	IInfoGroup.ReaderInfo info = null;
        if (getHandle() == null) return "Reader not found";
        try {
            info = getHandle().IInfo.readReaderInfo();
            return info.getReport();
        } catch (FeException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Various static Reader configurations.
     */
    @Override
    public void initialize() {
        // Fixed to false, so the module's logging is switched off. Each step has its own try so a
        // failed table resize does not skip the logging call.
        boolean debug = false;
        if (getHandle() == null) return;
        try {
            getHandle().IHmTable.setSize(MAX_NUM_TAGS);
        } catch (FeException e) {
            e.printStackTrace();
        }

        try {
            getHandle().ILog.enableLogging(debug);
        } catch (FeException e) {
            e.printStackTrace();
        }
    }
    
    public byte[] readConfiguration(int cfgAddress, String paramName, boolean isEepromConfiguration) throws STException {
        if (getHandle() != null)
        {
            try {
	            // Sets the block address and the EEPROM flag in the command parameters, sends the
	            // read command, then takes paramName from the handle's copy of the configuration.
	            // Returns null with no handle; any exception, runtime ones included, becomes
	            // RFREADER_FAILURE.
	            getHandle().ICmd.setCommandPara(" 03 10 01 02 01 00 00 ", (byte) 0); //Might not be needed
	            getHandle().ICmd.setCommandPara(" 03 10 01 02 01 00 06 ", cfgAddress);
	            getHandle().ICmd.setCommandPara(" 03 10 01 02 01 07 01 ", isEepromConfiguration);
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_READ_CONFIGURATION);
	            return getHandle().ICfg.getConfigParaAsByteArray(paramName, isEepromConfiguration);
            } catch (Exception e) {
            	e.printStackTrace();
            	throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
            }
        }
        return null;
    }

    public void writeConfiguration(int cfgAddress, String paramName, byte[] paramValue, boolean isEepromConfiguration) throws STException {
    	// Reading first loads the reader's current block into the handle, so setConfigPara changes
    	// only paramName and writeConfig sends the block at cfgAddress back with its other values.
    	// With no handle the read returns null and the write is skipped.
    	readConfiguration(cfgAddress, paramName, isEepromConfiguration);
        if (getHandle() != null)
        {
        	try {
                getHandle().ICfg.setConfigPara(paramName,paramValue,isEepromConfiguration);
                writeConfig(cfgAddress,isEepromConfiguration);
            } catch (Exception e) {
                e.printStackTrace();
                throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
            }
        }
    }

    public void writeConfiguration(int cfgAddress, String paramName, int paramValue, boolean isEepromConfiguration) throws STException {
    	readConfiguration(cfgAddress, paramName, isEepromConfiguration);
        if (getHandle() != null)
        {
        	try {
                getHandle().ICfg.setConfigPara(paramName,paramValue,isEepromConfiguration);
                writeConfig(cfgAddress,isEepromConfiguration);
            } catch (Exception e) {
                e.printStackTrace();
                throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
            }
        }
    }

    /**
     * Does not check the handle; its only callers have already done so.
     */
    private void writeConfig(int cfgAddress, boolean isEepromConfiguration) throws STException {
        	try {
	            getHandle().ICmd.setCommandPara(" 03 10 01 03 01 00 00 ", (byte) 0); //Might not be needed
	            getHandle().ICmd.setCommandPara(" 03 10 01 03 01 00 06 ", cfgAddress);
	            getHandle().ICmd.setCommandPara(" 03 10 01 03 01 07 01 ", isEepromConfiguration);
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_WRITE_CONFIGURATION);
	            // EEPROM writes are followed by a CPU reset; a failure there is also reported as
	            // RFREADER_FAILURE.
	            if (isEepromConfiguration)
	            	resetCPU();
            } catch (Exception e) {
            	throw new STException(STException.STExceptionCode.RFREADER_FAILURE);
            }
    }

    protected ReaderModule getHandle() {
        return readerHandle;
    }
    
    /**
     * @return the name of the Reader.
     */
    @Override
    public String getName() {
    	// A non-null handle does not mean a reader is connected; the fallback text appears only
    	// when no handle exists.
    	if (getHandle() != null) {
    		return getHandle().IInfo.getReaderName();
    	}
    	else {
    		return "No reader is connected.";
    	}

    }
    
    /**
     * @return the transmit/receive interface of the RFReader.
     */
    @Override
    public RFReaderInterface getTransceiveInterface() {
        // Returns the inherited mTransceiveInterface as is.
        return mTransceiveInterface;
    }
        
    /**
     * @return the latest Reader diagnostics byte array.
     */
    public byte[] getDiagnostics() {
        byte[] diag = null;
        if (getHandle() != null) {
	        try {
	            // Asks for the most recent diagnostic and reads the response parameter. Returns
	            // null with no handle or when any step fails.
	            getHandle().ICmd.setCommandPara(" 03 10 07 00 01 00 00 ", (byte)1); //Most recent diagnostic
	            getHandle().ICmd.sendProtocol(FEIG_READER_COMMAND_READER_DIAGNOSTIC);
	            diag = getHandle().ICmd.getCommandParaAsByteArray(" 03 10 07 01 31 00 00 "); //First byte is Reader status
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        return diag;
    }
    
    /**
     * Set a new reader mode. The RF field is switched off for READER_MODE_FIELD_OFF
     * and switched on for READER_MODE_ISO15693_MODE.
     *
     * @return 0 if the mode was changed, 1 if it was already the current mode.
     */
    @Override
    public byte setMode(ReaderInterface.RFReaderMode isoMode) throws STException {
    	// Example: from READER_MODE_FIELD_OFF, asking for READER_MODE_ISO15693_MODE calls setRfOn,
    	// records the mode and returns 0; asking again sends nothing and returns 1. Other modes
    	// are recorded without any reader command. If setRfOff or setRfOn throws, the mode is not
    	// recorded.
    	byte retCode = 0;
    	if (getCurrentReaderMode() != isoMode)
    	{	
	    	switch (isoMode)
	    	{
	    		case READER_MODE_FIELD_OFF:		setRfOff();
	    										break;
	    		case READER_MODE_ISO15693_MODE: setRfOn();
	    										break;
	    		default: break;
	    	}
	    	setCurrentReaderMode(isoMode);
	    	
		    System.out.println("Switching to: " + isoMode.toString());
    	}
    	else
    		retCode = 1;
    	return retCode;
    }
    
    /**
     * @return the current reader mode.
     */
    @Override
    public ReaderInterface.RFReaderMode getMode() {
	    return getCurrentReaderMode();
    }

    
    /**
     * Writes the inherited field that getMode returns and setMode compares against.
     */
    protected void setCurrentReaderMode(ReaderInterface.RFReaderMode currentReaderMode) {
        this.currentReaderMode = currentReaderMode;
    }
    
    protected ReaderInterface.RFReaderMode getCurrentReaderMode() {
        return currentReaderMode;
    }

}
