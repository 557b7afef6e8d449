// Stand-in for the gomobile SimpleTun2Socks library (not served): where the stack writes packets.
package SimpleTun2Socks;

public interface PacketFlow {
    void log(String message);

    void writePacket(byte[] packet);
}
