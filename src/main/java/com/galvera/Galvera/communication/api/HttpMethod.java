/*
 * ApiClient passes name() as the HTTP request method, for example POST.
 */
package com.galvera.Galvera.communication.api;

public enum HttpMethod {
    GET, POST
}
