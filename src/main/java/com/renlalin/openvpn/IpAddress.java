/*
 * Holds an IPv4 or IPv6 address as an array of byte values, with index 0 the least significant,
 * and provides the bit operations used to build masks and network and broadcast addresses. Parsing
 * first turns the text into a fixed-width hex string and then cuts it into octets. setBit, and,
 * or, not and add change the array in place, so callers copy an instance before changing a shared
 * one.
 */
package com.renlalin.openvpn;

import androidx.annotation.NonNull;

public class IpAddress implements Comparable<IpAddress> {

  public final int[] octets; //from least significant to most

  public IpAddress(String ip) { // accepts ipv4, ipv6
    if (ip.contains(":")) {
      // ipv6
      octets = new int[16];
      // The -1 limit keeps trailing empty strings, so a trailing "::" still yields empty parts.
      String[] parts = ip.split(":", -1);
      int groups = 0;
      for (String part : parts) if (!part.isEmpty()) groups++;
      final StringBuilder address = new StringBuilder();
      for (String part : parts) {
        // An empty part comes from "::" and stands for the zero groups needed to make eight. A
        // leading or trailing "::" gives two empty parts, so the groups are added only once.
        if (part.isEmpty()) {
          for (int j=0; j<8-groups; j++)
            address.append("0000");
          groups = 8;
        } else {
          // Left-pads each group to four hex digits; a group longer than four digits makes
          // substring throw.
          address.append("0000".substring(part.length())).append(part);
        }
      }
      final String ipAddress = address.toString();
      // Reads the 32-digit string two digits at a time from the end: for "::1", octets[0] comes
      // from "01" and is 1, and every other octet is 0.
      for (int i=0; i<16; i++)
        octets[i] = Integer.parseInt(ipAddress.substring(2*(15-i), 2*(16-i)), 16);
    } else {
      String[] parts = ip.split("\\.");
      final StringBuilder address = new StringBuilder();
      for (String part : parts) {
        final String hex = Integer.toHexString(Integer.parseInt(part));
        if (hex.length() == 1) address.append("0");
        address.append(hex);
      }
      final String ipAddress = address.toString();
      octets = new int[4];
      for (int i=0; i<4; i++)
        octets[i] = Integer.parseInt(ipAddress.substring(2*(3-i), 2 * (4-i)), 16);
    }
  }

  /**
   * Builds a netmask with the top prefixLength bits set: for IPv4 /24, setBits(8, 31) leaves
   * octets {0,255,255,255}, which prints as 255.255.255.0. A prefix of 0 leaves all zeros.
   */
  public IpAddress(int prefixLength, boolean ipv4) {
    octets = ipv4 ? new int[4] : new int[16];
    for (int i=0; i<octets.length; i++)
      octets[i] = 0;
    if (prefixLength>0)
      setBits(octets.length*8 - prefixLength, octets.length*8 - 1, true);
  }

  public IpAddress(IpAddress other) {
    octets = other.octets.clone();
  }

  public void setBits(int from, int to, boolean value) {
    for (int i=from; i<=to; i++)
      setBit(i, value);
  }

  /**
   * Bit indexes start at 0, the lowest bit of octets[0]; index 10 is bit 2 (value 4) of octets[1].
   */
  public void setBit(int index, boolean value) {
    final int k = index/8;
    if (value) {
      final int v = 1<<(index%8);
      octets[k] = v | octets[k];
    } else {
      final int v = 255-(1<<(index%8));
      octets[k] = v & octets[k];
    }
  }

  public void and(IpAddress other) {
    for (int i=0; i<octets.length; i++) {
      octets[i] &= other.octets[i];
    }
  }

  public void or(IpAddress other) {
    for (int i=0; i<octets.length; i++) {
      octets[i] |= other.octets[i];
    }
  }

  public void not() {
    for (int i=0; i<octets.length; i++) {
      // The 0xFF mask keeps each octet within 0 to 255, since ~ on an int also sets all the higher
      // bits.
      octets[i] = (~octets[i] & 0xFF);
    }
  }

  @Override
  @NonNull
  public String toString() {
    // Prints from the most significant octet in dotted decimal, so IPv6 addresses also come out as
    // sixteen decimal numbers.
    final StringBuilder builder = new StringBuilder();
    for (int i=octets.length-1; i>=0; i--) {
      builder.append(octets[i]);
      if (i>0) builder.append(".");
    }
    return builder.toString();
  }

  @Override
  public int compareTo(@NonNull IpAddress o) {
    // Compares from the most significant octet. Both addresses must have the same octet count, or
    // the index can run past the shorter array.
    for (int i=octets.length-1; i>=0; i--) {
      if (octets[i]>o.octets[i])
        return 1;
      else if (octets[i]<o.octets[i])
        return -1;
    }
    return 0;
  }

  public void add(int number) {
    int i = 0;
    int r = number;
    while (true) {
      r = octets[i] + r;
      octets[i] = r;
      if (r > 255) {
        r >>= 8;
        octets[i] = octets[i] & 255;
      } else {
        break;
      }
      i++;
    }
  }
}
