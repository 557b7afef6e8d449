// Stand-in for the gomobile SimpleTun2Socks library (not served). startSocksWithDoH takes the SOCKS
// server and the DNS-over-HTTPS settings; packets put in by inputPacket are taken and dropped, nothing is
// written back.
package SimpleTun2Socks;

public final class SimpleTun2Socks {
    private static PacketFlow flow;

    public static void startSocksWithDoH(PacketFlow packetFlow, String host, long port, String dohHost, String dohPath, String dnsIp) throws Exception {
        if (packetFlow == null || host == null || port <= 0 || port > 65535) throw new Exception("invalid SOCKS server");
        flow = packetFlow;
        flow.log("SOCKS " + host + ":" + port + ", DoH " + dohHost + dohPath + " via " + dnsIp);
    }

    public static void inputPacket(byte[] packet) {
    }
}
