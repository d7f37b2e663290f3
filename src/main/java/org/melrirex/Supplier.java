/*
 * Single-method producer returning a T from argument-less get().
 */
package org.melrirex;

public interface Supplier<T> {
    T get();
}
