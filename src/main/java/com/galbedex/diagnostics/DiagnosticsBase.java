/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.galbedex.diagnostics;

public abstract class DiagnosticsBase {}
