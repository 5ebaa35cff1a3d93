/*
 * Connects the card command layer to an Android IsoDep tag, so LogicCard's APDUs travel over NFC.
 * reset opens the link, transmit sends one command and returns the raw reply with the two status
 * bytes at its end, and powerOff closes the link, so transmit is meant to run between them. reset
 * and transmit hold one lock, so their calls on isoDep do not overlap.
 */
package com.zalvitra.nfccardsdk;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.zalvitra.nfccardsdk.exception.ReaderException;

import java.io.IOException;
import java.util.Arrays;

public class NfcReader extends Reader {
    private IsoDep isoDep;
    private Object lock = new Object();

    public NfcReader(IsoDep isoDep) {
        this.isoDep = isoDep;
        // Timeout in milliseconds for each transceive; it is set only here, so a tag passed to
        // setIsoDep keeps its own timeout.
        this.isoDep.setTimeout(2000);
    }

    @Override
    public byte[] reset() throws ReaderException {
        synchronized (lock) {
            if (isoDep == null) {
                throw new ReaderException("");
            }

            /* 控制卡上电通讯 */
            try {
                isoDep.connect();
            } catch (IOException e) {
                throw new ReaderException("");
            }
        }

        /* NFC只提供开关方式，无法获取ATR，因此返回值无效 */
        return null;
    }

    @Override
    public byte[] transmit(byte[] data) throws ReaderException {
        byte[] response;
        synchronized (lock) {
            try {
                /* 只记录指令头，不记录数据（如密码） */
                Log.v("", HexUtils.toHex(Arrays.copyOf(data, Math.min(5, data.length))));
                response = isoDep.transceive(data);
                Log.v("", HexUtils.toHex(response));
            } catch (IOException e) {
                e.printStackTrace();
                throw new ReaderException(HexUtils.toHex(data));
            }
        }
        return response;
    }

    @Override
    public void powerOff() throws ReaderException {
        try {
            isoDep.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ReaderException("");
        }
    }

    public void setIsoDep(IsoDep isoDep) {
        this.isoDep = isoDep;
    }
}
