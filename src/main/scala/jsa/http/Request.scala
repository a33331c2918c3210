/*
 * Parses an HTTP request from a ByteBuffer into a method, path, header map and parameter map, and
 * can also turn itself back into request bytes. parse is the entry point: it runs parseHeader
 * until the blank line, then picks parseContent for url-encoded bodies or parseBoundaryContent
 * when the Content-Type carries a boundary. Query-string, form and multipart values all go through
 * putParameter into context, which getParameter and getParameterToString read. The private flags
 * keep progress between parse calls and are never reset, so one instance holds one request.
 */
package jsa.http

import java.nio.ByteBuffer

import jsa.aio.codec._

import scala.collection.mutable
import java.util.StringTokenizer

class Request {

  /**
   * Each header line is split on ": ", with the first piece stored as the name and the second as
   * the value.
   */
  val header: mutable.Map[String, String] = mutable.Map()
  /**
   * Parameter values are a String, an Array[Byte] for non-text multipart parts, or a List once a
   * name repeats.
   */
  val context: mutable.Map[String, Any] = mutable.Map()

  // The default value starts with a space because toByteBuffer appends it directly after
  // "Content-Type:".
  header.put("Content-Type", " text/html; charset=utf-8")
  var method: String = null
  var command: String = ""
  var responseContent: Array[Byte] = Array()

  /**
   * Set from the Content-Length header when the header block ends; parse rejects negative values
   * and values above maxLen.
   */
  var contentLength: Int = 0
  var stateCode: Int = 200
  /**
   * isHeaderOver stops parseHeader from running again, boundary selects the multipart path, and
   * isReaderEnd tells isReaderOver that the whole request has been consumed.
   */
  private var isHeaderOver: Boolean = false
  private var boundary: String = ""
  private var isReaderEnd: Boolean = false

  /**
   * Runs parse on a sample GET request with no body and a very large length limit.
   */
  def main(args: Array[String]): Unit = {
    var s = "POST /t?id=123 HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=---------------------------7df39d185708b0\r\nAccept-Encoding: gzip, deflate\r\nHost: localhost:8000\r\nContent-Length: 244\r\n\r\n-----------------------------7df39d185708b0\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nxxxx\r\n-----------------------------7df39d185708b0\r\nContent-Disposition: form-data; name=\"sex\"\r\n\r\nvvvvvv\r\n-----------------------------7df39d185708b0--\r\n"

    s = "get /t?id=123 HTTP/1.1\r\nContent-Type: text/html; charset=utf-8\r\nAccept-Encoding: gzip, deflate\r\nHost: localhost:8000\r\nContent-Length: 0\r\n\r\n"

    val bb = ByteBuffer.wrap(s.getBytes)
    val request = new Request
    request.parse(bb, 2000000000)
    println()
  }

  /**
   * Returns true when the request is fully parsed and false when more bytes are needed. A true
   * from parseHeader means no body is expected. A false with isHeaderOver still unset means the
   * header's blank line has not arrived yet.
   */
  def parse(bb: ByteBuffer, maxLen: Int): Boolean = {
    if (!isHeaderOver) {
      if (parseHeader(bb)) return true
      if (!isHeaderOver) return false
    }
    if (contentLength < 0 || contentLength > maxLen)
      throw new IllegalArgumentException("decode error: content length overflow maxlen !")
    // An empty boundary means the body is treated as url-encoded form data rather than multipart.
    if (boundary == "")
      return parseContent(bb, maxLen)
    else
      return parseBoundaryContent(bb, maxLen)
  }

  /**
   * Waits until remaining covers contentLength, then walks the body line by line. A part is a
   * "--boundary" line, a Content-Disposition line giving the name, an optional Content-Type line
   * and an empty line. The next line is then stored as the value: for example name="sex", a blank
   * line and "vvvvvv" store sex -> "vvvvvv".
   */
  private def parseBoundaryContent(bb: ByteBuffer, maxLen: Int): Boolean = {

    if (bb.remaining > maxLen)
      throw new IllegalArgumentException("decode error: shit content overflow maxlen !")
    if (bb.remaining >= contentLength) {

      var hasBoundary = false
      var hasCRLF = false
      var name: String = null
      var tpe: String = null

      // i and index are absolute buffer indexes, so get(i) only peeks, while get(bytes) and get()
      // move the position forward.
      val len = contentLength + bb.position
      var index = bb.position

      var i = bb.position
      while (i < len) {
        if (!isReaderEnd) {
          val b = bb.get(i)
          // A line ends at an LF that follows a CR. The length i - index - 1 leaves out the CR,
          // and the two single gets then skip the CR and LF, so the position lands on index.
          if (b == 10 && bb.get(i - 1) == 13) {
            val bytes = new Array[Byte](i - index - 1)
            bb.get(bytes)
            bb.get()
            bb.get
            index = i + 1

            val data = new String(bytes)

            // The closing delimiter adds "--" after the boundary; once it is seen, the remaining
            // lines are ignored.
            if (data.equals(s"--$boundary--")) {
              isReaderEnd = true
            }
            else if (data.equals(s"--$boundary"))
              hasBoundary = true
            else if (data.equals("")) {
              hasCRLF = true
            } else if (data.indexOf("Content-Disposition: ") >= 0) {
              // In `form-data; name="name"`, nameIdx points just past the 6 characters of name="
              // and lastIdx points at the closing quote.
              val nameIdx = data.indexOf("name=\"") + 6
              val lastIdx = data.indexOf("\"", nameIdx)
              name = data.substring(nameIdx, lastIdx)
            } else if (data.indexOf("Content-Type: ") >= 0) {
              tpe = data
            } else if (hasBoundary && hasCRLF && name != null) {
              // A part whose Content-Type lacks "text" keeps its raw bytes. A part with no
              // Content-Type, or with a text type, is stored as a String. The state is then
              // cleared for the next part.
              if (tpe != null && tpe.indexOf("text") < 0)
                putParameter(name, bytes)
              else
                putParameter(name, data)
              hasBoundary = false
              hasCRLF = false
              name = null
              tpe = null
            }
          }
        }
        i += 1
      }
      return true
    }
    return false
  }

  /**
   * Stores the first value for a name as it is, turns a second value into List(old, new) and
   * prepends any later ones: id=1, id=2, id=3 gives List(3, 1, 2).
   */
  def putParameter(name: String, data: Any): Unit = {

    if (context.contains(name)) {
      val obj = context.get(name)
      if (obj.get.isInstanceOf[List[Any]]) {
        val arr: List[Any] = data :: obj.get.asInstanceOf[List[Any]]
        context.put(name, arr)
      } else {
        val arr = List(obj.get, data)
        context.put(name, arr)
      }
    } else
      context.put(name, data)
  }

  /**
   * Reads exactly contentLength bytes once they are available and splits them on "&" and then "=".
   * For example, "a=1&b" stores a -> "1" and b -> "", and values are not URL-decoded. A zero
   * length finishes at once without reading.
   */
  private def parseContent(bb: ByteBuffer, maxLen: Int): Boolean = {

    if (bb.remaining > maxLen)
      throw new IllegalArgumentException("decode error: shit content overflow maxlen !")

    if (contentLength == 0) {
      isReaderEnd = true
      return true
    }

    if (bb.remaining >= contentLength) {
      val bytes = new Array[Byte](contentLength)
      bb.get(bytes)
      val data = new String(bytes)
      val vv = data.split("&")
      vv.foreach(s => {
        val params = s.split("=")
        if (params.length > 1) {
          putParameter(params(0), params(1))
        } else {
          putParameter(params(0), "")
        }
      })
      isReaderEnd = true
      return true
    }
    return false
  }

  /**
   * Consumes each CRLF-terminated line. The first line gives method, path and query parameters;
   * later lines containing ": " go into header. At the blank line it returns true only when
   * Content-Length is missing or "0". Otherwise it records contentLength and boundary and returns
   * false, as it also does when the blank line is not in the buffer yet.
   */
  private def parseHeader(bb: ByteBuffer): Boolean = {
    var index = 0
    val len = bb.remaining

    var isEnd = false
    var i = 0
    while (i < len && !isEnd) {
      val b = bb.get(i)
      if (b == 10 && bb.get(i - 1) == 13) {
        val bytes = new Array[Byte](i - index - 1)
        bb.get(bytes)
        bb.get()
        bb.get
        val data = new String(bytes)
        if (data.equals("")) {
          isHeaderOver = true
          val lengthStr = header.get("Content-Length").getOrElse("")

          if (lengthStr == null || lengthStr.trim.equals("")) {
            isReaderEnd = true
            return true
          }
          if (lengthStr.trim.equals("0")) {
            isReaderEnd = true
            return true
          }
          val cType = header.get("Content-Type").getOrElse("")
          // The boundary is the text after the 9 characters of "boundary=", and typeIndex > 0
          // requires some media type before it.
          val typeIndex = cType.indexOf("boundary=")
          if (!cType.equals("") && typeIndex > 0) {
            boundary = cType.substring(typeIndex + 9, cType.length)
          }
          // toInt throws NumberFormatException on a non-numeric Content-Length.
          contentLength = lengthStr.toInt
          if (contentLength < 0)
            throw new IllegalArgumentException("decode error: invalid content length !")
          isEnd = true
        } else {
          if (method == null) {

            // For "GET /t?id=123 HTTP/1.1", the whitespace tokens give method GET and url
            // /t?id=123, which becomes command /t and parameter id -> "123".
            val st = new StringTokenizer(data)

            method = st.nextToken
            val url = st.nextToken()
            val urls: Array[String] = url.split("\\?")
            command =  urls(0)
            if (urls.length > 1) {
              val vv = urls(1).split("&")
              vv.foreach(s => {
                val params = s.split("=")
                if (params.length > 1) {
                  putParameter(params(0), params(1))
                } else {
                  putParameter(params(0), "")
                }
              })
            }
          } else if (data.indexOf(": ") > 0) {
            val headers = data.split(": ")
            if (headers.length > 1)
              header.put(headers(0), headers(1))
            else
              header.put(headers(0), "")
          }
        }
        index = i + 1
      }
      i += 1
    }
    return false
  }

  /**
   * An absent name yields "" rather than null.
   */
  def getParameter(name: String): Any = {
    return context.getOrElse(name, "")
  }

  /**
   * Byte arrays are decoded with the platform default charset; Lists and absent names give "".
   */
  def getParameterToString(name: String): String = {
    context.get(name) match {
      case Some(str: String) => str
      case Some(bs: Array[Byte]) => new String(bs)
      case _ => ""
    }
  }

  def isReaderOver: Boolean = isReaderEnd

  /**
   * Writes a request line (falling back to GET as the method), the headers and responseContent as
   * the body, and flips the buffer so it is ready to read. Content-Type is removed from header
   * while writing, so a later call writes the default value instead.
   */
  def toByteBuffer(): ByteBuffer = {

    val sb = new StringBuffer(if (method != null) method else "GET").append(" ").append(command).append(" HTTP/1.1")

    val contentType = header.remove("Content-Type").getOrElse(" text/html; charset=utf-8")
    sb.append(CRLF).append("Content-Type:").append(contentType)
    // Content-Length is written below, from the content
    for ((k, v) <- header if k != "Content-Length") {
      sb.append(CRLF).append(k + ": ").append(v)
    }
    sb.append(CRLF).append("Content-Length: ").append(responseContent.length)
    sb.append(CRLF)
    sb.append(CRLF)
    val buffer: ByteBuffer = ByteBuffer.allocate(sb.toString.getBytes.length + responseContent.length)
    buffer.put(sb.toString.getBytes).put(responseContent)
    buffer.flip
    return buffer
  }

}
