// Stand-in for Bugsnag's BreadcrumbType (not served here).
package com.bugsnag.android;

/**
 * Has only four of Bugsnag's breadcrumb types.
 */
public enum BreadcrumbType {
    PROCESS, STATE, USER, MANUAL
}
