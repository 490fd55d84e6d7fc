/*
 * Callback that hands one result of type T to the caller.
 */
package com.evdelix;

public interface CommonListener<T> {
    void result(T t);
}
