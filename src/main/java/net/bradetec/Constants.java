/*
 * Declares a final class that holds no members.
 */
package net.bradetec;

public final class Constants
{
}
