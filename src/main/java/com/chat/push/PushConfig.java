package com.chat.push;

/**
 * Declares no members, and being abstract, it cannot be instantiated directly.
 */
public abstract class PushConfig {
}
