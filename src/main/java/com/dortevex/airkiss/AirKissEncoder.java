package com.dortevex.airkiss;

import java.util.Arrays;
import java.util.Random;

/**
 * Builds the AirKiss broadcast: a list of values, each sent by AirKiss as the length of one UDP
 * packet. The device reads only the lengths, in order:
 * <ul>
 * <li>leading field: 1, 2, 3, 4 over and over, so the device learns the length offset;</li>
 * <li>magic code field: total data length and CRC8 of the SSID, a nibble per code, under the
 * tags 0x00, 0x10, 0x20, 0x30;</li>
 * <li>prefix code field: password length and its CRC8, a nibble per code, under the tags 0x40,
 * 0x50, 0x60, 0x70;</li>
 * <li>sequence field: the data (password bytes, the random char, SSID bytes) in blocks of four
 * bytes, each block led by 0x80 | (CRC8 of index and block) &amp; 0x7F and 0x80 | index, then one
 * 0x100 | byte code per byte.</li>
 * </ul>
 * Once joined, the device answers on UDP port 10000 with the random char repeated, which is how
 * AirKiss tells its reply apart.
 */
public class AirKissEncoder {
    private int[] mEncodedData = new int[1024];
    private int mLength = 0;

    /** Kept below 128 so it compares equal to the same byte received as a signed byte. */
    private char mRandomChar;

    /**
     * One round: 200 leading codes, 20 magic code fields, then 15 times a prefix code field
     * followed by every sequence block.
     */
    public AirKissEncoder(String ssid, String password) {
        mRandomChar = (char) new Random().nextInt(0x7F);

        byte[] ssidBytes = ssid.getBytes();
        byte[] pwdBytes = password.getBytes();
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = (byte) mRandomChar;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        leadingPart();
        magicCode(data.length, ssidBytes);
        for (int i = 0; i < 15; i++) {
            prefixCode(pwdBytes.length);
            for (int index = 0; index * 4 < data.length; index++) {
                int end = Math.min(data.length, index * 4 + 4);
                sequence(index, Arrays.copyOfRange(data, index * 4, end));
            }
        }
    }

    /**
     * The packet lengths to send, in order.
     */
    public int[] getEncodedData() {
        return Arrays.copyOf(mEncodedData, mLength);
    }

    /**
     * The char the device repeats in its reply.
     */
    public char getRandomChar() {
        return mRandomChar;
    }

    private void appendEncodedData(int length) {
        if (mLength == mEncodedData.length) {
            mEncodedData = Arrays.copyOf(mEncodedData, mLength * 2);
        }
        mEncodedData[mLength++] = length;
    }

    /**
     * CRC-8/MAXIM: reflected polynomial 0x8C, initial value 0.
     */
    private int CRC8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x01) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
            }
        }
        return crc;
    }

    private void leadingPart() {
        for (int i = 0; i < 50; i++) {
            for (int j = 1; j <= 4; j++) {
                appendEncodedData(j);
            }
        }
    }

    private void magicCode(int length, byte[] ssid) {
        int crc8 = CRC8(ssid);
        int[] magicCode = new int[4];
        magicCode[0] = (length >>> 4) & 0x0f;
        // A zero high nibble goes out as 8, so no code of the field is 0. The data (at most 64
        // password bytes, the char and 32 SSID bytes) stays below 128, so 8 cannot be a real
        // high nibble.
        if (magicCode[0] == 0) {
            magicCode[0] = 0x08;
        }
        magicCode[1] = 0x10 | (length & 0x0f);
        magicCode[2] = 0x20 | ((crc8 >>> 4) & 0x0f);
        magicCode[3] = 0x30 | (crc8 & 0x0f);
        for (int i = 0; i < 20; i++) {
            for (int n = 0; n < 4; n++) {
                appendEncodedData(magicCode[n]);
            }
        }
    }

    private void prefixCode(int pwdLength) {
        int crc8 = CRC8(new byte[]{(byte) pwdLength});
        appendEncodedData(0x40 | ((pwdLength >>> 4) & 0x0f));
        appendEncodedData(0x50 | (pwdLength & 0x0f));
        appendEncodedData(0x60 | ((crc8 >>> 4) & 0x0f));
        appendEncodedData(0x70 | (crc8 & 0x0f));
    }

    private void sequence(int index, byte[] block) {
        byte[] crcData = new byte[block.length + 1];
        crcData[0] = (byte) index;
        System.arraycopy(block, 0, crcData, 1, block.length);
        int crc8 = CRC8(crcData);
        appendEncodedData(0x80 | (crc8 & 0x7f));
        appendEncodedData(0x80 | index);
        for (byte b : block) {
            appendEncodedData(0x100 | (b & 0xff));
        }
    }
}
