/*
 * Handle offering cancel() and request(n) with a long count n.
 */
package org.zalteno;

public interface Subscription {
    void cancel();

    void request(long n);
}
