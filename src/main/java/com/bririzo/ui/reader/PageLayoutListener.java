/*
 * Declares an empty interface with no methods.
 */
package com.bririzo.ui.reader;

public interface PageLayoutListener {}
