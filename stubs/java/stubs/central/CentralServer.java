// Stand-in for the taxi central (the socket server that commands the taxis), not a dispatcher: it
// assigns no taxis and applies no service rules. A loopback TCP server that speaks the project's own
// protocol classes (TaxiProtocolDecoder, TaxiProtocolEncoder and the packet classes): it answers a
// user's login frame with the user ACK, records the status frames the app sends into its services and
// into the backend stand-in, and sends what an operator tells it to (a console when run on its own,
// the Java API below for tests).
package stubs.central;

import es.calvira.server.model.STService;
import es.calvira.server.packet.STPacket;
import es.calvira.server.packet.user.STUserAVLPacket;
import es.calvira.server.packet.user.STUserLoginPacket;
import es.calvira.server.packet.user.STUserLogoutPacket;
import es.calvira.server.packet.user.STUserSrvStatusPacket;
import es.calvira.taxi.TaxiConstants;
import es.calvira.taxi.TaxiProtocolDecoder;
import es.calvira.taxi.TaxiProtocolEncoder;
import es.zenravia.calvira.user.constants.STConstants;
import stubs.backend.BackendServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CentralServer {

	private final ServerSocket server;
	private final BackendServer backend;

	/** Guards the maps below; notified whenever a login, logout or status arrives. */
	private final Object lock = new Object();
	private final List<Connection> connections = new ArrayList<>();
	/** The connection each logged-in user last logged in on. */
	private final Map<Integer, Connection> users = new HashMap<>();
	/** Status frames received from the app, by user. */
	private final Map<Integer, List<STUserSrvStatusPacket>> statuses = new HashMap<>();
	private final Map<Integer, STService> services = new HashMap<>();
	/** The cab last sent to each user with a status, used in position frames. */
	private final Map<Integer, Integer> cabs = new HashMap<>();

	private volatile boolean running = true;
	/** Console mode: print what arrives from the app. */
	private volatile boolean echo;

	private CentralServer(ServerSocket server, BackendServer backend) {
		this.server = server;
		this.backend = backend;
	}

	/** Listens on the loopback address; backend may be null (nothing is recorded then). */
	public static CentralServer start(int port, BackendServer backend) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		CentralServer central = new CentralServer(ss, backend);
		Thread t = new Thread(central::acceptLoop, "central-accept");
		t.setDaemon(true);
		t.start();
		return central;
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		List<Connection> all;
		synchronized (lock) {
			all = new ArrayList<>(connections);
		}
		for (Connection c : all) {
			c.close();
		}
	}

	// ---------------------------------------------------------------- operator API

	/**
	 * Sends a service status (2 with a cab id, 3 with a cause, 4, 5, 6, 7, 8, 10, 12...) to the user
	 * and records it into the backend first, so the app's REST reads agree. A cabId <= 0 keeps the
	 * service's cab. Returns whether the frame was written to a logged-in connection.
	 */
	public boolean sendStatus(int userId, int serviceId, int status, int cabId, int cause) {
		int cab;
		synchronized (lock) {
			STService service = service(serviceId, userId);
			if (cabId > 0) {
				service.setAssignedTaxi(cabId);
				cabs.put(userId, cabId);
			}
			if (status == TaxiConstants.SERVICE_CANCELED || status == TaxiConstants.SERVICE_ANULED) {
				service.setCancelCause(cause);
			}
			service.setStatus(status);
			cab = Math.max(service.getAssignedTaxi(), 0);
		}
		if (backend != null) {
			backend.setServiceStatus(serviceId, status, cabId);
		}
		STUserSrvStatusPacket packet = new STUserSrvStatusPacket();
		packet.setUserId(userId);
		packet.setIdService(serviceId);
		packet.setCabId(cab);
		packet.setStatus(status);
		packet.setCause(cause);
		return send(userId, packet.getBytes());
	}

	/** Sends the position of the user's cab. */
	public boolean sendCabPosition(int userId, double latitude, double longitude) {
		STUserAVLPacket packet = new STUserAVLPacket();
		packet.setUserId(userId);
		synchronized (lock) {
			Integer cab = cabs.get(userId);
			packet.setCabId(cab != null ? cab : 0);
		}
		packet.setLatitude(latitude);
		packet.setLongitude(longitude);
		packet.setUpdateTime(new Date());
		return send(userId, packet.getBytes());
	}

	/** Sends a logout with its cause (0 location, 1 banned, 2 service active); the user counts as logged out. */
	public boolean sendLogout(int userId, int cause) {
		STUserLogoutPacket packet = new STUserLogoutPacket();
		packet.setUserId(userId);
		packet.setCause(cause);
		boolean sent = send(userId, packet.getBytes());
		synchronized (lock) {
			users.remove(userId);
			lock.notifyAll();
		}
		return sent;
	}

	/** Closes the user's connection, as a network drop would. */
	public boolean drop(int userId) {
		Connection c;
		synchronized (lock) {
			c = users.get(userId);
		}
		if (c == null) {
			return false;
		}
		c.close();
		return true;
	}

	// ---------------------------------------------------------------- inspection for tests

	public boolean isLoggedIn(int userId) {
		synchronized (lock) {
			return users.containsKey(userId);
		}
	}

	public boolean awaitLogin(int userId, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (lock) {
			while (!users.containsKey(userId)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				lock.wait(left);
			}
			return true;
		}
	}

	/** The status frames the app has sent for this user, oldest first. */
	public List<STUserSrvStatusPacket> receivedStatuses(int userId) {
		synchronized (lock) {
			List<STUserSrvStatusPacket> list = statuses.get(userId);
			return list == null ? new ArrayList<STUserSrvStatusPacket>() : new ArrayList<>(list);
		}
	}

	// ---------------------------------------------------------------- frames from the app

	private void received(Connection conn, STPacket packet) {
		if (packet instanceof STUserLoginPacket) {
			STUserLoginPacket login = (STUserLoginPacket) packet;
			synchronized (lock) {
				users.put(login.getUserId(), conn);
				lock.notifyAll();
			}
			print("< login user " + login.getUserId() + " (IMEI " + login.getIMEI() + ", phone " + login.getPhone() + ")");
			conn.write(TaxiProtocolEncoder.encodeUserAck(TaxiConstants.MSG_TYPE_USER_LOGIN, login.getUserId()));
		} else if (packet instanceof STUserSrvStatusPacket) {
			STUserSrvStatusPacket st = (STUserSrvStatusPacket) packet;
			// NEW hands the service to the central, which then looks for a taxi: it is kept as
			// unassigned (1), the state the app gives itself after sending NEW.
			int status = st.getStatus() == TaxiConstants.SERVICE_NEW ? TaxiConstants.SERVICE_UNASSIGNED : st.getStatus();
			synchronized (lock) {
				List<STUserSrvStatusPacket> list = statuses.get(st.getUserId());
				if (list == null) {
					list = new ArrayList<>();
					statuses.put(st.getUserId(), list);
				}
				list.add(st);
				STService service = service(st.getIdService(), st.getUserId());
				if (status == TaxiConstants.SERVICE_ANULED) {
					service.setCancelCause(st.getCause());
				}
				service.setStatus(status);
				lock.notifyAll();
			}
			if (backend != null) {
				backend.setServiceStatus(st.getIdService(), status, 0);
			}
			print("< status " + st.getStatus() + " user " + st.getUserId() + " service " + st.getIdService()
					+ (st.getStatus() == TaxiConstants.SERVICE_ANULED ? " cause " + st.getCause() : ""));
		} else if (packet instanceof STUserLogoutPacket) {
			STUserLogoutPacket logout = (STUserLogoutPacket) packet;
			synchronized (lock) {
				if (users.get(logout.getUserId()) == conn) {
					users.remove(logout.getUserId());
				}
				lock.notifyAll();
			}
			print("< logout user " + logout.getUserId() + " cause " + logout.getCause());
		} else {
			print("< " + packet.getClass().getSimpleName());
		}
	}

	/** The service with this id, created on first use. Call with the lock held. */
	private STService service(int serviceId, int userId) {
		STService service = services.get(serviceId);
		if (service == null) {
			service = new STService();
			service.setId(serviceId);
			service.setUserId(userId);
			service.setCreationTime(System.currentTimeMillis());
			services.put(serviceId, service);
		}
		service.setLastStatusTime(System.currentTimeMillis());
		return service;
	}

	private boolean send(int userId, byte[] frame) {
		Connection c;
		synchronized (lock) {
			c = users.get(userId);
		}
		return c != null && c.write(frame);
	}

	private void print(String line) {
		if (echo) {
			System.out.println(line);
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Connection c = new Connection(server.accept());
				synchronized (lock) {
					connections.add(c);
				}
				Thread t = new Thread(c::readLoop, "central-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// the server socket was closed by stop
			}
		}
	}

	private class Connection {
		private final Socket socket;
		private final OutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void readLoop() {
			TaxiProtocolDecoder decoder = new TaxiProtocolDecoder();
			byte[] buf = new byte[65536];
			try {
				InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(buf)) > 0) {
					// one read may hold several frames; transformData splits and destuffs them
					for (STPacket packet : decoder.transformData(Arrays.copyOf(buf, n))) {
						received(this, packet);
					}
				}
			} catch (IOException e) {
				// closed by the app, by drop or by stop
			} finally {
				close();
			}
		}

		synchronized boolean write(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			boolean removed;
			synchronized (lock) {
				removed = connections.remove(this);
				users.values().removeIf(c -> c == this);
				lock.notifyAll();
			}
			if (removed) {
				print("- connection closed");
			}
		}
	}

	// ---------------------------------------------------------------- console

	/**
	 * Starts the backend stand-in with the seed file args[0] (default stubs/seed.json) and the
	 * central, then reads operator commands from stdin.
	 */
	public static void main(String[] args) throws IOException {
		File seed = new File(args.length > 0 ? args[0] : "stubs/seed.json");
		BackendServer backend = BackendServer.start(STConstants.REST_PORT, seed);
		CentralServer central = start(STConstants.SOCKET_PORT, backend);
		central.echo = true;
		System.out.println("Taxi central stand-in on " + STConstants.SOCKET_SERVER + ":" + STConstants.SOCKET_PORT
				+ ", backend stand-in on port " + STConstants.REST_PORT);
		printHelp();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "":
					break;
				case "status":
					report(central.sendStatus(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
							w.length > 4 ? Integer.parseInt(w[4]) : 0, w.length > 5 ? Integer.parseInt(w[5]) : 0));
					break;
				case "pos":
					report(central.sendCabPosition(Integer.parseInt(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
					break;
				case "logout":
					report(central.sendLogout(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
					break;
				case "drop":
					report(central.drop(Integer.parseInt(w[1])));
					break;
				case "users":
					synchronized (central.lock) {
						System.out.println("logged in: " + central.users.keySet());
					}
					break;
				case "quit":
					central.stop();
					backend.stop();
					return;
				default:
					printHelp();
				}
			} catch (RuntimeException e) {
				System.out.println("bad command (" + e + ")");
				printHelp();
			}
		}
		central.stop();
		backend.stop();
	}

	private static void report(boolean sent) {
		System.out.println(sent ? "> sent" : "> not sent: user not logged in");
	}

	private static void printHelp() {
		System.out.println("commands:\n"
				+ "  status <userId> <serviceId> <status> [cabId] [cause]   e.g. status 5 12 2 31 (assigned to cab 31)\n"
				+ "  pos <userId> <lat> <lon>                                cab position\n"
				+ "  logout <userId> <cause>                                 0 location, 1 banned, 2 service active\n"
				+ "  drop <userId>                                           close the user's connection\n"
				+ "  users                                                   logged-in users\n"
				+ "  quit");
	}
}
