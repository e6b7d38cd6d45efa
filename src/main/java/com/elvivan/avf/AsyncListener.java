/*
 * Generic callback through which code hands back one result of type T.
 */
package com.elvivan.avf;

public interface AsyncListener<T> {
    void onResult(T result);
}
