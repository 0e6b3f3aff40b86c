/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.km.morph.common;

public interface Marker {
}
