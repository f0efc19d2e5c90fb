/*
 * Empty interface with no methods, which a class can implement as a tag.
 */
package com.zaltefen.safe_speed_free.UI;

public interface Marker {
}
