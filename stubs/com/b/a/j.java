package com.b.a;

/**
 * Stand-in for an outside image loader's memory category (obfuscated name; no registry serves
 * it). The camera roll asks for LOW.
 */
public enum j {
    LOW
}
