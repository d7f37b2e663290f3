package org.melrirex;

/**
 * Maps one input to one output; with a single abstract method it can be written as a lambda.
 */
public interface Function<I, O> {
    O apply(I input);
}
