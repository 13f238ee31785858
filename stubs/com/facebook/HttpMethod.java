package com.facebook;

/**
 * Stand-in for the Facebook SDK's HttpMethod: the screens only read the Graph, so only GET.
 */
public enum HttpMethod {
    GET
}
