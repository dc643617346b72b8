/*
 * Holds one mutable colour value, zero until something sets it.
 */
package evbetra.app.reloudly.util

class NativeAdStyle {
    var colorTheme: Int = 0
}
