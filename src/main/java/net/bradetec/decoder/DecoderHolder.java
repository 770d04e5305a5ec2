/*
 * Empty class declaring no fields or methods.
 */
package net.bradetec.decoder;

public class DecoderHolder {
}
