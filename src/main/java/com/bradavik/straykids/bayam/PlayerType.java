/*
 * Enumerates player types; only STREAM is defined.
 */
package com.bradavik.straykids.bayam;

enum PlayerType {
    STREAM
}
