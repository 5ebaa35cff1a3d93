/*
 * Drives each LogicCard job through the in-memory shadow card and checks what comes back. A fresh
 * IsoDep per test means written bytes, tries and the unlocked state never carry over between
 * tests. setUp follows the app's order: reset the NfcReader, then build LogicCard on it.
 */
package com.zalvitra.nfccardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import com.zalvitra.nfccardsdk.exception.APDUException;
import com.zalvitra.nfccardsdk.stubs.ShadowLogicCardIsoDep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** One test a job, against the stand-in card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLogicCardIsoDep.class)
public class LogicCardTest {
    private static final byte[] PASSWORD = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    private IsoDep isoDep;
    private NfcReader reader;
    private LogicCard card;

    @Before
    public void setUp() throws Exception {
        isoDep = ShadowIsoDep.newInstance();
        reader = new NfcReader(isoDep);
        reader.reset();
        card = new LogicCard(reader);
    }

    @Test
    public void readerConnectsTransmitsAndPowersOff() throws Exception {
        assertTrue(isoDep.isConnected());
        // reset connects the IsoDep and sets a 2000 ms timeout.
        assertEquals(2000, isoDep.getTimeout());
        byte[] answer = reader.transmit(new byte[] { 0x00, (byte) 0xB1, 0x00, 0x00, 0x00 });
        // P3 00 reads the whole secure area, so the answer is its four zero bytes followed by
        // 9000.
        assertArrayEquals(new byte[] { 0, 0, 0, 0, (byte) 0x90, 0x00 }, answer);
        reader.powerOff();
        assertFalse(isoDep.isConnected());
    }

    @Test
    public void checkPWAllowsWrites() throws Exception {
        // Before checkPW the shadow answers 6982, which LogicCard turns into APDUException.
        assertThrows(APDUException.class, () -> card.writeBlock(0, 1, new byte[] { 1 }));
        card.checkPW(PASSWORD);
        card.writeBlock(0, 1, new byte[] { 1 });
        // No log line may hold the password's hex FFFFFF, so whatever logs the verify command must
        // leave its data bytes out.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("FFFFFF"));
        }
    }

    @Test
    public void writesThenReadsDataArea() throws Exception {
        card.checkPW(PASSWORD);
        card.writeBlock(100, 3, new byte[] { 7, 8, 9 });
        assertArrayEquals(new byte[] { 7, 8, 9 }, card.readBlock(100, 3));
    }

    @Test
    public void writesThenReadsProtectedBlock() throws Exception {
        card.checkPW(PASSWORD);
        card.writeProtectedBlock(5, 2, new byte[] { 0x21, 0x22 });
        byte[] header = card.readProtectedBlock();
        assertEquals(LogicCard.PROTECTED_BLOCK_LENGTH, header.length);
        // The two bytes written at offset 5 land at 5 and 6, so bytes 4 and 7 stay zero.
        assertArrayEquals(new byte[] { 0, 0x21, 0x22, 0 }, Arrays.copyOfRange(header, 4, 8));
    }

    @Test
    public void writesThenReadsSecureBlock() throws Exception {
        card.checkPW(PASSWORD);
        card.writeSecureBlock(1, 3, new byte[] { 0x31, 0x32, 0x33 });
        // Writing from offset 1 leaves byte 0 of the secure block zero.
        assertArrayEquals(new byte[] { 0, 0x31, 0x32, 0x33 }, card.readSecureBlock());
    }
}
