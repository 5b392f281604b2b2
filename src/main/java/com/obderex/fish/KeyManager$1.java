/*
 * Package-private class with no fields and an empty constructor.
 */
package com.obderex.fish;

class KeyManager$1 {
    KeyManager$1() {
    }
}
