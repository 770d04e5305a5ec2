/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.bradetec.ui.cleanup;

class CleanPhoneDelPresenter$1 {
}
