/*
 * Runs an embedded Apache FtpServer that serves one home directory to a single configured account
 * on a given port. start registers that account with write permission, adds a listener on the port
 * and a logging ftplet, then creates and starts the server. A start that fails with FtpException
 * returns false instead of throwing. stop calls the server created by start, which is null until
 * start has reached createServer.
 */
package com.valletix.student.cache;

import com.jalrorix.tools.LoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class LocalFtpServer {

    private FtpServer server;
    private String username;
    private String password;
    private String homeDirectory;
    private int port;

    public LocalFtpServer(String username, String password, String homeDirectory, int port) {
        this.username = username;
        this.password = password;
        this.homeDirectory = homeDirectory;
        this.port = port;
    }

    public boolean start() {
        try {
            //创建servet工厂
            FtpServerFactory serverFactory = new FtpServerFactory();

            // The single account's name, password and home directory come from the constructor.
            BaseUser user = new BaseUser();
            user.setName(username);
            user.setPassword(password);
            user.setHomeDirectory(homeDirectory);
            List<Authority> authorities = new ArrayList<>();
            // With WritePermission the account can also write under its home directory, not only
            // read.
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);

            // Saving the user lets the server check logins against it.
            serverFactory.getUserManager().save(user);

            //创建监听器工厂
            ListenerFactory factory = new ListenerFactory();
            //设置监听端口
            factory.setPort(port);
            //将定义的监听器放入servet工厂
            serverFactory.addListener("default", factory.createListener());
            //将servet工厂参数进行配置，这个ftplets参数其实就是FTPServer的生命周期，将对应事件的监听器加入
            Map<String, Ftplet> ftpletMap = new HashMap<>();
            // The key only names the ftplet, and FtpLogger receives the session events.
            ftpletMap.put("FtpLet",new FtpLogger());
            serverFactory.setFtplets(ftpletMap);
            //创建服务监听
            server = serverFactory.createServer();
            // start binds the port. A failure reported as FtpException is caught below and returns
            // false.
            server.start();
            return true;
        } catch (FtpException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        server.stop();
    }

    /**
     * Logs the client address at connect, login, download start and end, and disconnect. Each
     * handler returns the DefaultFtplet result, so requests are handled as if no ftplet were
     * installed.
     */
    private static class FtpLogger extends DefaultFtplet {

        @Override
        public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
            LoggerUtil.d("FTPServer", "onConnect: " + session.getClientAddress().toString());
            return super.onConnect(session);
        }


        @Override
        public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LoggerUtil.d("FTPServer", "onLogin: " + session.getClientAddress().toString());
            return super.onLogin(session, request);
        }

        @Override
        public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LoggerUtil.d("FTPServer", "onDownloadStart: " + session.getClientAddress().toString());
            return super.onDownloadStart(session, request);
        }

        @Override
        public FtpletResult onDownloadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            LoggerUtil.d("FTPServer", "onDownloadEnd: " + session.getClientAddress().toString());
            return super.onDownloadEnd(session, request);
        }

        @Override
        public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
            LoggerUtil.d("FTPServer", "onDisconnect: " + session.getClientAddress().toString());
            return super.onDisconnect(session);
        }
    }

}
