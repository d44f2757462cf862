package es.zenravia.calvira.user.service;

import es.zenravia.calvira.user.protocol.STTCPSocket;

import java.io.DataOutputStream;

/**
 * Holds the socket to the taxi central that STService creates. A request connects the socket
 * first when it is not connected, running it on a thread of its own.
 */
public class STServiceController {

    private static final long CONNECT_TIMEOUT = 10000L;

    private static STServiceController instance;

    private STTCPSocket socket;

    private STServiceController() {
    }

    public static synchronized STServiceController getInstance() {
        if (instance == null) {
            instance = new STServiceController();
        }
        return instance;
    }

    public void setSocket(STTCPSocket socket) {
        this.socket = socket;
    }

    public STTCPSocket getSocket() {
        return socket;
    }

    /**
     * Returns true only when the bytes were written to the central.
     */
    public synchronized boolean sendRequest(byte[] request) {
        STTCPSocket s = socket;
        if (s == null) {
            return false;
        }
        if (!s.isConnected()) {
            // run marks the socket connected before it opens the streams, and a closed socket
            // keeps its old stream, so wait for a new one.
            DataOutputStream oldOut = s.getOut();
            Thread t = new Thread(s, "STTCPSocket");
            t.start();
            long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
            while (!(s.isConnected() && s.getOut() != null && s.getOut() != oldOut)) {
                if (!t.isAlive() || System.currentTimeMillis() > end) {
                    return false;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return s.send(request);
    }

    public void stopSocket() {
        if (socket != null) {
            socket.closeSocket();
        }
    }
}
