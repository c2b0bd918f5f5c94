/*
 * Stand-in for the ST25 SDK (com.st.st25sdk), written from the calls of the reader layer;
 * it is not STMicroelectronics' code.
 */
package com.st.st25sdk;

import java.util.HexFormat;

import org.apache.commons.lang3.ArrayUtils;

public class Helper {

    /** @return the bytes as upper-case hexadecimal, two digits each, without separators */
    public static String convertByteArrayToHexString(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    /** @return the bytes that hex writes as hexadecimal, two digits each */
    public static byte[] convertHexStringToByteArray(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /** @return the byte that hex writes as two hexadecimal digits */
    public static byte convertHexStringToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    /** @return a new array holding the bytes of data, last first */
    public static byte[] reverseByteArray(byte[] data) {
        byte[] reversed = data.clone();
        ArrayUtils.reverse(reversed);
        return reversed;
    }

    public static int convertByteToUnsignedInt(byte data) {
        return data & 0xFF;
    }

    /** @return the value of a 2-byte big-endian array */
    public static int convert2BytesHexaFormatToInt(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }
}
