/*
 * Estimates server ticks per second from a ring buffer of System.nanoTime stamps, one taken by
 * each call to sample, which the caller makes once every ticksPerSample ticks. tps compares the
 * oldest and newest stamps still held; the default keeps 61 stamps of 20 ticks each.
 */
package com.brinevia.core;

public final class TickMeter {

  private static final long MIN_SPAN_NANOS = 10_000_000_000L;
  private static final double NANOS_PER_SECOND = 1_000_000_000d;

  private final long[] stamps;
  private final int ticksPerSample;
  private volatile int count;
  private volatile int head;

  public TickMeter(final int ticksPerSample, final int samples) {
    if (ticksPerSample < 1) throw new IllegalArgumentException("ticksPerSample must be positive");
    if (samples < 2) throw new IllegalArgumentException("need at least two samples to measure a rate");
    this.ticksPerSample = ticksPerSample;
    this.stamps = new long[samples];
  }

  public static TickMeter perSecondOverAMinute() {
    return new TickMeter(20, 61);
  }

  public void sample() {
    sample(System.nanoTime());
  }

  void sample(final long nanos) {
    stamps[head] = nanos;
    // Wraps so the oldest stamp is overwritten once every slot is filled; count stops at the array
    // length.
    head = (head + 1) % stamps.length;
    if (count < stamps.length) count++;
  }

  public Double tps() {
    final int n = count;
    if (n < 2) return null;
    final int newest = Math.floorMod(head - 1, stamps.length);
    final int oldest = Math.floorMod(head - n, stamps.length);
    final long span = stamps[newest] - stamps[oldest];
    // Too short a window gives a noisy rate.
    if (span < MIN_SPAN_NANOS) return null;
    // n stamps bound n-1 intervals. With 61 stamps of 20 ticks over a 66 s span the rate is
    // 1200/66 ≈ 18.2, and any faster measured rate is capped at 20.
    final double ticks = (double) ticksPerSample * (n - 1);
    final double seconds = span / NANOS_PER_SECOND;
    return Math.min(20d, ticks / seconds);
  }
}
