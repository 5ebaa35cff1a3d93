/*
 * Stand-in for the logic card: there is no NFC field and no card here, so this Robolectric
 * shadow of IsoDep answers LogicCard's commands from a card held in memory.
 */
package com.zalvitra.nfccardsdk.stubs;

import android.nfc.tech.IsoDep;

import com.zalvitra.nfccardsdk.LogicCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Arrays;

@Implements(IsoDep.class)
public class ShadowLogicCardIsoDep extends ShadowIsoDep {
    private static final byte[] PASSWORD = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    private static final int TRIES = 3;

    private final byte[] data = new byte[LogicCard.MAX_LENGTH];
    private final byte[] protectedHeader = new byte[LogicCard.PROTECTED_BLOCK_LENGTH];
    private final byte[] secure = new byte[LogicCard.SECURE_BLOCK_LENGTH];
    private int triesLeft = TRIES;
    private boolean passwordChecked;

    /** CLA INS P1 P2 P3 [data]: P2 is the address, P3 the length. */
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        int address = apdu[3] & 0xFF;
        int length = apdu[4] & 0xFF;
        // A real IsoDep transceive can throw IOException when the tag leaves the field; this one
        // always answers, with 6D00 for an unknown instruction byte.
        switch (apdu[1]) {
            case (byte) 0xB2:
                return read(data, address, length);
            case 0x38:
                return write(data, address, length, apdu);
            case (byte) 0xB0:
                return read(protectedHeader, address, length);
            case 0x3C:
                return write(protectedHeader, address, length, apdu);
            case (byte) 0xB1:
                return read(secure, address, length);
            case 0x39:
                return write(secure, address, length, apdu);
            case 0x33:
                return checkPassword(Arrays.copyOfRange(apdu, 5, 5 + length));
            default:
                return new byte[] { 0x6D, 0x00 };
        }
    }

    private static byte[] read(byte[] area, int address, int length) {
        if (length == 0) {
            /* P3 = 00: the whole area */
            length = area.length - address;
        }
        byte[] response = Arrays.copyOfRange(area, address, address + length + 2);
        response[length] = (byte) 0x90;
        response[length + 1] = 0x00;
        return response;
    }

    private byte[] write(byte[] area, int address, int length, byte[] apdu) {
        if (!passwordChecked) {
            return new byte[] { 0x69, (byte) 0x82 };
        }
        System.arraycopy(apdu, 5, area, address, length);
        return new byte[] { (byte) 0x90, 0x00 };
    }

    private byte[] checkPassword(byte[] password) {
        if (triesLeft > 0 && Arrays.equals(password, PASSWORD)) {
            triesLeft = TRIES;
            passwordChecked = true;
            return new byte[] { (byte) 0x90, 0x00 };
        }
        if (triesLeft > 0) {
            triesLeft--;
        }
        return new byte[] { 0x63, (byte) (0xC0 | triesLeft) };
    }
}
