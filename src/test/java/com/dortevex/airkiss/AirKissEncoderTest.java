package com.dortevex.airkiss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

/**
 * Wi-Fi provisioning, AirKiss: the packet lengths AirKiss broadcasts decode, the way the
 * device reads them, back to the network's SSID and password, with the random char AirKiss then
 * looks for in the reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AirKissEncoderTest {

    @Test
    public void packetLengthsCarryTheNetworkAndTheReplyChar() {
        AirKissEncoder encoder = new AirKissEncoder("停车场-WiFi", "pass1234");
        int[] lengths = encoder.getEncodedData();

        int dataLength = -1;
        int pwdLength = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < lengths.length; i++) {
            int code = lengths[i];
            if ((code & 0x1f0) == 0x10 && dataLength < 0) { // magic code: data length, 0x08 for high 0
                int high = lengths[i - 1] == 0x08 ? 0 : lengths[i - 1];
                dataLength = high << 4 | code & 0x0f;
            } else if ((code & 0x1f0) == 0x40) { // prefix code: password length
                pwdLength = (code & 0x0f) << 4 | lengths[i + 1] & 0x0f;
            } else if ((code & 0x180) == 0x80 && (lengths[i + 1] & 0x180) == 0x80) { // sequence header
                int index = lengths[i + 1] & 0x7f;
                if (index * 4 == data.size()) { // first pass only
                    for (int k = i + 2; k < lengths.length && (lengths[k] & 0x100) != 0; k++) {
                        data.write(lengths[k] & 0xff);
                    }
                }
            }
        }

        byte[] bytes = data.toByteArray();
        assertEquals(bytes.length, dataLength);
        assertEquals("pass1234", new String(bytes, 0, pwdLength));
        assertEquals(encoder.getRandomChar(), (char) bytes[pwdLength]);
        assertEquals("停车场-WiFi", new String(bytes, pwdLength + 1, bytes.length - pwdLength - 1));
    }
}
