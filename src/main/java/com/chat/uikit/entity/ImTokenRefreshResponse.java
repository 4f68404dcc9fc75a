/*
 * Data holder with one public field, im_token, read and written directly.
 */
package com.chat.uikit.entity;

public class ImTokenRefreshResponse {
    public String im_token;
}
