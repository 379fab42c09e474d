/*
 * Holds an int x and a float y, both zero after construction.
 */
package com.dorrenix.nineholegolfjava;

    final class Coord
    {
        int x;
        float y;

        private Coord(byte unused) {}

        Coord()
            {
                this((byte) 0);
            }
    }
