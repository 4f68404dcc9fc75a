/*
 * Exposes the identity_holder layout id as a public constant for other packages.
 */
package com.galbedex.identity;

public abstract class IdentityResourceIds {
    public static final int identity_holder = R.layout.identity_holder;
}
