/*
 * Builds, once in the constructor, the ints that EspTouch_V_1_0 sends as broadcast packet lengths
 * to carry an SSID and password. Each of five rounds appends a 200-value lead-in, then 80 magic
 * values carrying the total length and the SSID CRC. It then appends fifteen blocks, each of four
 * prefix values plus three values per byte of password+SSID. getEncodedData returns a trimmed
 * copy.
 */
package com.dortevex.esptouch;

import java.util.Arrays;

public class EspTouchEncoder_V_1_0 {
	/**
	 * Fixed capacity of 32768 values. With n bytes in password+SSID the constructor appends
	 * 1700+225n, so more than 138 bytes makes appendEncodedData throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] mEncodedData = new int[32 * 1024];
	private int mLength = 0;



	public EspTouchEncoder_V_1_0(String ssid, String pwd) {
		for (int i = 5; i > 0; i--) {
			leadingPart();
			magicCode(ssid, pwd);

			for (int j = 0; j < 15; j++) {
				prefixCode(pwd);

				String spd = pwd + ssid;
				byte[] src = spd.getBytes();

				for (int k = 0; k < src.length; ++k) {
					sequence(k, src[k]);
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

	/**
	 * Bitwise CRC-8 that takes the least significant bit first, uses polynomial 0x8c and starts
	 * from 0; an empty array gives 0.
	 */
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

	private void leadingPart() {
		for (int i = 0; i < 50; i++) {
			for (int j = 1; j <= 4; j++) {

				appendEncodedData(j);
			}
		}
	}

	private void magicCode(String ssid, String pwd) {
		int magicLen = ssid.length() + pwd.length();
		// Example: a 3-char SSID and an 8-char password give 11, raised to 139 (0x8B), so the
		// codes start 0x08 and 0x1B; the high nibbles 0x00 to 0x30 tag the four positions.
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
		byte[] data = new byte[] { (byte) pwdLen };
		int crc8 = CRC8(data);
		prefixCode[2] = (((crc8 >>> 4) & 0x0f) | 0x60);
		prefixCode[3] = ((crc8 & 0x0f) | 0x70);

		for (int n = 0; n < 4; n++) {
			appendEncodedData(prefixCode[n]);
		}

	}

	private void sequence(int index, byte sequence) {
		byte[] data = new byte[] { (byte) (sequence & 0xff), (byte) (index & 0xff) };
		int crc8 = CRC8(data);
		appendEncodedData(((sequence >> 4) & 0x0f) | (crc8 & 0xf0));

		// The second value gets the 0x40 bit only when both the CRC low nibble and the byte's low
		// nibble are zero.
		if ((crc8 & 0xf) != 0 || (sequence & 0xf) != 0) {
			appendEncodedData(index | 0x100);
		} else {
			appendEncodedData(index | 0x140);
		}
		appendEncodedData(((crc8 & 0x0f) << 4) | (sequence & 0x0f));
	}

}
