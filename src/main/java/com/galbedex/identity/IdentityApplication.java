/*
 * Application record read by the screen: status, masked identity values, handheld requirement,
 * review note, documents and review timestamps.
 */
package com.galbedex.identity;

import java.util.List;

class IdentityApplication {
    public String id;
    public String status;
    public String real_name_masked;
    public String id_number_masked;
    public int handheld_required;
    public String review_note;
    public List<IdentityDocument> documents;
    public String submitted_at;
    public String reviewed_at;
}
