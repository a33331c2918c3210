/*
 * Declares HttpServer, a class with no members or behaviour.
 */
package jsa.http

class HttpServer {

}
