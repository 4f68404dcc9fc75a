package com.chat.base.entity;

import java.util.ArrayList;

/**
 * One page of a message search.
 */
public class GlobalSearchResult {
    public ArrayList<GlobalMessage> messages;
}
