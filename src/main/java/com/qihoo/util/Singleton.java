/*
 * Builds its one instance eagerly; the private constructor blocks any others.
 */
package com.qihoo.util;

public final class Singleton {
    private static final Singleton INSTANCE = new Singleton();

    private Singleton() {
    }
}
