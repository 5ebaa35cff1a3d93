package com.zalvitra.nfccardsdk;

final class HexUtils {
	/**
     * Transforms hex byte array into hex string.
     *
     * @param buffer input buffer in hex
     * @return hex string in uppercase
     */
    public static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer(buffer.length);

        for (int i = 0; i < buffer.length; i++) {
            String hexByte = Integer.toHexString(0xFF & buffer[i]);
            if (hexByte.length() < 2) {
                sb.append(0);
            }
            sb.append(hexByte.toUpperCase());
        }

        return sb.toString();
    }
}
