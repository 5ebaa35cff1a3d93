/*
 * Checks LogicCard's argument bounds, its mapping of status words to exceptions and its wrapping
 * of reader failures, over Robolectric's plain ShadowIsoDep with no card behind it. Each test
 * scripts the one fixed answer that the next transceive returns. setUp connects through
 * NfcReader.reset before building the card on that reader.
 */
package com.zalvitra.nfccardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.tech.IsoDep;

import com.zalvitra.nfccardsdk.exception.APDUException;
import com.zalvitra.nfccardsdk.exception.ReaderException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

/** The rules the jobs rest on, over Robolectric's own IsoDep shadow. */
@RunWith(RobolectricTestRunner.class)
public class LogicCardRulesTest {
    private ShadowIsoDep shadowIsoDep;
    private LogicCard card;

    @Before
    public void setUp() throws Exception {
        IsoDep isoDep = ShadowIsoDep.newInstance();
        shadowIsoDep = Shadow.extract(isoDep);
        NfcReader reader = new NfcReader(isoDep);
        reader.reset();
        card = new LogicCard(reader);
    }

    @Test
    public void rejectsArgumentsOutsideTheAreas() {
        byte[] data = new byte[8];
        assertThrows(IllegalArgumentException.class, () -> card.readBlock(-1, 1));
        // A zero length is refused before any command is sent.
        assertThrows(IllegalArgumentException.class, () -> card.writeBlock(0, 0, data));
        // Address plus length must stay within the area: MAX_LENGTH - 3 plus 4 ends one byte past
        // it.
        assertThrows(IllegalArgumentException.class, () -> card.writeBlock(LogicCard.MAX_LENGTH - 3, 4, data));
        assertThrows(IllegalArgumentException.class, () -> card.writeProtectedBlock(LogicCard.PROTECTED_BLOCK_LENGTH - 1, 2, data));
        // An address equal to the area length is already outside it, even for one byte.
        assertThrows(IllegalArgumentException.class, () -> card.writeSecureBlock(LogicCard.SECURE_BLOCK_LENGTH, 1, data));
        // checkPW needs three bytes, so two are refused.
        assertThrows(IllegalArgumentException.class, () -> card.checkPW(new byte[2]));
    }

    @Test
    public void wrongPasswordGivesTriesLeftWithCommandAndAnswer() {
        // The low nibble of 63Cx is the tries left, here 2. The command hex shows CLA 00, INS 33,
        // P1 and P2 00, P3 03, then the password bytes 010203.
        shadowIsoDep.setTransceiveResponse(new byte[] { 0x63, (byte) 0xC2 });
        APDUException e = assertThrows(APDUException.class, () -> card.checkPW(new byte[] { 1, 2, 3 }));
        assertEquals("2", e.getMessage());
        assertEquals("0033000003010203", e.getApdu());
        assertEquals("63C2", e.getResponse());
    }

    @Test
    public void statusWordsGiveTheirMessages() {
        // Known status words map to fixed messages; an unknown one such as 6A82 falls back to its
        // own hex.
        assertEquals("与参考数据不一致", readProtectedBlockFailure(0x69, 0x84));
        assertEquals("存储的数据受保护", readProtectedBlockFailure(0x62, 0x83));
        assertEquals("6A82", readProtectedBlockFailure(0x6A, 0x82));
    }

    @Test
    public void readerFailureBecomesReaderException() {
        // With no answer set the transceive fails, and ReaderException carries the sent command:
        // INS B1 with P3 00, a read of the whole secure area.
        ReaderException e = assertThrows(ReaderException.class, () -> card.readSecureBlock());
        assertEquals("00B1000000", e.getMessage());
    }

    private String readProtectedBlockFailure(int sw1, int sw2) {
        shadowIsoDep.setTransceiveResponse(new byte[] { (byte) sw1, (byte) sw2 });
        return assertThrows(APDUException.class, () -> card.readProtectedBlock()).getMessage();
    }
}
