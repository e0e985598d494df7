/*
 * The login stages AuthManager moves players through; CHECKING is also the default for unknown
 * players.
 */
package com.valvarex.auth;

public enum AuthState {
    CHECKING,
    LOGIN,
    AUTHENTICATED
}
