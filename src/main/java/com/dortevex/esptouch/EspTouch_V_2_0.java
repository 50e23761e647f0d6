/*
 * Sends the SSID, BSSID, password, hidden flag and local address to a device by broadcasting UDP
 * packets whose lengths are the EspTouchEncoder_V_2_0 values, and listens on port 18266 for
 * replies. start blocks its caller: it opens a broadcast socket, looks up the local address,
 * builds the encoder and starts a listener thread. It then repeats full passes for up to 40
 * seconds at 5 ms per packet and 1 s per pass. The volatile flag ties the two threads together,
 * and stop or a listener failure clears it, ending both loops.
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
import java.net.UnknownHostException;

public class EspTouch_V_2_0 implements ISmartConfig {

    private static final int LISTEN_PORT=18266;// 监听端口
    private DatagramSocket udpServerSocket;

    private volatile boolean flag;
    private DatagramSocket mSocket;
    private final byte[] DUMMY_DATA=new byte[1500];// 广播包填充数据
    private   EspTouchEncoder_V_2_0 encoder;
    private static final int PORT = 7001;// 发送端口

    private  OnSmartConfig onSmartConfig;

    private String ssid;
    private String password;
    private String bssid;
    private boolean hidden;
    /**
     * Only stores the arguments; the encoder needs the local address, so it is built in start.
     */
    public EspTouch_V_2_0(String ssid,String bssid,String password,boolean hidden, OnSmartConfig onSmartConfig) {
        this.ssid=ssid;
        this.password=password;
        this.bssid = bssid;
        this.hidden = hidden;
        this.onSmartConfig=onSmartConfig;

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
        // This lookup runs even when the socket failed, so onStartFail can be reported twice
        // before start returns.
        InetAddress inetAddr = null;
        try {
            inetAddr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            onSmartConfig.onStartFail(e);
            flag=false;
        }
        if(!flag)
            return;
        // The encoder is rebuilt on every start, so the token list follows the current result of
        // getLocalHost.
        encoder = new EspTouchEncoder_V_2_0(ssid, bssid, password, hidden ,inetAddr);
        onSmartConfig.onStart();
        listenResult();//循环监听


        int[] token_data = encoder.getEncodedData();

        onSmartConfig.onTransfer(ssid,password);
        int circle = 0;
        long starttime=System.currentTimeMillis();
        while (flag&&System.currentTimeMillis()-starttime<40*1000) {//40秒超时
            circle++;
            // flag is checked before every packet, so stop cuts a pass short, and
            // onTransferComplate still reports that partial pass.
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
        // Clearing flag and closing the listening socket here lets the listener thread leave its
        // loop before the sender is closed.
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
                    // If port 18266 is taken, binding fails and the catch below reports
                    // onStartFail and clears flag, which ends the sending loop too.
                    udpServerSocket = new DatagramSocket(LISTEN_PORT);
                    DatagramPacket receivePacket = new DatagramPacket(receiveData,
                            receiveData.length);
                    // stop closes this socket to unblock receive; the resulting IOException is
                    // caught, and the loop exits on the next flag check.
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
