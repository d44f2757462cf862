package es.zenravia.net;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class NetUtils {

	/**
	 * Number of fragments stuffingThreaded stuffs in parallel; getIndexes returns NUM_PARTS + 1
	 * boundaries.
	 */
	private static final int NUM_PARTS = 6;

	/**
	 * Hilos para el stuffing
	 * */
	public static byte[] stuffingThreaded(byte stx, ByteBuffer data) {

		byte[] stuffingArray = new byte[1];
		stuffingArray[0] = stx;

		// Se obtienen los índices de los fragmentos del buffer original
		int[] lStuffingIndexes = getIndexes(stx, data, NUM_PARTS);

		// Se crean los hilos y se lanzan
		int lDataLength;
		// Each fragment is copied out and stuffed on its own thread, then the results are joined
		// in index order.
		Thread[] lThreads = new Thread[NUM_PARTS];
		StuffingProcess[] lStuffingProcesses = new StuffingProcess[NUM_PARTS];

		for (int i = 0; i < NUM_PARTS; i++) {

			lDataLength = lStuffingIndexes[i + 1] - lStuffingIndexes[i];

			byte[] lDataBuffer = new byte[lDataLength];
			((Buffer) data).position(lStuffingIndexes[i]);
			data.get(lDataBuffer, 0, lDataLength);

			// Only the first fragment uses startStuff, so the output opens with a single stx.
			lStuffingProcesses[i] = new StuffingProcess(stx, lDataBuffer, (i == 0));
			lThreads[i] = new Thread(lStuffingProcesses[i]);
			lThreads[i].start();
		}

		// Se esperan los hilos y se recuperan los stuffing
		ArrayList<byte[]> lStuffings = new ArrayList<byte[]>();
		int lStuffingLength = 0;

		for (int i = 0; i < NUM_PARTS; i++) {

			try {
				// join makes the result written by run visible here before get reads it.
				lThreads[i].join();
				lStuffings.add(lStuffingProcesses[i].get());
				lStuffingLength += lStuffings.get(i).length;

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// Se copian los fragmentos en el buffer de salida
		ByteBuffer lOutBuffer = ByteBuffer.allocate(lStuffingLength);
		for (int i = 0; i < NUM_PARTS; i++) {
			lOutBuffer.put(lStuffings.get(i));
		}

		return lOutBuffer.array();

	}

	/**
	 * Obtiene los índices de inicio de los fragmentos
	 * */
	private static int[] getIndexes(byte stx, ByteBuffer data, int numParts) {

		int[] lStuffingIndexes = new int[numParts + 1];

		lStuffingIndexes[0] = 0;
		// Every fragment but the last gets capacity / numParts bytes (at least one, while any are
		// left), and the last takes the remainder. Capacity 20 and 6 parts give boundaries 0, 3,
		// 6, 9, 12, 15, 20; capacity 2 gives 0, 1, 2, 2, 2, 2, 2.
		int lFragmentSize = Math.max(1, data.capacity() / numParts);

		// Se calculan los índices
		for (int i = 1; i < numParts; i++) {

			lStuffingIndexes[i] = Math.min(lStuffingIndexes[i - 1] + lFragmentSize, data.capacity());

			// Se comprueba si el siguiente byte que sería el primero del
			// siguiente fragmento es el carácter de stuffing. Si es así se
			// toma ese como primer carácter posterior para evitar inconsistencia
			// de datos.
			while (data.capacity() < lStuffingIndexes[i] && data.get(lStuffingIndexes[i]) == stx) {
				lStuffingIndexes[i]++;
			}

		}

		lStuffingIndexes[numParts] = data.capacity();

		return lStuffingIndexes;

	}

	/**
	 * Método para hacer el stuffing de un ByteBuffer y devolver el stuffing en
	 * formato de byte array. Incluye el stuffing inicial.
	 * */
	public static byte[] stuffing(byte stx, ByteBuffer data) {
		return stuffing(stx, data, true);
	}

	/**
	 * Método para hacer el stuffing de un ByteBuffer y devolver el stuffing en
	 * formato de byte array.
	 * */
	public static byte[] stuffing(byte stx, ByteBuffer data, boolean startStuff) {

		// With startStuff, byte 0 of data is never read and the stx put first takes its place, so
		// that byte is not doubled. With stx '#', "#a#b" becomes "#a##b".
		int start = (startStuff) ? 1 : 0;
		int stuffIndex = -1;
		byte[] stuffData = new byte[0];
		if (startStuff) {
			stuffData = new byte[] { stx };
		}

		do {

			// Buscar el siguiente valor de stuffing en el array de bytes de
			// entrada
			stuffIndex = -1;

			// Reads by absolute index over the whole capacity, ignoring position and limit.
			for (int i = start; i < data.capacity(); i++) {
				if (data.get(i) == stx) {
					stuffIndex = i + 1;
					break;
				}
			}

			int newBufferSize;
			int lastRealIndex;
			if (stuffIndex > 0) {
				// stuffIndex is one past the found stx, so the slice start..stuffIndex ends with
				// that stx and one extra slot holds its double.
				newBufferSize = stuffIndex - start + stuffData.length + 1;
				lastRealIndex = stuffIndex - start;

			} else {
				newBufferSize = data.capacity() - start + stuffData.length;
				lastRealIndex = data.capacity() - start;
			}

			ByteBuffer newBuffer = ByteBuffer.allocate(newBufferSize);
			newBuffer.put(stuffData);

			byte[] tmpBuffer = new byte[lastRealIndex];
			((Buffer) data).position(start);
			data.get(tmpBuffer, 0, lastRealIndex);

			newBuffer.put(tmpBuffer);
			if (stuffIndex > 0) {
				newBuffer.put(stx);
			}

			stuffData = newBuffer.array();
			((Buffer) newBuffer).clear();
			// The next search resumes after the doubled stx. When none was found, stuffIndex is -1
			// and the loop ends.
			start = stuffIndex;

		} while (stuffIndex > 0);

		return stuffData;
	}

	/**
	 * Método para descodificar los datos de entrada y separar las tramas en un
	 * Vector de byte arrays.
	 * 
	 * @return tramas separadas
	 * */
	public static Vector<byte[]> decodeStuffing(byte stx, ByteBuffer data) {

		// With stx '#', "#a##b#c" gives "#a#b" and "#c". Each packet keeps its leading stx, and a
		// doubled stx becomes one.
		int start = 0;
		int stuffIndex = -1;
		boolean inStuffing = false;
		int packetSize = 0;
		Vector<byte[]> stuffData = new Vector<byte[]>();
		Vector<byte[]> decodedPackets = new Vector<byte[]>();

		do {

			// Buscar el siguiente valor de stuffing en el array de bytes de
			// entrada
			stuffIndex = -1;

			for (int i = start; i < data.capacity(); i++) {
				if ((data.get(i) == stx) && !inStuffing) {

					inStuffing = true;

				} else if ((data.get(i) == stx) && inStuffing) {

					// Second stx of a pair. The slice copied below stops before it, so only one of
					// the two is kept.
					stuffIndex = i;
					inStuffing = false;
					break;

				} else if (inStuffing && i > 1) {

					// A single stx followed by another byte closes the packet just before that
					// stx, and the next packet starts at it. i > 1 stops a stx at index 0 from
					// closing an empty packet.
					ByteBuffer buf = ByteBuffer.allocate(packetSize + i - start - 1);

					for (int j = 0; j < stuffData.size(); j++)
						buf.put(stuffData.get(j));
					for (int j = start; j < i - 1; j++)
						buf.put(data.get(j));

					decodedPackets.add(buf.array());

					stuffData = new Vector<byte[]>();
					inStuffing = false;

					start = i - 1;
					packetSize = 0;

				} else {

					inStuffing = false;

				}

			}

			int lastRealIndex;
			if (stuffIndex > 0) {
				lastRealIndex = stuffIndex - start;

			} else {
				lastRealIndex = data.capacity() - start;
			}

			byte[] tmpBuffer = new byte[lastRealIndex];
			((Buffer) data).position(start);
			data.get(tmpBuffer, 0, lastRealIndex);
			stuffData.add(tmpBuffer);
			packetSize += lastRealIndex;

			start = stuffIndex + 1;

		} while (stuffIndex > 0);

		// Everything after the last split becomes the final packet. An empty buffer gives one
		// empty packet.
		ByteBuffer buf = ByteBuffer.allocate(packetSize);

		for (int j = 0; j < stuffData.size(); j++)
			buf.put(stuffData.get(j));

		decodedPackets.add(buf.array());

		return decodedPackets;
	}

	/**
	 * Método para separar los mensajes recibidos en distintas tramas sin hacer
	 * el destuffing.
	 * 
	 * @return tramas separadas
	 * */
	public static Vector<byte[]> splitMessages(byte stx, ByteBuffer data) {

		// Splits like decodeStuffing but keeps doubled stx bytes: "#a#bc" gives "#a" and "#bc". A
		// buffer of one byte or fewer gives no packets.
		int start = 0;
		boolean inStuffing = false;
		Vector<byte[]> decodedPackets = new Vector<byte[]>();

		for (int i = 1; i < data.capacity(); i++) {

			if ((data.get(i) == stx) && !inStuffing) {

				inStuffing = true;

			} else if ((data.get(i) == stx) && inStuffing) {

				inStuffing = false;

			} else if (inStuffing || i == data.capacity() - 1) {

				if (i == data.capacity() - 1 && !inStuffing) {
					// On the last byte, i is moved two past it so lastRealIndex reaches capacity
					// and the rest is copied. The loop then ends. When that byte follows a frame's
					// stx, the packet before the stx is closed and the code after the loop adds
					// the last one.
					i += 2;
				}

				int lastRealIndex = i - start - 1;

				byte[] tmpBuffer = new byte[lastRealIndex];
				((Buffer) data).position(start);
				data.get(tmpBuffer, 0, lastRealIndex);
				decodedPackets.add(tmpBuffer);

				start = i - 1;

				inStuffing = false;

			}

		}

		// A buffer ending in a doubled stx or in a two-byte frame still gives its last packet.
		if (start < data.capacity() && data.capacity() > 1) {
			byte[] tmpBuffer = new byte[data.capacity() - start];
			((Buffer) data).position(start);
			data.get(tmpBuffer, 0, tmpBuffer.length);
			decodedPackets.add(tmpBuffer);
		}

		return decodedPackets;
	}

	/**
	 * Hilo de procesado de stuffing
	 * */
	private static class StuffingProcess implements Runnable {

		private ByteBuffer buffer;
		private byte[] stuffing;
		private byte stx;
		private boolean first = false;

		public StuffingProcess(byte stx, byte[] data, boolean first) {
			// The fragment gets its own buffer. stuffing reads by absolute index up to capacity,
			// so the position left by put does not matter.
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			this.stx = stx;
			this.first = first;
		}

		@Override
		public void run() {
			stuffing = NetUtils.stuffing(stx, buffer, first);
		}

		public byte[] get() {
			return stuffing;
		}
	}
}
