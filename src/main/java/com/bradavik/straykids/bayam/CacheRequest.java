/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bradavik.straykids.bayam;

class CacheRequest {
}
