// Stand-in for the gomobile tun2socks engine library (not served): the engine's settings.
package engine;

public class Key {
    String device;
    String proxy;

    /**
     * These empty setters drop their value, whereas tun2socks's Key keeps each one for start().
     */
    public void setMark(long mark) {
    }

    public void setMTU(long mtu) {
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setInterface(String name) {
    }

    public void setLogLevel(String level) {
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setRestAPI(String restApi) {
    }

    public void setTCPSendBufferSize(String size) {
    }

    public void setTCPReceiveBufferSize(String size) {
    }

    public void setTCPModerateReceiveBuffer(boolean enabled) {
    }
}
