/*
 * Tests HTTP parsing in Request and serialization in Request and Response. Parsing covers query
 * parameters, a form body, a multipart body and the maxLen limit on Content-Length. Serialization
 * covers the first line, copied headers, a recomputed Content-Length, gzip only when the request
 * accepts it, and status lines.
 */
package jsa.http

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream

import org.junit.Assert._
import org.junit.Test

class HttpTest {

  /**
   * A parse must succeed and finish reading, so every helper input is one whole request.
   */
  private def parsed(text: String, maxLen: Int = 1000): Request = {
    val request = new Request
    assertTrue(request.parse(ByteBuffer.wrap(text.getBytes), maxLen))
    assertTrue(request.isReaderOver)
    request
  }

  /**
   * Content-Length uses the character count, which equals the byte count for these ASCII bodies.
   */
  private def post(contentType: String, body: String) =
    s"POST /form HTTP/1.1\r\nContent-Type: $contentType\r\nContent-Length: ${body.length}\r\n\r\n$body"

  /** The head up to the blank line, and the bytes after it. */
  private def split(buffer: ByteBuffer): (String, Array[Byte]) = {
    val bytes = new Array[Byte](buffer.remaining)
    buffer.get(bytes)
    // ISO-8859-1 maps each byte to one character, so the index of the blank line is also a byte
    // offset for dropping the head.
    val head = new String(bytes, "ISO-8859-1")
    val end = head.indexOf("\r\n\r\n")
    (head.substring(0, end), bytes.drop(end + 4))
  }

  @Test def parsesQueryFormAndMultipartRequests(): Unit = {
    // A parameter without "=" reads as an empty string.
    val get = parsed("GET /t?id=123&flag HTTP/1.1\r\nHost: localhost\r\n\r\n")
    assertEquals(("GET", "/t", "123", "", "localhost"),
      (get.method, get.command, get.getParameter("id"), get.getParameter("flag"), get.header("Host")))

    val form = parsed(post("application/x-www-form-urlencoded", "name=x&sex=y"))
    assertEquals(("x", "y"), (form.getParameterToString("name"), form.getParameterToString("sex")))

    val b = "----7df39d"
    val multipart = parsed(post(s"multipart/form-data; boundary=$b",
      s"--$b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nxxxx\r\n" +
        s"--$b\r\nContent-Disposition: form-data; name=\"sex\"\r\n\r\nvvvvvv\r\n--$b--\r\n"))
    assertEquals(("xxxx", "vvvvvv"), (multipart.getParameterToString("name"), multipart.getParameterToString("sex")))
  }

  @Test(expected = classOf[IllegalArgumentException])
  def contentLengthOverMaxLenThrows(): Unit =
    // The 10-byte body exceeds maxLen 5, so parse throws instead of returning false.
    new Request().parse(ByteBuffer.wrap(post("text/plain", "0123456789").getBytes), 5)

  @Test def requestToByteBufferWritesMethodCommandHeadersAndBody(): Unit = {
    // The request declares Content-Length 0; serializing with a 4-byte body must replace it rather
    // than add a second header.
    val request = parsed("GET /t?id=1 HTTP/1.1\r\nHost: localhost\r\nContent-Length: 0\r\n\r\n")
    request.responseContent = "body".getBytes
    val (head, body) = split(request.toByteBuffer())
    // The query string is dropped from the serialized first line.
    assertTrue(head, head.startsWith("GET /t HTTP/1.1\r\nContent-Type: text/html; charset=utf-8"))
    assertTrue(head, head.contains("\r\nHost: localhost") && head.endsWith("\r\nContent-Length: 4"))
    assertEquals(head, 1, "Content-Length".r.findAllIn(head).size)
    assertEquals("body", new String(body))
  }

  @Test def responseToByteBufferWritesStatusLengthAndGzip(): Unit = {
    val plain = new Response
    plain.responseContent = "hello".getBytes
    val (head, body) = split(plain.toByteBuffer())
    assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n") && head.endsWith("\r\nContent-Length: 5"))
    assertEquals("hello", new String(body))

    val zipped = new Response
    // transHeader takes the Accept-Encoding from the request, and gzip is listed there.
    zipped.transHeader(parsed("GET / HTTP/1.1\r\nAccept-Encoding: gzip, deflate\r\n\r\n"))
    zipped.responseContent = "hello hello hello".getBytes
    val (zippedHead, zippedBody) = split(zipped.toByteBuffer())
    // Content-Length must match the compressed body, which is then unzipped to check it.
    assertTrue(zippedHead, zippedHead.contains("Content-Encoding: gzip") &&
      zippedHead.endsWith(s"\r\nContent-Length: ${zippedBody.length}"))
    val unzipped = new GZIPInputStream(new ByteArrayInputStream(zippedBody)).readAllBytes()
    assertEquals("hello hello hello", new String(unzipped))

    val deflateOnly = new Response
    // With only deflate accepted, the body is sent uncompressed and without Content-Encoding.
    deflateOnly.transHeader(parsed("GET / HTTP/1.1\r\nAccept-Encoding: deflate\r\n\r\n"))
    deflateOnly.responseContent = "hello".getBytes
    val (deflateHead, deflateBody) = split(deflateOnly.toByteBuffer())
    assertFalse(deflateHead, deflateHead.contains("Content-Encoding"))
    assertEquals("hello", new String(deflateBody))

    val moved = new Response
    moved.stateCode = 301
    assertTrue(split(moved.toByteBuffer())._1.startsWith("HTTP/1.1 301 Moved Permanently\r\n"))
    val notFound = new Response
    notFound.stateCode = 404
    assertTrue(split(notFound.toByteBuffer())._1.startsWith("HTTP/1.1 404 "))
  }
}
