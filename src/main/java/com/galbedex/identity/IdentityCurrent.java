/*
 * Wraps the current application; a null inner value means none exists yet.
 */
package com.galbedex.identity;

class IdentityCurrent {
    public IdentityApplication application;
}
