/*
 * Stand-in for the sign-in service's authentication types (com.amazon.identity.auth.device.api).
 */
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    OAuth
}
