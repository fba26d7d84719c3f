/*
 * Empty interface; the history adapter takes one in its constructor.
 */
package com.dravivia.icam.sportdv.app.amba.callback;

public interface Marker {
}
