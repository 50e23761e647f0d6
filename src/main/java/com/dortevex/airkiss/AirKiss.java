/*
 * Sends the SSID and password as a sequence of UDP packet lengths broadcast to port 10000, and
 * listens on that same port for the device's reply. start() blocks its caller while it runs. It
 * opens a broadcast socket and repeats the encoder's length sequence in rounds for up to 40
 * seconds, reporting progress through the OnSmartConfig callbacks, then calls stop().
 * listenResult() runs a separate thread that counts the bytes in each received datagram equal to
 * the encoder's random char. The volatile flag is shared by both threads: stop() clears it and
 * closes the receiving socket so that both loops end.
 */
package com.dortevex.airkiss;

import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class AirKiss implements ISmartConfig {

    /**
     * Built from the same ssid and password; it supplies both the length sequence sent by start()
     * and the random char the listener matches.
     */
    private AirKissEncoder mAirKissEncoder;

    private DatagramSocket mSocket;

    /**
     * Bound by the listener thread; stop() closes it from another thread so that a blocked
     * receive() returns and the loop sees the cleared flag.
     */
    private DatagramSocket udpServerSocket;

    /**
     * True from start() until stop() or a socket failure; read by both the send loop and the
     * listener thread.
     */
    private volatile boolean flag;

    private String ssid;
    private String password;
    private OnSmartConfig onSmartConfig;

    public AirKiss(final String ssid, final String password, final OnSmartConfig onSmartConfig) {
        this.ssid = ssid;
        this.password = password;
        this.onSmartConfig = onSmartConfig;
        mAirKissEncoder = new AirKissEncoder(ssid, password);
    }

    @Override
    public void start() {
        // Set before the socket is opened because listenResult only loops while this is true;
        // since start() blocks, the listener has to be started from another thread after this
        // point.
        flag = true;

        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            onSmartConfig.onStartFail(e);
            // On failure only onStartFail fires, and onStart and onStop are never called.
            flag = false;
        }

        if (flag) {
            onSmartConfig.onStart();

            int[] data = mAirKissEncoder.getEncodedData();
            // The packet bytes are never set; only the length carries data. Each value in data
            // must therefore be at most 1500, or the DatagramPacket constructor throws and
            // sendPacketAndSleep prints the error and drops that packet.
            int DUMMY_DATA_LEN = 1500;
            byte[] DUMMY_DATA = new byte[DUMMY_DATA_LEN];

            int times = 0;
            onSmartConfig.onTransfer(ssid, password);

            // Send the encoded packets within 40 seconds.
            long start = System.currentTimeMillis();
            // The time is checked only between rounds, so a round that starts near the 40-second
            // mark still completes. Example: 200 lengths take at least 1 s at 5 ms each, plus the
            // 1 s pause, so about 20 rounds fit.
            while (flag && (System.currentTimeMillis() - start < 1000 * 40)) {
                times++;
                for (int i = 0; i < data.length && flag; i++) {
                    sendPacketAndSleep(data[i], DUMMY_DATA);
                }

                onSmartConfig.onTransferComplate(times, ssid, password);
                // Sleep 1000 milliseconds before the next round.
                if (flag) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // stop() also closes the listener's socket, which ends listenResult when the sending
            // window runs out.
            stop();
            mSocket.close();
            onSmartConfig.onStop();
        }
    }

    private void sendPacketAndSleep(int len, byte[] dummydata) {
        try {
            DatagramPacket pkg = new DatagramPacket(dummydata, len, InetAddress.getByName("255.255.255.255"),
                    PORT);
            mSocket.send(pkg);
            Thread.sleep(5); // Sleep 5 milliseconds between two packets.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final int REPLY_BYTE_CONFIRM_TIMES = 5; // Some random
    // bytes for the
    // aircode response
    // confirmation.
    private static final int PORT = 10000;

    /**
     * Listens to AirKiss reply in another thread.
     */
    public void listenResult() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                // A 15000-byte buffer, reused for every received datagram.
                byte[] buffer = new byte[15 * 1000];
                try {
                    udpServerSocket = new DatagramSocket(PORT);
                    DatagramPacket udpPackage = new DatagramPacket(buffer, buffer.length);

                    while (flag) {
                        try {
                            udpServerSocket.receive(udpPackage);

                            if (flag) {
                                byte[] data = udpPackage.getData();

                                int count = 0;
                                int end = udpPackage.getOffset() + udpPackage.getLength();
                                // Scans only the received bytes, from the packet offset to offset
                                // plus length.
                                for (int i = udpPackage.getOffset(); i < end; i++) {
                                    byte a = data[i];
                                    if (a == mAirKissEncoder.getRandomChar()) {
                                        count++;
                                    }
                                    // Six or more matching bytes count as a reply. Only the
                                    // received length of the buffer is checked.
                                    if (count > REPLY_BYTE_CONFIRM_TIMES) {
                                        onSmartConfig.onResult(udpPackage.getAddress());
                                        break;
                                    }
                                }
                            }

                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    udpServerSocket.close();
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    onSmartConfig.onStartFail(e1);
                    flag = false;
                }

            }
        }).start();
    }

    @Override
    public void stop() {
        flag = false;
        // The null check covers stop() being called before listenResult has bound its socket.
        if (udpServerSocket != null && !udpServerSocket.isClosed()) {
            udpServerSocket.close();
        }
    }

    @Override
    public boolean isRunning() {
        return flag;
    }
}
