// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.utils;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts to the backend on a worker thread and hands the reply to a Handler as
 * Message(what, obj = body String). A connection failure or timeout arrives as what 404 with the
 * exception message; an HTTP status of 400 or more arrives as what 405 with the body. The session
 * token goes in the request header "token".
 */
public class HttpUtil {

    private static final int TIMEOUT_MS = 10000;
    private static final int ERROR = 404;
    private static final int ERROR_BUG = 405;
    private static final String BOUNDARY = "----weiutilsBoundary7MA4YWxkTrZu0gW";

    private static HttpUtil instance;

    public static synchronized HttpUtil getInstance() {
        if (instance == null) {
            instance = new HttpUtil();
        }
        return instance;
    }

    public void postJson(final String url, final String body, final int what, final String token, final Handler handler) {
        new Thread(() -> send(url, "application/json; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8), token, what, handler)).start();
    }

    /** A multipart/form-data POST with one part "file" holding the file at path. */
    public void postImageOneNoProgress(final String url, final String path, final String token, final int what, final Handler handler) {
        new Thread(() -> {
            byte[] data;
            try {
                data = multipart(new File(path));
            } catch (IOException e) {
                reply(handler, ERROR, String.valueOf(e.getMessage()));
                return;
            }
            send(url, "multipart/form-data; boundary=" + BOUNDARY, data, token, what, handler);
        }).start();
    }

    private byte[] multipart(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private void send(String url, String contentType, byte[] data, String token, int what, Handler handler) {
        int replyWhat;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("token", token);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : read(in);
            connection.disconnect();
            replyWhat = status >= 400 ? ERROR_BUG : what;
        } catch (IOException e) {
            replyWhat = ERROR;
            body = String.valueOf(e.getMessage());
        }
        reply(handler, replyWhat, body);
    }

    private void reply(Handler handler, int what, String body) {
        if (handler != null) {
            Message.obtain(handler, what, body).sendToTarget();
        }
    }

    private String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
