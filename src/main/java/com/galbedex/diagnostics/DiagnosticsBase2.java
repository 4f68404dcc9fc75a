/*
 * Declares an empty public abstract class with no members or behavior.
 */
package com.galbedex.diagnostics;

public abstract class DiagnosticsBase2 {
}
