/*
 * Opens TCP sockets at the script layer's request and reports their events back to it as
 * JavaScript calls. doConnect numbers each connection and starts a CommThread. That thread
 * connects, then reads bytes and passes each zero-terminated message to
 * SHELL.socketDataNotification. It also starts a SendThread, which writes queued outgoing strings,
 * each followed by a zero byte. doSend, doClose and doStop reach the threads only through
 * commThreadPool, which maps handles to CommThreads; a thread also leaves the pool on a failed
 * connect or an unexpected close.
 */
package com.syvino.android.sororitylife;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * DataComm
 * Socket connections whose events are reported to the JavaScript layer.
 */
public class DataComm {
    private static final String LOG_TAG = "jsshell-DataComm";
    
    /**
     * Connect callbacks receive (handle, true or false). Closed and unexpected-close callbacks
     * share one function name: they receive true on a requested close and a quoted message
     * otherwise.
     */
    public static final String SOCKET_CONNECT_CALLBACK = "SHELL.socketConnectedNotification";
    public static final String SOCKET_CLOSED_CALLBACK = "SHELL.socketClosedNotification";
    public static final String SOCKET_UNEXPECTED_CLOSE_CALLBACK = "SHELL.socketClosedNotification";
    public static final String SOCKET_DATA_CALLBACK = "SHELL.socketDataNotification";
    
    ScriptRunner mScriptRunner;
    /**
     * The last handle issued; handles start at 1 and count up, so a closed handle is not issued
     * again.
     */
    private int socketCount = 0;
    private ConcurrentHashMap<Integer, CommThread> commThreadPool = new ConcurrentHashMap<Integer, CommThread>();

    DataComm (ScriptRunner scriptRunner) {
        mScriptRunner = scriptRunner;
    }
    
    /**
     * Returns at once; the outcome arrives later from the new thread as a connect callback with
     * true or false.
     */
    public int doConnect(String address, int port) {
        int handle = ++socketCount;
        commThreadPool.put(handle, new CommThread(address, port, handle));
        commThreadPool.get(handle).start();
        
        return handle;
    }

    /**
     * Unknown or closed handles are ignored, and so is data sent before the connection is up.
     */
    public void doSend(int handle, String data) {
        if (commThreadPool.get(handle) != null) {
            commThreadPool.get(handle).sendData(data);
        }
    }

    /**
     * Removed from the pool before closing, so later calls with this handle do nothing;
     * requestClose reports the close to the script.
     */
    public void doClose(int handle) {
        CommThread commThread = commThreadPool.get(handle);
        if (commThread != null) {
            Log.i(LOG_TAG, "Thread stop requested");
            commThreadPool.remove(handle);
            commThread.requestClose();
        }    
    }

    // Used on application suspend and destroy
	public void doStop() {
        // Each thread is told to close, which sends a closed callback for its handle, and then the
        // pool is emptied.
        if (!commThreadPool.isEmpty()) {
	        Collection<CommThread> c = commThreadPool.values();
	        Iterator<CommThread> itr = c.iterator();
	        while (itr.hasNext()) {
	            itr.next().requestClose();
	        }
	        commThreadPool.clear();
        }	    
	}
    
    /**
     * Every callback leaves through here, on whichever thread raised it: the caller's, a reader's
     * or a sender's.
     */
    private void doJSCall(String statement) {
        String jsCall = "javascript:" + statement;
        mScriptRunner.execJS(jsCall);
    }
    
    /**
     * One per connection: it connects, reads incoming messages and owns the socket.
     */
    private class CommThread extends Thread {
        private static final String LOG_TAG = "jsshell-CommThread";
        
        private boolean isConnected = false;
        private boolean closeRequested = false;
        protected Socket commLink = null;
        private InputStream is = null;
        private StringBuffer  buff = new StringBuffer();
        private String mServerAddress;
        private int mServerPort;
        protected int mHandle;
        protected SendThread sendThread = null;
        
        CommThread(String address, int port, int handle){
            super("jsshell-CommThread");
            mServerAddress = address;
            mServerPort = port;
            mHandle = handle;
        }
        
        public void run() {
              
            try {
                // The Socket constructor blocks until the connection succeeds or fails, which is
                // why this runs on its own thread.
                commLink = new Socket(mServerAddress, mServerPort);
                
                if (commLink.isConnected()) {
                    isConnected = true;
                    doJSCall(SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", " + "true)");
                    
                    is = commLink.getInputStream();
                    // The sender starts only after a successful connect. Its constructor can throw
                    // IOException, which lands in the catch below.
                    sendThread = new SendThread(this);
                    sendThread.start();
                } 
            } catch (UnknownHostException e) {
                // UnknownHostException is a subclass of IOException, so it is caught first; both
                // paths report false, drop the handle from the pool and end the thread.
                doJSCall(SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", " + "false)");
                Log.e(LOG_TAG, "Host not known", e);
                // remove from the repository
                commThreadPool.remove(mHandle);
                Log.e(LOG_TAG, mHandle + "thread completed due to error");
                return;
            } catch (IOException e) {
                doJSCall(SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", " + "false)");
                // remove from the repository
                Log.w(LOG_TAG, "Socket failed to open, notified js");
                commThreadPool.remove(mHandle);
                Log.e(LOG_TAG, mHandle + "thread completed due to error");
                return;
            }

            // If a close was requested while connecting, the loop never runs and the thread goes
            // straight to cleanup.
            while (!closeRequested && isConnected) {
                int inChar = -1;

                try {
                    // Reads one byte at a time, and each byte (0 to 255) is treated as one char.
                    inChar = is.read();
                    // end of stream: the remote side closed the connection
                    if (inChar == -1) {
                        isConnected = false;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "IO Failure", e);
                    // a failed read (a reset, say) ends the connection as end of stream does
                    isConnected = false;
                } finally {
                    // stop reading as soon as the socket is gone
                    if (!commLink.isConnected() || commLink.isClosed()) {
                        isConnected = false;
                        break;
                    }
                }

                if (inChar != -1) {
                    if ((char)inChar == '\0') {
                        String msg = buff.toString();
                        doJSCall(SOCKET_DATA_CALLBACK + "(" + mHandle + "," + "'" + msg + "')");
                        buff.setLength(0);
                    } else {
                        appendJSStringChar(buff, (char)inChar);
                    }
                }
            }

            // Cleanup runs for both requested and unexpected ends.
            isConnected = false;
            is = null;
            
            // the send thread may have ended first, after a write failure
            SendThread sender = sendThread;
            if (sender != null) {
                // Stops the sender and waits for it to finish before the socket is closed.
                sender.connectionClosed();
            }
            
            try {
                if (commLink.isConnected()) {
                    commLink.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO Failure while closing socket", e);
            }
            
            // After requestClose, the script has already been told; otherwise it gets the
            // unexpected-close call with a message, and the handle leaves the pool.
            if (!closeRequested) {
                doJSCall(SOCKET_UNEXPECTED_CLOSE_CALLBACK + "(" + mHandle + ", " + "'" + "IO Failure: socked disconnected/closed" + "')");
                commThreadPool.remove(mHandle);
                Log.e(LOG_TAG, mHandle + "thread completed due to error");
            } else {
                Log.d(LOG_TAG, mHandle + "thread complete");
            }
        }
        
        private void appendJSStringChar(StringBuffer out, char c) {
            if (c >= 0x20 && c < 0x7f && c != '\\' && c != '\'' && c != '"'
                    && c != '%' && c != '<' && c != '>') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        
        /**
         * Runs on the caller's thread. Closing the socket makes the reader's blocked read fail;
         * the reader's loop then ends without the unexpected-close call because closeRequested is
         * set. The closed callback is sent here even if the connection never opened.
         */
        public void requestClose() {              
            closeRequested = true;             
            // before the connection has opened, or once it has failed or ended, there is no stream
            InputStream stream = is;
            if (stream != null) {
                synchronized(stream) {
                    try {
                        Log.d(LOG_TAG, "closing stream");
                        stream.close();
                        Log.d(LOG_TAG, "stream closed");
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "IO Failure while closing stream", e);
                    }
                }
            }
            try {
            	Log.d(LOG_TAG, "closing socket");
                if (commLink != null) {
                    commLink.close();
                }
                Log.d(LOG_TAG, "socket closed");
            } catch (IOException e) {
            	Log.e(LOG_TAG, "IO Failure while closing socket", e);
            }
              
            doJSCall(SOCKET_CLOSED_CALLBACK + "(" + mHandle + ", " + "true)"); 
            return;
        }
        
        public void sendData(String data) {

            // Data is dropped when the connection is not up, or once the sender has ended.
            if (isConnected && (sendThread != null)) {
                sendThread.sendData(data);
            }       
        }
    }
    
    /**
     * The writer for one connection: doSend only queues under a short lock, so the caller never
     * waits on the socket.
     */
    private class SendThread extends Thread {
        private static final String LOG_TAG = "jsshell-SendCommThread";
        /**
         * Each queued Runnable writes one message; only run takes items from the queue.
         */
        private ConcurrentLinkedQueue<Runnable> sendQueue = new ConcurrentLinkedQueue<Runnable>();
        private OutputStream output;
        private boolean send = true;
        private CommThread commThread;
     
        /**
         * Called on the reader thread after connecting; if getOutputStream fails, the exception
         * reaches CommThread.run's IOException catch.
         */
        SendThread(CommThread commThreadIn) throws IOException {
            super("jsshell-SendCommThread");
            commThread = commThreadIn;
            output =  commThread.commLink.getOutputStream();
            
        }
        
        public void run() {
            // Loops until send is false: drain the queue, wait for work, then check the socket.
            while(send == true) {
                // send threads if connection still open
                while ( (send == true) && (!sendQueue.isEmpty())) {
                    try{
                        Runnable sender;
                        synchronized(this) {
                            sender = sendQueue.remove();
                        } // need to release lock for the run
                        sender.run();
                    } catch(NoSuchElementException e) {
                        Log.w(LOG_TAG, "sendQueue wasn't empty, but nothing there?");
                    }
                }
                
                synchronized (this) {
                    try {
                        // Both conditions are rechecked after every wake-up, so a notify from
                        // sendData or connectionClosed, or a spurious wake-up, is handled.
                        while( (send == true) && (sendQueue.isEmpty()) ) {
                            wait();
                        }
                    } catch(InterruptedException e) {
                        Log.i(LOG_TAG, "Thread interrupted", e);
                    }
                }    
                
                // check if connection closed
                if ( (send == true) && (commThread.commLink.isClosed())) {
                    // Checked only after waking: if the socket was closed while send was still
                    // true, the script gets a closed callback with a message, and the loop ends.
                    doJSCall(SOCKET_CLOSED_CALLBACK + "(" + commThread.mHandle + ", " + "'" + "IO Failure: socked disconnected/closed" + "')");
                    send = false;
                }
            }
            
            // before we go, clear the send queue.
            sendQueue.clear();
            // Clearing the reader's reference stops CommThread.sendData from queueing more; the
            // reader copies this field into a local before calling connectionClosed.
            commThread.sendThread = null;
            commThread = null;
            
            Log.d(LOG_TAG, "thread complete");
        }
        
        public void sendData(final String data) {
            
            synchronized (this) {
                if (send == true) {  
                    // Each message is written as its bytes in the platform default charset
                    // followed by a zero byte, matching the terminator the reader splits on.
                    sendQueue.add(new Runnable () {
                            public void run() {
                                // send is checked again when the message is written, so nothing is
                                // written once the sender has stopped.
                                if (send == true) {
                                    try {
                                        output.write(data.getBytes());
                                        output.write(0);
                                    } catch (IOException e) {
                                        Log.e(LOG_TAG, "IO Failure writing data", e);
                                        // notify scripting engine of problem and close socket
                                        send = false;
                                        doJSCall(SOCKET_CLOSED_CALLBACK + "(" + commThread.mHandle + ", " + "'" + "IO Failure: socked disconnected/closed" + "')");
                                        try {
                                            // Closing the socket also makes the reader's blocked
                                            // read fail, which ends the reader's loop.
                                            commThread.commLink.close();
                                        } catch (IOException e1) {
                                            Log.e(LOG_TAG, "IO Failure while closing socket", e1);
                                        }
                                    }
                                }
                            }
                        }
                    );
                    // Wakes the sender if it is waiting for work.
                    notify();
                } 
            }
        }
        
        /**
         * Called by the reader as it shuts down: it clears send and wakes the sender under the
         * lock, then blocks until the sender's run has returned.
         */
        public void connectionClosed() {
            synchronized (this) {
                send = false;
                notify();
            }
            try {
                join();
            } catch (InterruptedException e){
                Log.e(LOG_TAG, "Failed to join", e);
            } 
        }
        
    }
        
}
