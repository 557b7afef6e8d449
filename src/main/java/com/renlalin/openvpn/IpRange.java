/*
 * Represents a CIDR block as a start address, a prefix length and a derived mask, with an included
 * flag that IpRangeSet.merge weighs where blocks overlap. Network and broadcast addresses are
 * recomputed from rangeStart and the mask on each call, so rangeStart need not be aligned to the
 * block.
 */
package com.renlalin.openvpn;

import androidx.annotation.NonNull;

public class IpRange implements Comparable<IpRange> {

  public final IpAddress rangeStart;
  public final int prefixLength;
  public final IpAddress mask;
  public final boolean included;

  public IpRange(Subnet subnet, boolean included) {
    this.included = included;
    prefixLength = subnet.getPrefixLength();
    rangeStart = new IpAddress(subnet.getAddress());
    // The mask has as many octets as the address: four for IPv4, sixteen for IPv6.
    mask = new IpAddress(prefixLength, rangeStart.octets.length == 4);
  }

  public IpRange(IpAddress ip, int prefixLength, boolean included) {
    // Keeps the given IpAddress itself, not a copy, so a later change to that object changes this
    // range.
    this.rangeStart = ip;
    this.prefixLength = prefixLength;
    this.mask = new IpAddress(prefixLength, ip.octets.length == 4);
    this.included = included;
  }

  @Override
  public int compareTo(@NonNull IpRange o) {
    // Orders by network address and, when networks are equal, puts the longer prefix (the narrower
    // block) first.
    final int ret = getNetworkAddress().compareTo(o.getNetworkAddress());
    if (ret != 0) return ret;
    return Integer.compare(o.prefixLength, prefixLength);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IpRange)) return false;
    final IpRange other = (IpRange)o;
    if (other.rangeStart.compareTo(rangeStart)!=0) return false;
    return prefixLength ==other.prefixLength;
  }

  public boolean overlaps(IpRange other) {
    final IpAddress s = getNetworkAddress();
    final IpAddress e = getBroadcastAddress();
    final IpAddress os = other.getNetworkAddress();
    final IpAddress oe = other.getBroadcastAddress();
    if (s.compareTo(os)>0) return false;
    if (e.compareTo(oe)<0) return false;
    return true;
  }

  public IpAddress getNetworkAddress() {
    final IpAddress network = new IpAddress(rangeStart);
    network.and(mask);
    return network;
  }

  public IpAddress getBroadcastAddress() {
    final IpAddress broadcast = getNetworkAddress();
    final IpAddress inv = new IpAddress(mask);
    inv.not();
    broadcast.or(inv);
    return broadcast;
  }

  public int getPrefixLength() {
    return prefixLength;
  }

  public boolean isIncluded() {
    return included;
  }

  public String describe() {
    // Prints rangeStart as given, so an unaligned start also prints unaligned.
    return rangeStart.toString() + "/" + prefixLength;
  }

  public IpRange[] split() {
    final IpRange result[] = new IpRange[2];
    result[0] = new IpRange(getNetworkAddress(), prefixLength+1, included);
    final IpAddress addr = result[0].getBroadcastAddress();
    addr.add(1);
    result[1] = new IpRange(addr, prefixLength+1, included);
    return result;
  }
}
