/*
 * Builds, once in the constructor, the ints that EspTouch_V_2_0 sends as broadcast packet lengths
 * to pass the SSID, BSSID, password and a given local IPv4 address. Each of five rounds appends a
 * 200-value lead-in, then encodes the same data block fifteen times. The block holds a five-value
 * header, the address octets, the password bytes and, when hidden is true, the SSID bytes.
 * sequence turns every block value into three values, and getEncodedData returns a trimmed copy.
 */
package com.dortevex.esptouch;

import java.net.InetAddress;
import java.util.Arrays;

public class EspTouchEncoder_V_2_0 {
    /**
     * Capacity is 32768. With N block values the constructor appends 1000+225N, so N above 141
     * throws ArrayIndexOutOfBoundsException.
     */
    private int[] mEncodedData = new int[32 * 1024];
    private int mLength = 0;
    private final static int EXTRA_LEN = 40;
    private final static int EXTRA_HEAD_LEN = 5;

    public EspTouchEncoder_V_2_0(String ssid, String bssid, String pwd, boolean hidden, InetAddress inetAddr) {
        for (int i = 5; i > 0; i--) {
            leadingPart();
            for (int j = 0; j < 15; j++) {

                // The host address must be dotted decimal, because each part goes through
                // Integer.valueOf below; any other form throws NumberFormatException.
                String inetAddrStr = inetAddr.getHostAddress();
                String[] inetAddrArr = inetAddrStr.split("\\.");
                int ipLen = inetAddrArr.length;

                int encodeSize = EXTRA_HEAD_LEN + ipLen + pwd.getBytes().length ;
                if (hidden) {
                    encodeSize += ssid.getBytes().length;
                }
                int[] encodeData = new int[encodeSize];

                // Header value 0 always counts the SSID bytes, even when hidden is false and those
                // bytes are left out of the array. All lengths are byte counts in the platform
                // default charset.
                encodeData[0] = EXTRA_HEAD_LEN + ipLen + pwd.getBytes().length + ssid.getBytes().length;
                encodeData[1] = pwd.getBytes().length;
                encodeData[2] = CRC8(ssid);

                // The BSSID must be colon-separated hex parts, since a part that is not hex makes
                // parseInt throw NumberFormatException. The CRC covers however many parts there
                // are.
                String[] bssidArr = bssid.split(":");
                byte[] bssidByte = new byte[bssidArr.length];
                for (int k = 0; k < bssidArr.length; k++) {
                    bssidByte[k] = (byte)Integer.parseInt(bssidArr[k], 16);
                }
                encodeData[3] =  (int) CRC8(bssidByte);

                // XOR of header values 0 to 3, the octets, the password bytes and every SSID byte,
                // hidden or not, stored as header value 4. The char type narrows each step to 16
                // bits.
                char totalInfoXor = 0;
                for (int k = 0; k < 4; k++) {
                    totalInfoXor ^= encodeData[k];
                }

                for (int k = 0; k < ipLen; k++) {
                    encodeData[k + EXTRA_HEAD_LEN] = Integer.valueOf(inetAddrArr[k]);
                    totalInfoXor ^= encodeData[k+EXTRA_HEAD_LEN];
                }

                byte[] pwdArr = pwd.getBytes();
                for (int k = 0; k < pwdArr.length; k++) {
                    encodeData[k + EXTRA_HEAD_LEN + ipLen] = pwdArr[k]  & 0xff;
                    totalInfoXor ^= pwdArr[k]  & 0xff;
                }

                byte[] ssidArray = ssid.getBytes();
                for (int k = 0; k < ssidArray.length; k++) {
                    if (hidden) {
                        encodeData[k + EXTRA_HEAD_LEN
                                + ipLen + pwdArr.length] = ssidArray[k]  & 0xff;
                    }
                    totalInfoXor ^= ssidArray[k]  & 0xff;
                }

                encodeData[4] = (int) totalInfoXor;

                for (int k = 0; k < encodeData.length; k++) {
                    sequence(k, encodeData[k]);
                }
            }
        }
    }

    public int[] getEncodedData() {
        return Arrays.copyOf(mEncodedData, mLength);
    }

    private void appendEncodedData(int code) {
        mEncodedData[mLength++] = code;
    }

    private int CRC8(byte[] data) {
        byte crc = 0;

        for (int i = 0; i < data.length; i++) {
            byte extract = data[i];
            for (int bit = 8; bit != 0; bit--) {
                byte sum = (byte) ((crc & 0xff) ^ (extract & 0xff));
                sum = (byte) (sum & 0xff & 0x01);

                crc = (byte) ((crc & 0xff) >>> 1);

                if (sum != 0)
                    crc = (byte) ((crc & 0xff) ^ 0x8c);

                extract = (byte) ((extract & 0xff) >>> 1);
            }
        }
        return (crc & 0xff);
    }

    private int CRC8(String data) {
        return CRC8(data.getBytes());
    }

    /**
     * Lead-in of 50 repeats of 515, 514, 513, 512, 200 values in all.
     */
    private void leadingPart() {
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 4; j++) {
                char code = (char)(515 - j);
                appendEncodedData(code);
            }
        }
    }

    private void magicCode(String ssid, String pwd) {
        int magicLen = ssid.length() + pwd.length();
        if (magicLen < 16) {
            magicLen += 128;
        }
        int[] magicCode = new int[4];
        magicCode[0] = (((magicLen >>> 4) & 0x0f));
        if (magicCode[0] == 0) {
            magicCode[0] = 0x08;
        }
        magicCode[1] = ((magicLen & 0x0f) | 0x10);
        int crc8 = CRC8(ssid);
        magicCode[2] = (((crc8 >>> 4) & 0x0f) | 0x20);
        magicCode[3] = ((crc8 & 0x0f) | 0x30);

        // repeat the sequence 20 times
        for (int i = 0; i < 20; i++) {
            for (int n = 0; n < 4; n++) {
                appendEncodedData(magicCode[n]);
            }
        }


    }

    private void prefixCode(String pwd) {
        int pwdLen = pwd.length();
        int[] prefixCode = new int[4];
        prefixCode[0] = (((pwdLen >>> 4) & 0x0f) | 0x40);
        prefixCode[1] = ((pwdLen & 0x0f) | 0x50);
        byte[] data = new byte[]{(byte) pwdLen};
        int crc8 = CRC8(data);
        prefixCode[2] = (((crc8 >>> 4) & 0x0f) | 0x60);
        prefixCode[3] = ((crc8 & 0x0f) | 0x70);

        for (int n = 0; n < 4; n++) {
            appendEncodedData(prefixCode[n]);
        }

    }

    /**
     * Splits one value into its high nibble, its index and its low nibble. Each is paired with
     * half of a CRC-8 over (value, index) and offset by 40, and the index value also gets 0x100.
     */
    private void sequence(int index, int sequence) {
        byte[] data = new byte[]{(byte) (sequence & 0xff), (byte) (index & 0xff)};
        int crc8 = CRC8(data);
        // Example with value 0xA5, index 0 and a CRC of 0x3C: (0x30|0x0A)+40 = 98, then 40|0x100 =
        // 296, then (0xC0|0x05)+40 = 237.
        appendEncodedData(((crc8 & 0xf0) | (sequence >> 4)) + 40);


        appendEncodedData((index + 40) | 0x100);

        appendEncodedData((((crc8 & 0x0f) << 4) | (sequence & 0x0f)) + 40);
    }

}
