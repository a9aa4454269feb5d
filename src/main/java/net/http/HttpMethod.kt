/*
 * Classifies HTTP method names by exact, case-sensitive string match: whether a request body is
 * allowed, required, or whether the method is PROPFIND.
 */
package net.http

object HttpMethod {
    @JvmStatic
    fun permitsRequestBody(method: String): Boolean = !(method == "GET" || method == "HEAD")

    @JvmStatic
    fun requiresRequestBody(method: String): Boolean = method == "POST" || method == "PUT" ||
        method == "PATCH" || method == "PROPPATCH" || method == "REPORT"

    fun isNotPropFind(method: String): Boolean = method != "PROPFIND"

    fun isPropFind(method: String): Boolean = method == "PROPFIND"
}
