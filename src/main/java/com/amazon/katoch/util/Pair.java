/*
 * Holds two final values, either of which may be null, with value equality and a static factory.
 */
package com.amazon.katoch.util;

import java.util.Objects;

public class Pair<F, S> {
  public final F first;
  public final S second;

  public Pair(final F first, final S second) {
    this.first = first;
    this.second = second;
  }

  @Override public boolean equals(final Object obj) {
    if (obj instanceof Pair) {
      return Objects.equals(((Pair) obj).first, first) && Objects.equals(((Pair) obj).second,
          second);
    }
    return false;
  }

  @Override public int hashCode() {
    // The two hashes are XORed, so Pair(a, b) and Pair(b, a) hash alike, and a pair of two equal
    // values such as Pair(x, x) hashes to 0.
    return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
  }

  @Override public String toString() {
    return "Pair{" + first + " " + second + "}";
  }

  public static <A, B> Pair<A, B> of(final A a, final B b) {
    return new Pair<>(a, b);
  }
}
