/*
 * Process-wide controller for a UDP device protocol in which every outgoing message is a JSON
 * object with a "type" string and, for most types, a "data" object, sent through one UdpClient
 * either to one address or to the network broadcast address. start must run first, since it
 * creates the UdpClient and the DeviceSessionManager that receives every parsed incoming message.
 * Repeating messages are RxJava interval timers, each held in its own Disposable field, and
 * starting one again disposes the previous timer of that kind first. Timer ticks, logout and
 * stopSchedules skip sending while the client is null, but the other one-shot senders use it
 * directly. Incoming "lock" messages also stamp lastLockTime, which the online check turns into
 * the online flag.
 */
package com.valletix.student.device;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceManager implements UdpClient.MessageListener {
    private static DeviceManager instance;
    private UdpClient udpClient;
    private DeviceSessionManager handler;
    private Disposable pingTimer;
    private Disposable assignTimer;
    private Disposable loginTimer;
    private String deviceId;
    /**
     * Written by the online-check timer tick and read by isOnline, so volatile makes the latest
     * tick's value visible to any reader thread.
     */
    private volatile boolean online;
    private Disposable scheduleTimer;
    private Disposable heartbeatTimer;
    /**
     * Wall-clock time of the last incoming "lock" message; it stays 0 until one arrives, which
     * keeps online false.
     */
    private long lastLockTime;
    private Disposable lockTimer;
    /**
     * Host the current ping timer targets; ping ignores repeat calls for this same host, and
     * stopPing clears it.
     */
    private InetAddress pingAddress;

    private DeviceManager(){}

    /**
     * Creates the single instance on the first call; the re-check inside the lock stops two racing
     * threads from each constructing one.
     */
    public static DeviceManager getInstance(){
        if(instance == null){
            synchronized (DeviceManager.class){
                if(instance == null){
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each part is created only when absent, so a repeat call keeps the first deviceId; after
     * stop, a new call builds a fresh client with the new deviceId but keeps the existing handler.
     */
    public synchronized void start(String deviceId){
        if(udpClient == null) {
            this.deviceId = deviceId;
            // This number is both the local bind port and the destination port of every packet the
            // client sends.
            udpClient = new UdpClient(12345);
            udpClient.setListener(this);
            udpClient.start();
        }
        if(handler == null) {
            handler = new DeviceSessionManager();
        }
    }

    public DeviceSessionManager getHandler() {
        return handler;
    }

    /**
     * Closes the socket and drops the client; the timers keep running, but their ticks send
     * nothing until start creates a new client.
     */
    public void stop(){
        if(udpClient != null) {
            udpClient.stop();
            udpClient = null;
        }
    }

    /**
     * Re-evaluates online at once and then every 10 seconds: it is true when a "lock" arrived less
     * than 10 seconds before the tick. Example: a lock at time t and a tick at t+4 s give 4000 <
     * 10000, so true; the next tick at t+14 s gives false, so the flag can be up to 10 seconds
     * stale.
     */
    public void startOnlineCheck(){
        stopOnlineCheck();
        heartbeatTimer = Observable.interval(0, 10, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    online = (System.currentTimeMillis() - lastLockTime) < 10*1000;
                });
    }

    public void stopOnlineCheck(){
        if(heartbeatTimer != null)
            heartbeatTimer.dispose();
    }

    public boolean isOnline(){
        return online;
    }

    /**
     * Broadcasts {"type":"lock"} immediately and then every 3 seconds until stopLock or the next
     * startLock; the JSON is built once and re-serialized on each tick.
     */
    public void startLock(){
        stopLock();
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("lock"));
        lockTimer = Observable.interval(0,3, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    if(udpClient != null)
                        udpClient.broadcast(object.toString());
                });
    }

    void stopLock(){
        if(lockTimer != null)
            lockTimer.dispose();
    }

    /**
     * Repeats an assignSchedule broadcast carrying the given array as data.schedules, immediately
     * and then every 3 seconds, until stopAssign or another call replaces the timer.
     */
    public void assignSchedules(JsonArray schedules){
        stopAssign();
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("assignSchedule"));
        JsonObject data = new JsonObject();
        data.add("schedules", schedules);
        object.add("data", data);
        assignTimer = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    if(udpClient != null)
                        udpClient.broadcast(object.toString());
                });
    }

    public void stopAssign(){
        if(assignTimer != null)
            assignTimer.dispose();
    }

    public void startSchedule(DeviceInfo deviceInfo){
        // Disposing before the null check means a null deviceInfo simply stops any running
        // schedule timer.
        if(scheduleTimer != null)
            scheduleTimer.dispose();
        if(deviceInfo == null)
            return;
        // The JSON is rebuilt on every 10-second tick, so each unicast carries whatever
        // deviceInfo.state holds at that moment, sent under the key alias.
        scheduleTimer = Observable.interval(0, 10, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    if(udpClient != null) {
                        JsonObject object = new JsonObject();
                        object.add("type", new JsonPrimitive("schedule"));
                        JsonObject data = new JsonObject();
                        data.add("alias", new JsonPrimitive(deviceInfo.state));
                        object.add("data", data);
                        udpClient.send(deviceInfo.address, object.toString());
                    }
                });
    }

    /**
     * Stops the schedule timer and sends one stopSchedule message to each listed device; without a
     * client only the timer stops, and an empty list sends nothing.
     */
    void stopSchedules(List<DeviceInfo> list){
        if(scheduleTimer != null) {
            scheduleTimer.dispose();
        }
        if(udpClient != null) {
            for(DeviceInfo deviceInfo : list) {
                JsonObject object = new JsonObject();
                object.add("type", new JsonPrimitive("stopSchedule"));
                udpClient.send(deviceInfo.address, object.toString());
            }
        }
    }

    /**
     * One-shot unicast of an assignAlias message; udpClient is used without a null check, so start
     * must have run and stop must not have run since.
     */
    public void assignAlias(InetAddress ip, String alias){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("assignAlias"));
        JsonObject data = new JsonObject();
        data.add("alias", new JsonPrimitive(alias));
        object.add("data", data);
        udpClient.send(ip, object.toString());
    }

    /**
     * One-shot unicast whose only content is the lightDevice type; it has the same need for a
     * started client as assignAlias.
     */
    public void lightDevice(InetAddress ip){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("lightDevice"));
        udpClient.send(ip, object.toString());
    }

    /**
     * Single broadcast of a close message, not repeated, and it also needs a started client.
     */
    public void close(){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("close"));
        udpClient.broadcast(object.toString());
    }

    /**
     * Pings ip with this deviceId immediately and then every 10 seconds. A repeat call for the
     * same host address string returns early, so the running timer is not restarted, while a
     * different host replaces it; for example ping(A), ping(A), ping(B) leaves one timer aimed at
     * B. ip must be non-null because its host address is read first.
     */
    void ping(InetAddress ip){
        if(pingAddress != null && ip.getHostAddress().equals(pingAddress.getHostAddress()))
            return;
        pingAddress = ip;
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("ping"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        object.add("data", data);
        if(pingTimer != null)
            pingTimer.dispose();
        pingTimer = Observable.interval(0, 10, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    if(udpClient != null)
                        udpClient.send(ip, object.toString());
                });
    }

    public void stopPing(){
        // Clearing the remembered host lets a later ping to that same host start a new timer.
        pingAddress = null;
        if(pingTimer != null)
            pingTimer.dispose();
    }

    /**
     * One-shot unicast of the device's storage and model details along with deviceId and alias,
     * with os always set to "android".
     */
    void reportDevice(InetAddress ip, String alias, String totalSpace, String freeSpace, String model){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("reportDevice"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("totalSpace", new JsonPrimitive(totalSpace));
        data.add("freeSpace", new JsonPrimitive(freeSpace));
        data.add("model", new JsonPrimitive(model));
        data.add("os", new JsonPrimitive("android"));
        object.add("data", data);
        udpClient.send(ip, object.toString());
    }

    /**
     * scheduleState goes out under the key cacheState, not scheduleState.
     */
    void reportSchedule(InetAddress ip, String alias, int scheduleState){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("reportSchedule"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("cacheState", new JsonPrimitive(scheduleState));
        object.add("data", data);
        udpClient.send(ip, object.toString());
    }

    /**
     * Sends free space, progress and error code for the alias in a single packet; nothing is
     * repeated or retried.
     */
    void reportProgress(InetAddress ip, String alias, String freeSpace, int progress, int errorCode){
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("reportProgress"));
        JsonObject data = new JsonObject();
        data.add("deviceId", new JsonPrimitive(deviceId));
        data.add("alias", new JsonPrimitive(alias));
        data.add("freeSpace", new JsonPrimitive(freeSpace));
        data.add("progress", new JsonPrimitive(progress));
        data.add("errorCode", new JsonPrimitive(errorCode));
        object.add("data", data);
        udpClient.send(ip, object.toString());
    }

    /**
     * Broadcasts a login for userId immediately and then every 3 seconds until stopLogin or
     * another login call replaces the timer.
     */
    public void login(String userId){
        stopLogin();
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive("login"));
        JsonObject data = new JsonObject();
        data.add("userId", new JsonPrimitive(userId));
        object.add("data", data);
        loginTimer = Observable.interval(0, 3, TimeUnit.SECONDS)
                .subscribe(aLong -> {
                    if(udpClient != null) {
                        udpClient.broadcast(object.toString());
                    }
                });
    }

    public void stopLogin(){
        if(loginTimer != null)
            loginTimer.dispose();
    }

    /**
     * Single broadcast, not repeated, and skipped entirely when no client exists; it does not stop
     * a running login timer.
     */
    public void logout(String userId){
        if(udpClient != null) {
            JsonObject object = new JsonObject();
            object.add("type", new JsonPrimitive("logout"));
            JsonObject data = new JsonObject();
            data.add("userId", new JsonPrimitive(userId));
            object.add("data", data);
            udpClient.broadcast(object.toString());
        }
    }

    /**
     * Runs on the main thread, because UdpClient posts each received datagram there. Input that is
     * malformed, is not a JSON object, or lacks a primitive "type" is dropped. A lock message
     * stamps lastLockTime and is then forwarded like any other message; forwarding is skipped if
     * start has not created the handler.
     */
    @Override
    public void onMessage(InetAddress host, String message) {
        JsonObject object;
        try {
            JsonElement element = new JsonParser().parse(message);
            // Rejects JSON that parses but is not an object, such as an array or a bare number.
            if(element == null || !element.isJsonObject())
                return;
            object = element.getAsJsonObject();
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }
        JsonElement type = object.get("type");
        if(type == null || !type.isJsonPrimitive())
            return;
        if(TextUtils.equals(type.getAsString(), "lock")){
            lastLockTime = System.currentTimeMillis();
        }
        if(handler != null)
            handler.handleMessage(host, object);
    }
}
