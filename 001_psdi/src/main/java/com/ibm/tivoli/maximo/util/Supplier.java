package com.ibm.tivoli.maximo.util;

/** Hands out a value when it is asked for, so that it is made or looked up late. */
public interface Supplier<T> {

    T get();
}
