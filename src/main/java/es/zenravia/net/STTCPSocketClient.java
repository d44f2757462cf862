/*
 * Connects over TCP and reads data for a subclass. run resolves serverIp, opens the socket, marks
 * it connected and notifies listeners, then reads chunks of up to 65536 bytes and passes each copy
 * to treatStrData. Reading ends on end of stream, on an error, or once the connected flag is
 * cleared, and closeSocket then tears down both streams and notifies listeners of the disconnect.
 * send writes to the output stream that run opened, so it returns false before a connection
 * exists. isConnected needs both an open socket and the flag.
 */
package es.zenravia.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class STTCPSocketClient implements Runnable {

	protected String serverIp = "localhost";
	protected int serverPort = 3333;
	protected Socket socket;

	protected DataInputStream in;
	protected DataOutputStream out;
	protected boolean isConnected = false;
	/**
	 * Message of the last exception caught in run, empty until a failure.
	 */
	protected String error = "";
	protected byte stx = '#';

	protected LinkedBlockingQueue<String> data = new LinkedBlockingQueue<String>();
	private ArrayList<STTCPSocketListener> socketListeners;

	public STTCPSocketClient(String serverIp, int serverPort, byte stx) {
		this.setServerIp(serverIp);
		this.setServerPort(serverPort);
		this.setStx(stx);
		socketListeners = new ArrayList<STTCPSocketListener>();
	}

	@Override
	public void run() {

		try {

			error = "";

			InetAddress serverAddr = InetAddress.getByName(this.serverIp);

			socket = new Socket(serverAddr, this.serverPort);
			socket.setKeepAlive(true);
			// A timeout of 0 makes reads block with no limit.
			socket.setSoTimeout(0);
			// Linger on with 0 seconds makes close drop unsent data and reset the connection right
			// away.
			socket.setSoLinger(true, 0);
			setConnected(true);

			try {

				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());

				byte[] strData = new byte[65536];
				int num = -1;
				// Read returns -1 at end of stream, which ends the loop.
				while (isConnected && (num = in.read(strData)) > 0) {

					// Copies exactly num bytes so the subclass gets an array of the read length,
					// not the whole buffer.
					ByteBuffer bb = ByteBuffer.allocate(num);
					bb.put(strData, 0, num);
					treatStrData(bb.array());

				}

			} catch (Exception e) {
				error = e.getMessage();

			} finally {

				// Always closes and notifies the disconnect, even after a read error.
				closeSocket();
			}

		} catch (Exception e) {
			// A failed resolve or connect also notifies listeners of the disconnect.
			error = e.getMessage();
			e.printStackTrace();
			setConnected(false);
		}

	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getServerIp() {
		return this.serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public int getServerPort() {
		return this.serverPort;
	}

	public void addSocketListener(STTCPSocketListener listener) {
		// A listener already present is not added twice.
		if (!socketListeners.contains(listener))
			socketListeners.add(listener);
	}

	/**
	 * Replaces all listeners with this one.
	 */
	public void setSocketListener(STTCPSocketListener listener) {
		socketListeners.clear();
		socketListeners.add(listener);
	}

	public void removeSocketListener(STTCPSocketListener listener) {
		socketListeners.remove(listener);
	}

	public boolean isConnected() {
		return (socket != null && socket.isConnected() && this.isConnected);
	}

	/**
	 * Notifies every listener on each call, even when the state has not changed.
	 */
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;

		for (Iterator<STTCPSocketListener> iterator = socketListeners.iterator(); iterator.hasNext();) {
			STTCPSocketListener st = iterator.next();

			if (isConnected) {
				st.onSocketConnected();
			} else {
				st.onSocketDiconnected();
			}
		}
	}

	public void writeData(String msg) {
		data.add(msg);
	}

	public void setStx(byte stx) {
		this.stx = stx;
	}

	public byte getStx() {
		return this.stx;
	}

	/**
	 * Envía un comando
	 */
	public boolean send(byte[] s) {

		// Returns true only when the bytes were written and flushed.
		boolean result = false;
		try {
			if (this.out != null) {
				out.write(s);
				out.flush();
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Cerrar Socket de Conexión
	 * */
	public void closeSocket() {

		// Each stream is shut in its own try so a failure on one still lets the other and the
		// socket close.
		try {

			if (socket != null) {
				try {
					socket.shutdownOutput();
					out.close();
				} catch (Exception e) {
				}

				try {
					socket.shutdownInput();
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}

				socket.close();
				socket = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Listeners get a disconnect even if closing failed or no socket was open.
			setConnected(false);
		}

	}

	public DataOutputStream getOut() {
		return out;
	}

	/**
	 * Called on the thread running run with each chunk read; chunks follow read boundaries, not
	 * message boundaries.
	 */
	protected abstract void treatStrData(byte[] strData);

}
