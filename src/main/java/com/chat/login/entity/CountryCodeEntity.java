package com.chat.login.entity;

/**
 * A country and its calling code, such as "0086".
 */
public class CountryCodeEntity {
    public String code;
    public String name;
}
