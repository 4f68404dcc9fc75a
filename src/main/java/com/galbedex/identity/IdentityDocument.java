/*
 * One uploaded document: its side type and file reference, where blank means missing.
 */
package com.galbedex.identity;

class IdentityDocument {
    public String document_type;
    public String file_ref;
}
