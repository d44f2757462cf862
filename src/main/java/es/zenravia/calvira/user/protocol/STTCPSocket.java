/*
 * TCP client built on STTCPSocketClient. Data the base class passes to treatStrData is forwarded
 * to the registered STSocketDataRecievedListener, and send writes raw bytes to the output stream
 * and flushes it. Registration, removal and delivery all synchronize on the listener list itself.
 */
package es.zenravia.calvira.user.protocol;

import android.util.Log;

import es.zenravia.net.STTCPSocketClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class STTCPSocket extends STTCPSocketClient {
	

	private ArrayList<STSocketDataRecievedListener> listeners = new ArrayList<STSocketDataRecievedListener>();
	
	public STTCPSocket(String ip, int port) {
		super(ip, port, (byte)'#');
	}

	@Override
	protected void treatStrData(byte[] strData) {
		fireDataRecieved(strData);
	}	
	
	@Override
	public void run() {
		super.run();
		if(!this.error.equals("")){
			Log.e("CalviRa-User", "SocketError: " + this.error);
		}
	}
	
	/**
	 * Returns false when no output stream exists or the write fails, and a failed write also marks
	 * the socket as disconnected.
	 */
	@Override
	public boolean send(byte[] s) {
		boolean res = false;
		Log.d("CalviRa-User","Sending: " + new String(s));
		if(this.out != null)
			try {
				this.out.write(s);
				this.out.flush();
				res=true;
			} catch (IOException e) {
				Log.e("CalviRa-User", e.getMessage());
				this.setConnected(false);
			}
		return res;
	}

	
	///////////////////////////////////////////////////
	////////Socket Listener - Events - functions
	///////////////////////////////////////////////////
	
	private void fireDataRecieved(byte[] dataRecieved) {
		// Only the first listener in the list receives the data; setAVLSocketRecievedListener
		// keeps the list to a single entry.
		synchronized(listeners){
			if(listeners!=null)
			{
				Iterator<STSocketDataRecievedListener> iterator = listeners.iterator();
				if (iterator.hasNext()) {
					STSocketDataRecievedListener listener = iterator.next();
					listener.onDataRecieved(dataRecieved);
				}
			}
		}
	}
	
	/**
	 * Replaces any previous listener instead of adding another one.
	 */
	public void setAVLSocketRecievedListener(STSocketDataRecievedListener listener)
	{
		synchronized(listeners)
		{
			listeners.clear();
			listeners.add(listener);
		}
	}
	
	public void removeAVLSocketRecievedListener(STSocketDataRecievedListener listener)
	{
		synchronized(listeners)
		{
			if(listeners.contains(listener))
				listeners.remove(listener);
		}
	}
}
