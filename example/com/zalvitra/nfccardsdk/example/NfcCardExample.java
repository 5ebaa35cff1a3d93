/*
 * Runs LogicCard's jobs in the order an app needs them, against the in-memory shadow card under
 * Robolectric. NfcReader.reset connects first. A wrong and then the right password follow, since
 * the shadow refuses every write until the password is checked. Each of the three areas is then
 * written and read back, and the reader is powered off at the end.
 */
package com.zalvitra.nfccardsdk.example;

import android.nfc.tech.IsoDep;

import com.zalvitra.nfccardsdk.LogicCard;
import com.zalvitra.nfccardsdk.NfcReader;
import com.zalvitra.nfccardsdk.exception.APDUException;
import com.zalvitra.nfccardsdk.stubs.ShadowLogicCardIsoDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * An app's part, against the stand-in card: mvn -q test -Dtest=NfcCardExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLogicCardIsoDep.class)
public class NfcCardExample {
    @Test
    public void run() throws Exception {
        /* an app: IsoDep.get(tag) for the tag in the NFC field */
        IsoDep isoDep = ShadowIsoDep.newInstance();
        NfcReader reader = new NfcReader(isoDep);
        reader.reset();
        LogicCard card = new LogicCard(reader);

        try {
            // With the shadow's three tries, a wrong password drops them to two and answers 63C2,
            // so getMessage gives "2"; getApdu and getResponse give the command and answer in hex.
            card.checkPW(new byte[] { 0x12, 0x34, 0x56 });
        } catch (APDUException e) {
            System.out.println("wrong password: tries left " + e.getMessage()
                    + ", command " + e.getApdu() + ", answer " + e.getResponse());
        }
        // A right password resets the shadow's tries and unlocks writes; without it each write
        // below answers 6982 and throws APDUException.
        card.checkPW(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        System.out.println("password checked");

        card.writeBlock(16, 4, new byte[] { 0x11, 0x22, 0x33, 0x44 });
        System.out.println("data area at 16, wrote 11223344, read " + hex(card.readBlock(16, 4)));

        card.writeProtectedBlock(2, 3, new byte[] { 0x0A, 0x0B, 0x0C });
        // readProtectedBlock reads the whole header, so the print shows the full block with 0A0B0C
        // at offsets 2 to 4 and zeros elsewhere.
        System.out.println("protected header, wrote 0A0B0C at 2, read " + hex(card.readProtectedBlock()));

        card.writeSecureBlock(1, 2, new byte[] { 0x5A, (byte) 0xA5 });
        System.out.println("secure area, wrote 5AA5 at 1, read " + hex(card.readSecureBlock()));

        reader.powerOff();
    }

    /**
     * Two uppercase hex digits per byte, with no separator; a negative byte formats unsigned, so
     * {0x5A, (byte) 0xA5} gives "5AA5".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
