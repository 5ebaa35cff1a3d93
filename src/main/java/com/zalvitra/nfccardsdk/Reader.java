package com.zalvitra.nfccardsdk;

import com.zalvitra.nfccardsdk.exception.ReaderException;

/**
 * I/O
 */
public abstract class Reader {

	/**
     * 重置
     *
     * @return 重置信息
     * @throws ReaderException 无法重置
     */
	public byte[] reset() throws ReaderException {
        return null;
    }

	/**
     * 发送指令
     *
     * @param apdu 指令数据
     * @return 指令返回数据
     * @throws ReaderException 无法发送指令
     */
	public abstract byte[] transmit(byte[] apdu) throws ReaderException;

	/**
     * 断开
     *
     * @throws ReaderException 无法断开
     */
	public void powerOff() throws ReaderException {
    }
}
