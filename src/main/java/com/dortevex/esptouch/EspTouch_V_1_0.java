/*
 * Sends an SSID and password to a device by broadcasting UDP packets whose lengths are the
 * EspTouchEncoder_V_1_0 values, and listens on port 10000 for the reply. start blocks its caller:
 * it opens a broadcast socket and starts a listener thread. It then repeats full passes over the
 * values for up to 40 seconds, pausing 5 ms per packet and 1 s per pass. The volatile flag is
 * shared by both threads, and stop or a listener failure clears it, ending both loops.
 */
package com.dortevex.esptouch;

import com.dortevex.smart.config.ISmartConfig;
import com.dortevex.smart.config.OnSmartConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class EspTouch_V_1_0 implements ISmartConfig {

    private static final int LISTEN_PORT=10000;// 监听端口
    private volatile DatagramSocket udpServerSocket;

    private volatile boolean flag;
    private DatagramSocket mSocket;
    /**
     * Packet contents are never read; only each packet's length carries data, so a token of 296
     * sends 296 bytes of this buffer.
     */
    private final byte[] DUMMY_DATA=new byte[1500];// 广播包填充数据
    private EspTouchEncoder_V_1_0 espTouchEncoder_V_1_5;
    private static final int PORT = 7001;// 发送端口

    private  OnSmartConfig onSmartConfig;

    private String ssid;
    private String password;
    public EspTouch_V_1_0(String ssid, String password,OnSmartConfig onSmartConfig) {
        this.ssid=ssid;
        this.password=password;
        this.onSmartConfig=onSmartConfig;

        // The token list is built once, here, from the constructor arguments.
        espTouchEncoder_V_1_5=new EspTouchEncoder_V_1_0(ssid, password);
    }


    @Override
    public void start() {
        /**
         * 创建发送socket
         */
        flag=true;
        try {
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
            onSmartConfig.onStartFail(e);
            flag=false;
        }

        if(!flag)
            return;
        onSmartConfig.onStart();
        // The listener is started before sending so that replies arriving during the first pass
        // are caught; it binds its own socket on its own thread.
        listenResult();//循环监听


        int[] token_data = espTouchEncoder_V_1_5.getEncodedData();

        onSmartConfig.onTransfer(ssid,password);
        int circle = 0;
        long starttime=System.currentTimeMillis();
        // The loop also ends early when stop clears flag, which is checked before every packet, so
        // the last pass may be cut short.
        while (flag&&System.currentTimeMillis()-starttime<40*1000) {//40秒超时
            circle++;
            for (int i = 0; i < token_data.length&&flag; i++) {
                sendPacketAndSleep(token_data[i]);

            }
            onSmartConfig.onTransferComplate(circle,ssid,password);
            if(flag) {
                try {
                    Thread.sleep(1000);//每个循环之后停止1000毫秒，
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }

        // stop clears flag and closes the listening socket so the listener thread exits; the
        // sending socket is closed separately afterwards.
        stop();
        mSocket.close();
        onSmartConfig.onStop();

    }

    private void sendPacketAndSleep(int length) {
        try {
            DatagramPacket pkg = new DatagramPacket(DUMMY_DATA, length,
                    InetAddress.getByName("255.255.255.255"), PORT);
            mSocket.send(pkg);
            Thread.sleep(5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Listen for the device's reply*/
    public void listenResult() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                byte[] receiveData = new byte[15000];
                try {
                    udpServerSocket = new DatagramSocket(LISTEN_PORT);
                    DatagramPacket receivePacket = new DatagramPacket(receiveData,
                            receiveData.length);
                    // Closing the socket makes receive throw, which the IOException handler below
                    // catches; the loop then rechecks flag and exits.
                    while (flag) {
                        try {
                            udpServerSocket.receive(receivePacket);// 阻塞


                            byte[] dataRecieve = receivePacket.getData();
                            int len=(ssid+password).getBytes().length;
                            // Matches only when the first reply byte equals the byte count of
                            // ssid+password, as the encoder sends them.
                            if(dataRecieve[0]==len) {//判断设备返回的ssid+密码长度
                                onSmartConfig.onResult(receivePacket.getAddress());
                            }

                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    udpServerSocket.close();

                } catch (SocketException e) {
                    e.printStackTrace();
                    // If binding port 10000 fails, for example because the port is taken, this
                    // reports onStartFail and clears flag, which also stops the sending loop in
                    // start.
                    onSmartConfig.onStartFail(e);
                    flag=false;
                }
            }
        }).start();
    }

    @Override
    public void  stop() {
        flag=false;
        if (udpServerSocket!=null&&!udpServerSocket.isClosed() ) {
            udpServerSocket.close();//触发close异常，跳出while的socket接收
        }
    }

    @Override
    public boolean isRunning() {
        return flag;
    }
}
