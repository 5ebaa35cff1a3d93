package com.zalvitra.nfccardsdk;

import com.zalvitra.nfccardsdk.exception.APDUException;
import com.zalvitra.nfccardsdk.exception.ReaderException;

/**
 * 逻辑卡读写指令
 */
public class LogicCard {
    /**
     * 最大可操作数据长度
     */
    public static final int MAX_LENGTH = 256;
    /**
     * 保护头部分区数据长度
     */
    public static final int PROTECTED_BLOCK_LENGTH = 32;
    /**
     * 安全区数据长度
     */
    public static final int SECURE_BLOCK_LENGTH = 4;
    /**
     * I/O
     */
    private Reader reader;

    public LogicCard(Reader reader) {
        this.reader = reader;
    }

    /**
	 * 读数据区数据
     *
	 * @param address 开始位置
	 * @param length 读取长度
     * @return byte[] 读取的数据
	 * @throws APDUException IC卡返回了异常状态字
	 * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public byte[] readBlock(int address, int length) throws APDUException, ReaderException {
        if (address < 0 || length <= 0 || address + length > MAX_LENGTH) {
            throw new IllegalArgumentException("");
        }

        byte[] apdu = new byte[] { /* byte 0 */
                (byte) 0x00,
                /* byte 1 */
                (byte) 0xB2,
                /* byte 2 */
                (byte) 0x00,
                /* byte 3 */
                (byte) address /* 该位置变动 */,
                /* byte 4 */
                (byte) length /* 该位置变动 */
        };

        return stripStatusWord(apdu);
    }

    /**
     * 写数据区数据
     * （本类指令提交前，需要确认验证密码：{@link #checkPW}）
     *
     * @param address 开始位置
     * @param length 写入长度
     * @param data 要写入的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
    public void writeBlock(int address, int length, byte[] data) throws APDUException, ReaderException {
        if (address < 0 || length <= 0 || address + length > MAX_LENGTH) {
            throw new IllegalArgumentException("");
        }

        byte[] apdu = new byte[5 + length];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0x38;
        apdu[2] = (byte) 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) length;
        System.arraycopy(data, 0, apdu, 5, length);

        transmitAndCheck(apdu);
    }

    /**
     * 读保护头
     *
     * @return byte[] 读取的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public byte[] readProtectedBlock() throws APDUException, ReaderException {
        byte[] apdu = new byte[] { /* byte 0 */
                (byte) 0x00,
                /* byte 1 */
                (byte) 0xB0,
                /* byte 2 */
                (byte) 0x00,
                /* byte 3 */
                (byte) 0x00,
                /* byte 4 */
                (byte) 0x00
        };

        return stripStatusWord(apdu);
    }

    /**
     * 写保护头
     * （本类指令提交前，需要确认验证密码：{@link #checkPW}）
     *
     * @param address 开始位置
     * @param length 写入长度
     * @param data 要写入的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public void writeProtectedBlock(int address, int length, byte[] data) throws APDUException, ReaderException {
        if (address < 0 || length <= 0 || address + length > PROTECTED_BLOCK_LENGTH) {
            throw new IllegalArgumentException("");
        }

        byte[] apdu = new byte[5 + length];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0x3C;
        apdu[2] = (byte) 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) length;
        System.arraycopy(data, 0, apdu, 5, length);

        transmitAndCheck(apdu);
    }

    /**
     * 读安全区
     *
     * @return byte[] 读取的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public byte[] readSecureBlock() throws APDUException, ReaderException {
        byte[] apdu = new byte[] { /* byte 0 */
                (byte) 0x00,
                /* byte 1 */
                (byte) 0xB1,
                /* byte 2 */
                (byte) 0x00,
                /* byte 3 */
                (byte) 0x00,
                /* byte 4 */
                (byte) 0x00
        };

        return stripStatusWord(apdu);
    }

    /**
     * 写安全区
     * （本类指令提交前，需要确认验证密码：{@link #checkPW}）
     *
     * @param address 开始位置
     * @param length 写入长度
     * @param data 要写入的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public void writeSecureBlock(int address, int length, byte[] data) throws APDUException, ReaderException {
        if (address < 0 || length <= 0 || address + length > SECURE_BLOCK_LENGTH) {
            throw new IllegalArgumentException("");
        }

        byte[] apdu = new byte[5 + length];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0x39;
        apdu[2] = (byte) 0x00;
        apdu[3] = (byte) address;
        apdu[4] = (byte) length;
        System.arraycopy(data, 0, apdu, 5, length);

        transmitAndCheck(apdu);
    }

    /**
     * 设置或验证密码
     *
     * @param password 密码，3字节
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	public void checkPW(byte[] password) throws APDUException, ReaderException {
        if (password.length != 3) {
            throw new IllegalArgumentException("");
        }

        byte[] apdu = new byte[8];
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0x33;
        apdu[2] = (byte) 0x00;
        apdu[3] = (byte) 0x00;
        apdu[4] = (byte) 0x03;
        System.arraycopy(password, 0, apdu, 5, password.length);

        transmitAndCheck(apdu);
    }

    /**
     * 发送指令并去掉响应数据的状态字
     *
     * @param apdu 指令数据
     * @return 去掉状态字后的响应数据
     */
    private byte[] stripStatusWord(byte[] apdu) throws APDUException, ReaderException {
        byte[] response = transmitAndCheck(apdu);
        byte[] ret = new byte[response.length - 2];

        System.arraycopy(response, 0, ret, 0, ret.length);

        return ret;
    }

    /**
	 * 发送指令
     *
     * @param apdu 指令数据
     * @return 指令返回的数据
     * @throws APDUException IC卡返回了异常状态字
     * @throws ReaderException 与IC卡通讯中出现了异常
     */
	private byte[] transmitAndCheck(byte[] apdu) throws ReaderException, APDUException {
        byte[] response = reader.transmit(apdu);

        /* 取得状态字 */
        byte[] sw;
        if (response.length == 2) {
            sw = response;
        } else {
            sw = new byte[] { response[response.length - 2], response[response.length - 1] };
        }

        try {
            /* 成功状态 */
            if (sw[0] == (byte) (0x90) && sw[1] == 0x00) {
                return response;
            }
			//6700P3=0：L设置错
			if (sw[0] == (byte) (0x67) && sw[1] == 0x00) {
                throw new Exception("");
            }
			//6E00CLA=0：CON设置错
			if (sw[0] == (byte) (0x6E) && sw[1] == 0x00) {
                throw new Exception("");
            }
			//6A86P3=0：Block Number 超范围
			if (sw[0] == (byte) (0x6A) && sw[1] == (byte) (0x86)) {
                throw new Exception("");
            }
			//9303：卡没有P1指定的PIN码
			if (sw[0] == (byte) (0x93) && sw[1] == (byte) (0x03)) {
                throw new Exception("");
            }
			//6283b7=1要写的数据区在保护范围内
			if (sw[0] == (byte) (0x62) && sw[1] == (byte) (0x83)) {
                throw new Exception("存储的数据受保护");
            }
			//6982b0=1要擦除的块在单片机里是被保护的
			if (sw[0] == (byte) (0x69) && sw[1] == (byte) (0x82)) {
                throw new Exception("");
            }
			//6581b4=1要写的目标块不是空
			if (sw[0] == (byte) (0x65) && sw[1] == (byte) (0x81)) {
                throw new Exception("");
            }
            //6984b3=1校验的密码与目标密码不一致
            if (sw[0] == (byte)0x69 && sw[1] == (byte)0x84) {
                throw new Exception("与参考数据不一致");
            }
            //63CX：密码错误，剩余X次机会（注意：低4位为剩余的重试次数）
            if (sw[0] == (byte)0x63 && (sw[1] & 0xF0) == 0xC0) {
                throw new Exception("" + (sw[1] & 0x0F));

            }
            //其他错误
            throw new Exception(HexUtils.toHex(sw));
        } catch (Exception e) {
            throw new APDUException(e.getMessage(), HexUtils.toHex(apdu), HexUtils.toHex(response));
        }
    }
}
