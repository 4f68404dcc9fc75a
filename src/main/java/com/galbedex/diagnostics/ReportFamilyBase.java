/*
 * Empty abstract base class declaring no members or behavior.
 */
package com.galbedex.diagnostics;

public abstract class ReportFamilyBase {
}
