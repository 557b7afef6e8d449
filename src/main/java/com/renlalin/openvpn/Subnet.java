/*
 * Stores an address string with a prefix length, given directly or counted from a dotted IPv4
 * mask.
 */
package com.renlalin.openvpn;

import androidx.annotation.NonNull;

public class Subnet {

  public final String address;
  public final int prefixLength;

  public Subnet(String address, String mask) {
    this.address = address;
    this.prefixLength = countOnes(mask);
  }

  public Subnet(String address, int prefixLength) {
    this.address = address;
    this.prefixLength = prefixLength;
  }

  public static long addressToLong(String ip) {
    final StringBuilder address = new StringBuilder();
    final String[] parts = ip.split("\\.");
    for (String part: parts) {
      address.append(String.format("%02x", Integer.parseInt(part)));
    }
    return Long.parseLong(address.toString(), 16);
  }

  @NonNull
  @Override
  public String toString() {
    return address + "/" + prefixLength;
  }

  public String getAddress() {
    return address;
  }

  public int getPrefixLength() {
    return prefixLength;
  }

  public final int countOnes(String mask) {
    final long m = addressToLong(mask);
    return Long.bitCount(m);
  }
}
