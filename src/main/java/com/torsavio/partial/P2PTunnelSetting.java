package com.torsavio.partial;

/**
 * Listeners that a settings page calls when its values are requested; none is set by default.
 */
public class P2PTunnelSetting {
    public interface IListener {
        void Get();
    }

    public IListener _VideoQualityListener = null;
    public IListener _WifiListListener = null;
}
