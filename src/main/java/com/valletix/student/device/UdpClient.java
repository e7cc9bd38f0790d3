/*
 * Sends and receives text datagrams on one fixed port through a single DatagramSocket, which the
 * receive thread binds. Outgoing messages are posted to a dedicated HandlerThread, so sends run
 * one at a time in call order off the caller's thread; they are dropped while running is false,
 * meaning before the bind succeeds and after stop. The receive thread decodes each packet and
 * posts it to the main looper, where the listener is called, so the listener must be set before
 * packets arrive. stop clears running, quits the send thread and closes the socket, which ends the
 * receive loop.
 */
package com.valletix.student.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jalrorix.tools.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 处理udp协议的收发包
 * 1. 对同一个端口的udp数据包的发送做序列化处理，避免数据包冲突
 */
class UdpClient {
    private int port;
    private DatagramSocket socket;
    private MessageListener listener;
    private HandlerThread sendThread;
    private Handler sendHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the receive thread after a successful bind and cleared by stop; volatile so both the
     * sending side and the receive loop see the change.
     */
    private volatile boolean running;
    /**
     * Records a stop that ran before the receive thread bound, so that thread can close the socket
     * it has just opened.
     */
    private boolean stopped;

    UdpClient(int port){
        this.port = port;
        LoggerUtil.e("端口号: " + port);
    }

    void setListener(MessageListener listener){
        this.listener = listener;
    }

    void start(){
        sendThread = new HandlerThread("SendThread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper());
        new ReceiveThread().start();
    }

    /**
     * Looks up the broadcast address on every call, so network changes are picked up; the packet
     * goes to the same port as unicast sends.
     */
    void broadcast(String msg){
        InetAddress address = getBroadcastAddress();
        send(address, msg);
    }

    /**
     * Holding the same lock as stop keeps the running check and the post from interleaving with
     * shutdown.
     */
    synchronized void send(InetAddress addr, String msg){
        if(!running)
            return;
        sendHandler.post(() -> sendPacket(msg,addr));
    }

    private void sendPacket(String msg, InetAddress addr){
        try {
            // Encoded with the platform default charset, matching the decoding on the receive
            // side.
            byte[] data = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
            socket.send(packet);
            LoggerUtil.e("发送消息: " + msg + " to >>>" + addr.getHostAddress());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Quitting the send looper discards sends still queued; closing the socket makes a blocked
     * receive throw, after which the loop sees running false and exits.
     */
    synchronized void stop() {
        running = false;
        stopped = true;
        sendThread.quit();
        if(socket != null)
            socket.close();
    }

    private class ReceiveThread extends Thread{
        @Override
        public void run() {
            try {
                // If binding fails, running stays false, the receive loop never runs and every
                // send is dropped.
                socket = new DatagramSocket(port);
                LoggerUtil.e("udp开启");
                running = true;
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // A stop that came before the bind must not leave the port bound.
            synchronized (UdpClient.this) {
                if (stopped && socket != null) {
                    running = false;
                    socket.close();
                }
            }
            // Datagrams longer than this 10 KB buffer are truncated.
            byte[] data = new byte[10*1024];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            LoggerUtil.e("开始监听消息");
            while (running){
                try {
                    socket.receive(packet);
                    // Decoded into a new String before the next receive reuses the shared buffer,
                    // so the posted message stays intact.
                    String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    InetAddress host = packet.getAddress();
                    mainHandler.post(() -> dispatch(host, msg));
                    // Pauses 50 ms after each packet, which caps reading at about 20 packets per
                    // second.
                    Thread.sleep(50);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LoggerUtil.e("停止监听消息");
            socket = null;
            LoggerUtil.e("udp关闭");
        }

        private void dispatch(InetAddress host, String msg){
            listener.onMessage(host, msg);
        }
    }

    interface MessageListener{
        void onMessage(InetAddress host, String msg);
    }

    private static InetAddress getBroadcastAddress(){
        InetAddress broadcastAddr = null;
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (broadcastAddr == null && enumeration.hasMoreElements()){
                NetworkInterface networkInterface = enumeration.nextElement();
                String name = networkInterface.getName();
                if(name.contains("wlan0") || name.contains("eth0")){
                    for(InterfaceAddress address: networkInterface.getInterfaceAddresses()){
                        broadcastAddr = address.getBroadcast();
                        if(broadcastAddr != null){
                            break;
                        }
                    }
                }
            }
            if(broadcastAddr == null){
                broadcastAddr = InetAddress.getByName("255.255.255.255");
            }
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
        }
        return broadcastAddr;
    }

}
