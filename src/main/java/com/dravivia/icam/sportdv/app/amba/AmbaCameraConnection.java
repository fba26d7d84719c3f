/*
 * Keeps one TCP session with the camera. A command thread sends queued JSON requests on port 7878,
 * one at a time, and reads the replies. A download thread writes file bytes from port 8787, or
 * 7878 if that fails, into a local file. Each send method builds a JSON object with msg_id and
 * token, stores the caller's Handler in callbackHandler and queues the request. When a reply with
 * msg_id 1285 or 1025 reports rval 0 and a size, dispatchResponse sets downloading and
 * expectedFileSize, which the download thread polls every 5 ms. A timer probes the command socket
 * every 8 s.
 */
package com.dravivia.icam.sportdv.app.amba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dravivia.icam.sportdv.app.amba.entity.AmbaResponse;
import com.dravivia.icam.sportdv.app.utils.PreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AmbaCameraConnection {
    private final String logTag = "tag_amba_GlobalApp";
    /**
     * Session token that getToken copies into every request's token field; it stays 0 until
     * setToken is called.
     */
    private int token = 0;

    public AmbaCameraConnection() {

    }

    /**
     * The single instance that getInstance creates; release sets it back to null.
     */
    private static AmbaCameraConnection sInstance;

    /**
     * Requests waiting for the command thread. A LinkedBlockingQueue built without a capacity
     * holds up to Integer.MAX_VALUE items, so put in enqueueCommand does not wait in practice.
     */
    private BlockingQueue<AmbaResponse> pendingQueue = new LinkedBlockingQueue<AmbaResponse>();

    /**
     * The request the command thread is writing and awaiting a reply for; the finally block of
     * that exchange resets it to null.
     */
    private AmbaResponse currentMessage;

    public Socket commandSocket;
    public Socket downloadSocket;

    /**
     * Every send method overwrites callbackHandler, so unsolicited replies go to whichever handler
     * sent last. transferHandler takes callbackHandler's value when a download starts. It then
     * receives progress 10003, completion 10001 and error 10002.
     */
    private Handler callbackHandler, transferHandler;

    /**
     * initialize creates the photo and video folders; filmDir is not created there.
     */
    public static String videoDir = AmbaUtils.getExternalStoragePath() + "/DCIM/Midland/Midland Videos";
    public static String photoDir = AmbaUtils.getExternalStoragePath() + "/DCIM/Midland/Midland Photos";
    public static String filmDir = AmbaUtils.getExternalStoragePath() + "/DCIM/Midland/FILM";
    public static int historyRequestCode = 10001;
    public static int historyResultCode = 0;
    public static int RESULT_FINISH = 258;

    public String phoneIp = "";
    public String brand = "";
    public String chip = "";
    public String apiVersion = "";
    public String model = "";
    public String fwVersion = "";
    public String mediaFolder = "";

    /**
     * Only verticalResolutions and horizontalResolutions are filled, by initialize; the other
     * lists start empty.
     */
    public List<String> videoModes = new ArrayList<String>();
    public List<String> verticalResolutions = new ArrayList<String>();
    public List<String> horizontalResolutions = new ArrayList<String>();
    public List<String> videoQualities = new ArrayList<String>();
    public List<String> defaultSettings = new ArrayList<String>();
    public List<String> cameraClocks = new ArrayList<String>();
    public List<String> photoSizes = new ArrayList<String>();
    public List<String> timelapseIntervals = new ArrayList<String>();
    public List<String> timelapseResolutions = new ArrayList<String>();


    public int screenWidth = 0;
    public int screenHeight = 0;

    private Context appContext;

    private ArrayList<Activity> activityStack
            = new ArrayList<Activity>();

    /**
     * Creates the instance lazily and runs initialize, which starts both threads and the
     * heartbeat. After release clears sInstance, the next call builds a fresh instance with new
     * sockets and a new timer.
     */
    public static AmbaCameraConnection getInstance() {
        if (sInstance == null) {
            sInstance = new AmbaCameraConnection();
            sInstance.initialize();
        }
        return sInstance;
    }

    /**
     * Tries to connect up to 10 times, sleeping 500 ms after each failure. It returns the first
     * connected socket, or null after about 5 s of failed attempts. A connected socket gets a 12 s
     * read timeout, so a blocking read throws an IOException after 12 s without data. It also gets
     * TCP keep-alive.
     */
    public Socket connectSocket(String ip, int port) {
        Socket socket = null;
        int tryCount = 10;
        while (tryCount > 0) {
            try {
                socket = new Socket(ip, port);
                socket.setSoTimeout(12 * 1000);
                socket.setKeepAlive(true);
                // Setting the counter to zero ends the loop once a connection succeeds.
                tryCount = 0;
            } catch (Exception e) {
                tryCount--;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        if (socket == null) {
            Log.d(logTag, "网络链接失败");
        }
        return socket;
    }

    /**
     * Creates the media folders, fills the resolution lists, then starts the command and download
     * threads. The heartbeat is scheduled to run first after 1 s and then every 8 s. Each call
     * appends the list entries again and starts another pair of threads.
     */
    public void initialize() {
        File dir = new File(photoDir + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(videoDir + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        verticalResolutions.add("1920x1080 60P 9:16(noeis)");
        verticalResolutions.add("1920x1080 30P 9:16(noeis)");
        verticalResolutions.add("1280x720 30P 9:16(noeis)");

        horizontalResolutions.add("3840x2160 30P 16:9(noeis)");
        horizontalResolutions.add("2560x1440 30P 16:9(noeis)");
        horizontalResolutions.add("1920x1080 60P 16:9(noeis)");
        horizontalResolutions.add("1920x1080 30P 16:9(noeis)");
        horizontalResolutions.add("1280x720 120P 16:9(noeis)");
        horizontalResolutions.add("1280x720 30P 16:9(noeis)");

        // Each thread opens its own socket, so commandSocket and downloadSocket stay null until
        // those connections finish on their threads.
        CommandThread commandThread = new CommandThread();
        commandThread.start();

        DownloadThread downloadThread = new DownloadThread();
        downloadThread.start();
        heartbeatTimer.schedule(heartbeatTask, 1000, 8000);
    }

    public void setToken(int token) {
        this.token = token;
    }

    /**
     * Used for broadcasts, preferences and media scanning. sendDisconnectBroadcast dereferences
     * it, so it must be set before any socket error or timeout can occur.
     */
    public void setContext(Context appContext) {
        this.appContext = appContext;
    }


    /**
     * Queues a command carrying the resolution and eis_mode fields.
     */
    public void sendCommandWithEisMode(Handler handler, int msgId, String resolution, int eisFlag) {
        AmbaResponse request = new AmbaResponse();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_id", msgId);
            jsonObject.put("token", getToken());
            if (!TextUtils.isEmpty(resolution)) {
                jsonObject.put("resolution", resolution);
            }
            // eis_mode is always sent, even when it is 0, while resolution is left out when it is
            // null or empty.
            jsonObject.put("eis_mode", eisFlag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.code = msgId;
        request.setData(jsonObject);
        request.setHandler(handler);
        // The command thread reads and dispatches a reply only when getSuccess() is true;
        // otherwise the request is only written.
        request.success = true;
        callbackHandler = handler;
        enqueueCommand(request);
    }


    /**
     * Queues a command carrying the param and type fields.
     */
    public void sendCommandWithType(Handler handler, int msgId, String param, String type) {
        AmbaResponse request = new AmbaResponse();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_id", msgId);
            jsonObject.put("token", getToken());
            if (!TextUtils.isEmpty(param)) {
                jsonObject.put("param", param);
            }
            if (!TextUtils.isEmpty(type)) {
                jsonObject.put("type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.code = msgId;
        request.setData(jsonObject);
        request.setHandler(handler);
        request.success = true;
        callbackHandler = handler;
        enqueueCommand(request);
    }

    /**
     * Queues the same request as sendCommandWithType. It also records the file the download thread
     * will write and clears any previous expected size, so the download waits for a new size from
     * the reply.
     */
    public void sendCommandWithFilePath(Handler handler, int msgId, String param, String type, String path) {
        sendCommandWithType(handler, msgId, param, type);
        this.currentFilePath = path;
        this.expectedFileSize = 0;
    }

    /**
     * Destination of the current download. The download thread writes it, and onDownloadError and
     * a 1287 reply with rval 0 delete it.
     */
    private String currentFilePath = "";

    /**
     * Records the destination and queues a request that always includes offset and fetch_size. The
     * download starts only if the reply's msg_id is 1285 or 1025 and it carries rval 0 and a size.
     */
    public void sendDownloadCommand(final Handler handler, int msgId, String param, String type, final String filePath, int offset, int fetchSize) {
        this.currentFilePath = filePath;
        this.expectedFileSize = 0;
        AmbaResponse request = new AmbaResponse();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_id", msgId);
            jsonObject.put("token", getToken());
            if (!TextUtils.isEmpty(param)) {
                jsonObject.put("param", param);
            }
            if (!TextUtils.isEmpty(type)) {
                jsonObject.put("type", type);
            }
            jsonObject.put("offset", offset);
            jsonObject.put("fetch_size", fetchSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackHandler = handler;
        request.code = msgId;
        request.setData(jsonObject);
        request.setHandler(handler);
        request.success = true;
        enqueueCommand(request);
    }

    /**
     * Queues a command carrying the resolution, time, size, param and type fields.
     */
    public void sendCommandWithParams(Handler handler, int msgId, String resolution, String time, String size, String param, String type) {
        AmbaResponse request = new AmbaResponse();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("msg_id", msgId);
            jsonObject.put("token", getToken());
            // Each string field is included only when non-empty, so passing null or "" leaves it
            // out; msg_id and token are always present.
            if (!TextUtils.isEmpty(resolution)) {
                jsonObject.put("resolution", resolution);
            }
            if (!TextUtils.isEmpty(time)) {
                jsonObject.put("time", time);
            }
            if (!TextUtils.isEmpty(size)) {
                jsonObject.put("size", size);
            }
            if (!TextUtils.isEmpty(param)) {
                jsonObject.put("param", param);
            }
            if (!TextUtils.isEmpty(type)) {
                jsonObject.put("type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.code = msgId;
        request.setData(jsonObject);
        request.setHandler(handler);
        request.success = true;
        callbackHandler = handler;
        enqueueCommand(request);
    }

    /**
     * enqueue command
     *
     * @param request
     */
    public void enqueueCommand(AmbaResponse request) {
        // Recreates the queue if it is missing. If the wait is interrupted, the request is dropped
        // after printing the stack trace.
        if (pendingQueue == null) {
            pendingQueue = new LinkedBlockingQueue<AmbaResponse>();
        }
        try {
            pendingQueue.put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Connects the data socket, then checks every 5 ms for the downloading flag that
     * dispatchResponse sets. Each download reads from the socket into currentFilePath until the
     * byte count equals expectedFileSize. After every read it sends the running total to
     * transferHandler.
     */
    public class DownloadThread extends Thread {
        @Override
        public void run() {
            downloadSocket = connectSocket(AmbaUtils.CAMERA_IP, 8787);
            // fall back to the command port when the data port is unreachable
            if (downloadSocket == null || downloadSocket.isClosed()) {
                try {
                    // The fallback socket is opened once, with no retries and no read timeout.
                    downloadSocket = new Socket(AmbaUtils.CAMERA_IP, 7878);
                    downloadSocket.setTcpNoDelay(true);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (downloadSocket != null) {
                // The loop runs until release sets downloadSocket to null.
                while (downloadSocket != null) {
                    LockSupport.parkNanos(5000000L);
                    if (downloading) {
                        String storagePath = currentFilePath;
                        // The path is saved under LAST_UP_COMPLETE_DOWNLOAD before writing and
                        // reset to "" only after success. A non-empty value left there therefore
                        // marks a download that did not finish.
                        PreferencesUtils.saveValue(appContext, "LAST_UP_COMPLETE_DOWNLOAD", storagePath);
                        Log.d(logTag, "#######################mCurrentFileSavePath=" + currentFilePath + "______" + System.currentTimeMillis());
                        FileOutputStream fos = null;
                        try {
                            File file = new File(storagePath);
                            // Any existing file is removed first, so an earlier partial download
                            // is discarded.
                            if (file.exists()) {
                                file.delete();
                            }
                            file.createNewFile();
                            DataInputStream dis = new DataInputStream(new BufferedInputStream(downloadSocket.getInputStream()));
                            fos = new FileOutputStream(file);
                            DataOutputStream dos = new DataOutputStream(fos);

                            byte[] bt = new byte[1024];
                            int length = 0;
                            long total = 0;
                            Log.d(logTag, "#######################下载的文件大小=" + expectedFileSize + "______" + System.currentTimeMillis());
                            // When expectedFileSize is 0 the loop is skipped, an empty file is
                            // left and 10001 is still sent. If another thread clears downloading,
                            // as a 1287 reply does, the loop stops early and completion is still
                            // reported. Example: with a size of 2500 and full 1024-byte reads, the
                            // totals 1024, 2048 and 2500 are each sent as 10003.
                            while (expectedFileSize != 0 && total != expectedFileSize && downloading) {
                                length = dis.read(bt);
                                total += length;
                                dos.write(bt, 0, length);
                                // obj is the running total, boxed as a Long.
                                Message downMsg = transferHandler.obtainMessage();
                                downMsg.what = 10003;
                                downMsg.obj = total;
                                transferHandler.sendMessage(downMsg);
                            }
                            dos.flush();
                            expectedFileSize = 0;
                            downloading = false;
                            Log.d(logTag, "#######################下载完了" + currentFilePath + "______" + System.currentTimeMillis());
                            transferHandler.sendEmptyMessage(10001);
                            PreferencesUtils.saveValue(appContext, "LAST_UP_COMPLETE_DOWNLOAD", "");
                            // Only paths containing FILE are passed to the media scanner.
                            if (currentFilePath.contains("FILE")) {
                                AmbaUtils.scanMediaFile(appContext, currentFilePath);
                            }
                            Thread.sleep(100);
                        } catch (IOException e) {
                            // Every caught failure goes to onDownloadError, which clears
                            // downloading, sends 10002 and deletes the partial file.
                            onDownloadError(e);
                        } catch (InterruptedException e) {
                            onDownloadError(e);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            onDownloadError(e);
                        } finally {
                            // Only the file stream is closed. Closing dis would also close the
                            // socket's input, which the next download reuses.
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * While requests are queued, this loop sends the next one and waits for its reply. While the
     * queue is empty, it reads and dispatches unsolicited messages and parks 5 ms between checks.
     * It ends when the socket is closed or never connected, and it does not reconnect.
     */
    public class CommandThread extends Thread {
        @Override
        public void run() {
            commandSocket = connectSocket(AmbaUtils.CAMERA_IP, 7878);
            while (commandSocket != null && !commandSocket.isClosed()) {
                if (!pendingQueue.isEmpty()) {
                    if (currentMessage == null) {
                        try {
                            AmbaResponse request = pendingQueue.take();
                            currentMessage = request;
                            // A new writer is created for each request over the same output
                            // stream; flushing right after writing leaves nothing buffered in the
                            // writer that is dropped.
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(commandSocket.getOutputStream()));
                            String requestStr = request.toString();
                            // For these codes every backslash is removed from the request text, so
                            // an escaped slash \/ is sent as /.
                            if (request.code == 1026 ||
                                    request.code == 1025 ||
                                    request.code == 1285 ||
                                    request.code == 1282 ||
                                    request.code == 1281) {
                                requestStr = requestStr.replace("\\", "");
                            }
                            // The send time of a 260 request is kept so readJsonResponse can log
                            // the round trip when the 260 reply arrives.
                            if (request.code == 260) {
                                lastCommandTime = System.currentTimeMillis();
                            }
                            writer.write(requestStr);
                            Log.d(logTag, "发送的数据=" + requestStr);
                            writer.flush();
                            if (request.getSuccess()) {
                                // readJsonResponse returns null when the stream ends or a read
                                // throws, including after the 12 s socket timeout. With three
                                // tries, a silent camera is abandoned after about 36 s.
                                int triesLeft = 3;
                                JSONObject jsonObject = null;
                                while (triesLeft > 0) {
                                    // The same reader serves the socket for its whole life, so
                                    // characters it has already buffered are not lost between
                                    // reads.
                                    BufferedReader reader = getCommandReader();
                                    char[] buffer = new char[4096];
                                    StringBuilder responseData = new StringBuilder();
                                    jsonObject = readJsonResponse(responseData, reader, buffer);
                                    if (jsonObject != null) {
                                        break;
                                    } else {
                                        triesLeft--;
                                    }
                                }
                                // After three failed reads, a handler receives a message with the
                                // request's code and obj {"rval":-1,"param":"timeout"}, and a
                                // disconnect broadcast is sent. A callback instead gets
                                // onResult("timeout", null), without a broadcast.
                                if (triesLeft <= 0) {
                                    if (request.handler != null) {
                                        Message message = new Message();
                                        message.what = request.code;
                                        JSONObject jo = new JSONObject();
                                        jo.put("rval", -1);
                                        jo.put("param", "timeout");
                                        message.obj = jo;
                                        request.handler.sendMessage(message);
                                        sendDisconnectBroadcast();
                                    } else if (request.getCallback() != null) {
                                        request.getCallback().onResult("timeout", null);
                                    }


                                }
                                // A handler request gets its reply through dispatchResponse, with
                                // its handler first made callbackHandler. A callback request gets
                                // the raw JSON text and bypasses dispatchResponse, so its reply
                                // never starts a download.
                                if (jsonObject != null) {
                                    if (request.handler != null) {
                                        callbackHandler = request.handler;
                                        dispatchResponse(jsonObject);
                                    } else if (request.getCallback() != null) {
                                        request.getCallback().onResult(null, jsonObject.toString());
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The broadcast does not stop the loop; it keeps running while the
                            // socket reports itself open.
                            sendDisconnectBroadcast();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } finally {
                            // Clearing currentMessage in every outcome lets the next queued
                            // request be sent.
                            currentMessage = null;
                        }
                    }
                } else {
                    try {
                        BufferedReader reader = getCommandReader();
                        // Reads only when the reader has data ready or text is left from an
                        // earlier parse, so this branch does not block waiting for input.
                        if (reader.ready() || pendingData.toString().trim().length() > 0) {
                            char[] buffer = new char[4096];
                            StringBuilder responseData = new StringBuilder();
                            JSONObject jsonObject = readJsonResponse(responseData, reader, buffer);
                            // Unsolicited messages go to whatever handler callbackHandler holds;
                            // dispatchResponse ignores a null object.
                            dispatchResponse(jsonObject);
                        }
                        LockSupport.parkNanos(5000000L);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendDisconnectBroadcast();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }
    /**
     * Time the last 260 request was written; used only for the round-trip log.
     */
    long lastCommandTime = 0L;

    // the command socket's reader, and what it read after the last JSON object taken
    private BufferedReader commandReader;
    private StringBuilder pendingData = new StringBuilder();

    /**
     * Wraps the socket input once and reuses it; a new reader for each read would lose the
     * characters buffered in the old one.
     */
    private BufferedReader getCommandReader() throws IOException {
        if (commandReader == null) {
            commandReader = new BufferedReader(new InputStreamReader(commandSocket.getInputStream()));
        }
        return commandReader;
    }

    /**
     * Returns the first complete JSON object and keeps any text after it in pendingData. When the
     * text so far does not parse, it recurses, adding another read to responseData, so an object
     * split over several reads is joined. It returns null when the stream ends or a read throws.
     * Example: a read of {"a":1}{"b" returns {"a":1} and keeps {"b". The next call fails on {"b",
     * reads :2} and returns {"b":2}.
     */
    private JSONObject readJsonResponse(StringBuilder responseData, BufferedReader reader, char[] buffer) {
        JSONObject jsonObject = null;
        try {
            // When leftover text exists it is used instead of reading; its length only serves as a
            // value other than -1.
            int readLen = pendingData.length() > 0 ? pendingData.length() : reader.read(buffer);
            if (readLen != -1) {
                responseData.append(pendingData.length() > 0 ? pendingData.toString() : new String(buffer, 0, readLen));
                pendingData.setLength(0);
                try {
                    JSONTokener tokener = new JSONTokener(responseData.toString());
                    jsonObject = new JSONObject(tokener);
                    // Everything after the parsed object, whitespace included, is kept for the
                    // next call; the idle branch of the command loop trims it before deciding
                    // whether to read.
                    while (tokener.more()) {
                        pendingData.append(tokener.next());
                    }
                } catch (JSONException e) {
                    jsonObject = readJsonResponse(responseData, reader, buffer);
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            Log.d(logTag, "收到的数据=" + jsonObject.toString());
            if(jsonObject.has("msg_id")){
                try {
                    long msgId = jsonObject.getLong("msg_id");
                    if(msgId==260){
                        System.out.println("####time="+(System.currentTimeMillis()-lastCommandTime));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return jsonObject;
    }

    /**
     * Both fields are volatile because dispatchResponse sets them on the command thread while the
     * download thread polls them.
     */
    public volatile boolean downloading = false;
    private volatile long expectedFileSize = 0;

    /**
     * Stops the download, reports 10002 to transferHandler and deletes the partial file. The
     * LAST_UP_COMPLETE_DOWNLOAD preference keeps its path.
     */
    private void onDownloadError(Exception e) {
        Log.d(logTag, "下载异常=" + e.getMessage());
        downloading = false;
        transferHandler.sendEmptyMessage(10002);
        e.printStackTrace();
        if (!TextUtils.isEmpty(currentFilePath)) {
            File file = new File(currentFilePath);
            file.delete();
        }
    }

    /**
     * Routes a reply by msg_id. 1285 and 1025 are forwarded and, with rval 0 and a size, start the
     * download; otherwise 10002 follows. 7 is dropped. 1287 with rval 0 stops a download and
     * deletes its file without notifying anyone. Every other id is forwarded as a Message whose
     * what is the id and obj the JSON. Null objects and objects without msg_id are ignored.
     */
    private void dispatchResponse(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null && jsonObject.has("msg_id")) {
            if (jsonObject.getInt("msg_id") == 1285 || jsonObject.getInt("msg_id") == 1025) {
                Message message = new Message();
                message.what = jsonObject.getInt("msg_id");
                message.obj = jsonObject;
                callbackHandler.sendMessage(message);
                // transferHandler is assigned before downloading becomes true because the download
                // thread reports to it as soon as it sees the flag. A reply without rval throws
                // JSONException here after it was already forwarded, and the caller only logs
                // that.
                if (jsonObject.getInt("rval") == 0 && jsonObject.has("size")) {
                    transferHandler = callbackHandler;
                    downloading = true;
                    expectedFileSize = jsonObject.getLong("size");
                } else {
                    callbackHandler.sendEmptyMessage(10002);
                }
            } else if (jsonObject.getInt("msg_id") == 7) {
                // notifications with msg_id 7 are ignored
            } else if (jsonObject.getInt("msg_id") == 1287) {
                if (jsonObject.getInt("rval") == 0) {
                    downloading = false;
                    expectedFileSize = 0;
                    if (!TextUtils.isEmpty(currentFilePath)) {
                        File file = new File(currentFilePath);
                        file.delete();
                    }
                }
            } else {
                Message message = new Message();
                message.what = jsonObject.getInt("msg_id");
                message.obj = jsonObject;
                callbackHandler.sendMessage(message);
            }
        }
    }


    /**
     * Sends one urgent byte and returns true only when sending throws, so a null socket counts as
     * connected.
     */
    public boolean isDisconnected(Socket socket) {
        boolean flag = false;
        try {
            if (socket != null) {
                socket.sendUrgentData(0x00);
            }
        } catch (IOException e) {
            e.printStackTrace();
            flag = true;
        }
        return flag;
    }

    /**
     * Clears queued requests and closes both sockets. Setting the socket fields to null ends the
     * command loop and the download loop. It also drops the singleton and cancels the heartbeat; a
     * later getInstance builds a new instance with its own timer.
     */
    public void release() {
        if (pendingQueue != null) {
            pendingQueue.clear();
        }
        if (commandSocket != null) {
            try {
                commandSocket.close();
                commandSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (downloadSocket != null) {
            try {
                downloadSocket.close();
                downloadSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sInstance != null) {
            sInstance = null;
        }
        heartbeatTimer.cancel();
    }

    public int getToken() {
        return token;
    }

    /**
     * Sent on command stream failures, reply timeouts and a failed heartbeat probe.
     */
    public void sendDisconnectBroadcast() {
        Intent intent = new Intent();
        intent.setAction("disconnect_broadcast_action");
        appContext.sendBroadcast(intent);
    }

    /**
     * The heartbeat cancels its own timer after the first failed probe, so it sends at most one
     * disconnect broadcast per instance.
     */
    private Timer heartbeatTimer = new Timer();
    private TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            boolean disconnected = isDisconnected(commandSocket);
            if (disconnected) {
                Log.d(logTag, "-----Socket disconnect--");
                sendDisconnectBroadcast();
                heartbeatTimer.cancel();
            }
        }
    };
}
