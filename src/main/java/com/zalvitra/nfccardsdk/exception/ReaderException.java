/*
 * Signals failure to reach the card: connect, transceive or close.
 */
package com.zalvitra.nfccardsdk.exception;

/**
 * I/O异常
 */
public class ReaderException extends Exception {
    public ReaderException(String msg) {
        super(msg);
    }
}
