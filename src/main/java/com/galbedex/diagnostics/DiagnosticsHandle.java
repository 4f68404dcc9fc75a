/*
 * Empty public abstract class with no members.
 */
package com.galbedex.diagnostics;

public abstract class DiagnosticsHandle {}
