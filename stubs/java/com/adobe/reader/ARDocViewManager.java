/*
 * Stand-in for the Tetra PDF engine's document view manager (com.adobe.reader), which cannot be
 * had here. The app only passes it around as a parameter type.
 */
package com.adobe.reader;

public class ARDocViewManager {
}
