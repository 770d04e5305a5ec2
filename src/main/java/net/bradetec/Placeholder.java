/*
 * Declares an empty package-private class with no members.
 */
package net.bradetec;

class Placeholder {
}
