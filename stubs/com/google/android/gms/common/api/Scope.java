/*
 * Stand-in for Play services' Scope (com.google.android.gms.common.api): an OAuth scope that a
 * sign-in asks for, by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
