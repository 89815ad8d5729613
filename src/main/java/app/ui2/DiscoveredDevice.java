package app.ui2;

/** Ein gefundenes oder per Adresse angegebenes Gerät; das Modell wird nachgetragen, sobald das Gerät es meldet. */
public final class DiscoveredDevice {
    public final String address, name;
    public String model;
    public final int rssi;

    public DiscoveredDevice(String address, String name, String model, int rssi) {
        this.address = address; this.name = name; this.model = model; this.rssi = rssi;
    }
}
