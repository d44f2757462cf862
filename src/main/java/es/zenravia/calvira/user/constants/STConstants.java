package es.zenravia.calvira.user.constants;

/**
 * Addresses of the outside servers the app talks to: the taxi central (socket) and the backend
 * (REST). Both point at this machine, where the stand-ins in stubs/ answer.
 */
public class STConstants {

    // Taxi central socket (STService)
    public static final String SOCKET_SERVER = "127.0.0.1";
    public static final int SOCKET_PORT = 3333;

    // Backend REST server (STRestManager)
    public static final String REST_SERVER = "127.0.0.1";
    public static final int REST_PORT = 8086;
    public static final String REST_URL = "http://" + REST_SERVER + ":" + REST_PORT + "/api/";

    // Held only by this app (signature permission, manifest): STService takes requests from no one else
    public static final String BROADCAST_PERMISSION = "es.zenravia.calvira.user.permission.BROADCAST";
}
