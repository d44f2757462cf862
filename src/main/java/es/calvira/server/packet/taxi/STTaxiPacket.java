package es.calvira.server.packet.taxi;

import es.calvira.server.packet.STVehPacket;

/**
 * Represents a taxi packet to be interpreted in a programmatic way.
 */
public abstract class STTaxiPacket extends STVehPacket {

    /**
     * Adds the service id to the cab id of a vehicle packet; 0 until set.
     */
    private int idService;
    public int getIdService() {
        return idService;
    }
    public void setIdService(int idService) {
        this.idService = idService;
    }
}
