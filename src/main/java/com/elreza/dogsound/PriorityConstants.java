/*
 * A holder that cannot be instantiated, for one priority constant, DEFAULT, equal to zero.
 */
package com.elreza.dogsound;

final class PriorityConstants
{
    static final int DEFAULT = 0;

    private PriorityConstants() {
    }
}
