/*
 * Producer of T through get(), parameterized by Throwable type E.
 */
package org.melrirex;

public interface ThrowingSupplier<T, E extends Throwable>{
    T get();
}
