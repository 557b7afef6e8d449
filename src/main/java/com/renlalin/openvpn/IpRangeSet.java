/*
 * Collects address blocks marked included or excluded and resolves the overlaps between them.
 * merge walks the blocks in IpRange order through a priority queue, halving wider blocks until
 * blocks with different flags no longer overlap. getIncludedRanges keeps only the included pieces
 * of that result.
 */
package com.renlalin.openvpn;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class IpRangeSet {

  public List<IpRange> ranges = new CopyOnWriteArrayList<>();

  public void add(Subnet subnet, boolean included) {
    ranges.add(new IpRange(subnet, included));
  }

  /**
   * Concatenates the describe() outputs with no separator between entries.
   */
  public String serialize() {
    final StringBuilder builder = new StringBuilder();
    for (IpRange r : ranges) {
      builder.append(r.describe());
    }
    return builder.toString();
  }

  public IpRangeSet copy() {
    IpRangeSet ret = new IpRangeSet();
    ret.ranges = new CopyOnWriteArrayList<>();
    // The new list holds the same IpRange objects as this set.
    ret.ranges.addAll(ranges);
    return ret;
  }

  public List<IpRange> getIncludedRanges() {
    final List<IpRange> merged = merge();
    final List<IpRange> included = new CopyOnWriteArrayList<>();
    for (IpRange r : merged)
      if (r.isIncluded())
        included.add(r);
    return included;
  }

  // Splits overlapping ranges so that no address is covered by more than one range
  public List<IpRange> merge() {
    final List<IpRange> result = new CopyOnWriteArrayList<>();
    // Polls the lowest network address first and, for equal networks, the narrower block first.
    final PriorityQueue<IpRange> q = new PriorityQueue<>(ranges);
    IpRange cur = q.poll();
    while (cur != null) {
      final IpRange next = q.poll();
      // cur ends before next begins, so cur is emitted unchanged.
      if (next == null || cur.getBroadcastAddress().compareTo(next.getNetworkAddress()) < 0) {
        result.add(cur);
        if (next == null) break;
        cur = next;
        continue;
      }
      // Here cur's block contains next. With equal flags next is dropped. With different flags cur
      // is halved, its lower half becomes cur, and next is requeued to be resolved against it.
      if (next.getNetworkAddress().compareTo(cur.getNetworkAddress()) != 0 ||
          cur.getPrefixLength() < next.getPrefixLength()) {
        if (cur.isIncluded() != next.isIncluded()) {
          final IpRange[] split = cur.split();
          if (split[1].getPrefixLength()==next.getPrefixLength()) {
            q.add(next);
          } else {
            q.add(split[1]);
            q.add(next);
          }
          cur = split[0];
        }
      } else if (cur.isIncluded()!=next.isIncluded()) {
        // Here both blocks share a network address and next is at least as wide. next is halved
        // while cur is kept, so cur's flag holds over its own span. A half matching cur's span is
        // not requeued, and q.contains, which uses IpRange.equals, stops a half from being queued
        // twice.
        final IpRange[] split = next.split();
        if (!q.contains(split[1]))
          q.add(split[1]);
        if (split[0].getBroadcastAddress().compareTo(cur.getBroadcastAddress()) != 0) {
          if (!q.contains(split[0]))
            q.add(split[0]);
        }
      } else {
        // The flags match and next is at least as wide, so next replaces cur and absorbs it.
        cur = next;
      }
    }
    return result;
  }
}
