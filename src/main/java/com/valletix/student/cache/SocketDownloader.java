/*
 * Downloads entries from an FTP server with Commons Net, appending to a ".download" temp file in
 * cacheDir and renaming it when the listed size is reached. connect has to log in before start,
 * which otherwise fails at once. Each file is read on an io thread, and its fractions are observed
 * on the main thread. Logout and disconnect run asynchronously after completion, cancel, a failed
 * login or a broken transfer. The one volatile ftpClient is shared by connect, the transfer and
 * disconnect.
 */
package com.valletix.student.cache;

import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.videocache.VideoCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class SocketDownloader extends Downloader {

    private volatile FTPClient ftpClient;

    /**
     * Marks the downloader running before any network work. Returns true only after a positive
     * greeting and a successful login. A rejected greeting returns false without calling fail; a
     * failed login or an IO error disconnects and calls fail.
     */
    boolean connect(String host, int port, String user, String pwd) {
        markRunning();

        try {
            ftpClient = new FTPClient();
            // Bounds each wait on the data connection to 60 seconds.
            ftpClient.setDataTimeout(60000);
            ftpClient.connect(host, port);
            int replyCode = ftpClient.getReplyCode();
            // The connection is dropped synchronously here, and fail is not called.
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();
                return false;
            }

            if (ftpClient.login(user, pwd)) {
                // Passive mode has the client open the data connection. Binary type keeps the
                // bytes from ASCII line-ending conversion.
                ftpClient.enterLocalPassiveMode();
                //设置下载文件的类型为二进制
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when login returns false or an IOException was thrown.
        disconnect();
        fail(new Exception("FTP服务器连接失败"));
        return false;
    }

    private void disconnect() {
        // Returns at once, since logout runs on an io thread. With no observeOn, the log callbacks
        // also run there.
        Observable.<Boolean>create(e -> doLogout(e))
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean loggedOut) {
                        LoggerUtil.d("退出登录: " + loggedOut);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LoggerUtil.e(e, e.toString());
                    }

                    @Override
                    public void onComplete() {
                        LoggerUtil.d("断开连接");
                    }
                });
    }

    private void doLogout(ObservableEmitter e) throws Exception {
        // When the client is not connected nothing is emitted, so the observer never logs.
        if (ftpClient != null && ftpClient.isConnected()) {
            e.onNext(ftpClient.logout());
            ftpClient.disconnect();
            e.onComplete();
        }
    }

    @Override
    public void start() {
        // Without a connected client, nothing is downloaded and the run fails instead.
        if (ftpClient != null && ftpClient.isConnected()) {
            super.start();
        } else {
            fail(new Exception("FTP下载器未初始化"));
        }
    }

    @Override
    protected void download(String downloadUrl, String videoUrl) {

        // Unlike the HTTP version, onSubscribe does not mark running, because connect has already
        // done so.
        Observable.<Float>create(e -> retrieveFile(videoUrl, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Float>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Float progress) {
                        publishProgress(progress);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof Exception) {
                            fail((Exception) e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        advance();
                    }
                });
    }

    private void retrieveFile(String videoUrl, ObservableEmitter e) throws Exception {
        InputStream ins = null;
        FileOutputStream fos = null;

        try {
            String fileName = VideoCache.getFileName(videoUrl);
            String filePath = cacheDir + File.separator + fileName;
            String fileTempPath = filePath + ".download";
            // The name is looked up as given, then with ".mp4" added, and exactly one listing
            // entry must match. The local path keeps the name without the suffix, so the final
            // file has the same name in both cases.
            FTPFile[] files = ftpClient.listFiles(fileName);
            if (files == null || files.length != 1) {
                fileName += ".mp4";
                files = ftpClient.listFiles(fileName);
            }
            if (files == null || files.length != 1) {
                e.onError(new Exception("FTP资源异常"));
                return;
            }

            File fileTemp = new File(fileTempPath);
            long fileSize = files[0].getSize();
            long downloadSize = 0;
            if (fileTemp.exists()) {
                downloadSize = fileTemp.length();
            }
            // Append mode makes new bytes follow those already in the temp file.
            fos = new FileOutputStream(fileTemp, true);

            float divisor = fileSize;
            float lastConsume = downloadSize / divisor;

            // 从已下载的位置继续下载
            ftpClient.setRestartOffset(downloadSize);
            // The restart offset set above makes the server begin sending at the byte already on
            // disk, which matches the append.
            ins = ftpClient.retrieveFileStream(fileName);
            byte[] buffer = new byte[10240];
            int len;
            // Stops at end of stream or as soon as a cancel is seen between reads.
            while (getState() != STATE_CANCELLED && (len = ins.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                downloadSize += len;
                float consume = downloadSize / divisor;
                if (consume - lastConsume > 0.01) {
                    e.onNext(consume);
                    lastConsume = consume;
                }
            }

            // A complete file needs exactly the size the listing reported. A short or cancelled
            // stream also drops the connection, so a later run needs connect again.
            if (downloadSize == fileSize) {
                e.onNext(1.0f);
                fileTemp.renameTo(new File(filePath));
                // retrieveFileStream leaves the transfer's final reply unread.
                // completePendingCommand reads it before the client can send another command.
                ftpClient.completePendingCommand();
                e.onComplete();
            } else {
                // The stream ended short (or was cancelled): what came is kept for a resume.
                disconnect();
                e.onError(new Exception("网络异常"));
            }
        } catch (IOException ex) {
            // Only IOException is caught here. Other exceptions leave the method and reach the
            // Observable unchanged.
            ex.printStackTrace();
            disconnect();
            e.onError(new Exception("网络异常"));
        } finally {
            if (ins != null) {
                ins.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    @Override
    protected void complete() {
        // The connection is released only after the state and the final 100 have been set.
        super.complete();
        disconnect();
    }

    @Override
    public void cancel() {
        // Sets the cancelled state, which the read loop checks, then logs out in the background.
        super.cancel();
        disconnect();
    }
}
