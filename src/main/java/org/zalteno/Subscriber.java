/*
 * Receiver of a Subscription, items of type T, completion and errors.
 */
package org.zalteno;

public interface Subscriber<T> {
    void onSubscribe(Subscription s);

    void onNext(T t);

    void onComplete();

    void onError(Throwable t);
}
