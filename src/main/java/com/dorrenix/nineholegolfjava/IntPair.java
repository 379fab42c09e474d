/*
 * Mutable holder for an x and y integer coordinate pair.
 */
package com.dorrenix.nineholegolfjava;

final class IntPair {
    public int xCoord;
    public int yCoord;
    IntPair () { }
}
