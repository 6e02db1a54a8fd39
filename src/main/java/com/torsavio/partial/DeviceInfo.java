package com.torsavio.partial;

/**
 * One stored camera channel: what connecting needs, its settings, and what the camera reported.
 */
public class DeviceInfo {
    public String UID = "";
    public int ChannelIndex = 0;
    public String User = "admin";
    public String Password = "";
    public int TpnsInterval = 0;
    public int VideoQuality = 0;
    public String DeviceModelName = "";
    public String DeviceModelVersion = "";
    public String DeviceIP = "";
    public String DeviceGatewayIP = "";
    public String DeviceNetmask = "";
}
