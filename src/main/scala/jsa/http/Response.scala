/*
 * Builds the bytes of an HTTP/1.1 response from stateCode, the header map and responseContent.
 * transHeader copies gzip support and connection headers from a Request and has to run before
 * toByteBuffer to affect it. toByteBuffer writes the status line, Content-Type and the other
 * headers, compressing the body when Content-Encoding names gzip. Content-Length always matches
 * the body actually sent.
 */
package jsa.http

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPOutputStream

import jsa.aio.codec._

import scala.collection.mutable

class Response {

  val header:mutable.Map[String,String] = mutable.Map();
  header.put("Content-Type" , " text/html; charset=utf-8")

  var responseContent:Array[Byte] = Array();

  /**
   * 状态码
   */
  var stateCode:Int = 200;

  /**
   * 应答数据转换为ByteBuffer
   */
  def toByteBuffer():ByteBuffer = {

    val sb = new StringBuffer( stateCode match {
      case 200 => "HTTP/1.1 200 OK"
      case 301 => "HTTP/1.1 301 Moved Permanently"
      // other codes go without a reason phrase, which is optional; the space before it is not
      case code => s"HTTP/1.1 $code "
    } )

    // Removing Content-Type means a second toByteBuffer call writes the default instead of any
    // custom value.
    val contentType = header.remove("Content-Type").getOrElse(" text/html; charset=utf-8")
    sb.append(CRLF).append("Content-Type:").append(contentType)

    // An Accept-Encoding value placed in this map also turns compression on, and it is then
    // written out along with the other headers.
    if(header.getOrElse("Accept-Encoding","").contains("gzip")){
      header.put("Content-Encoding" , "gzip")
    }

    for((k,v) <- header){
      sb.append(CRLF).append(k + ": " ).append(v)
    }

    var buffer:ByteBuffer = ByteBuffer.allocate(0);

    val gzip = header.getOrElse("Content-Encoding","")
    if(gzip.contains("gzip")){

      val out = new ByteArrayOutputStream()
      val gout = new GZIPOutputStream(out)
      gout.write(responseContent)

      // finish writes the gzip trailer, so toByteArray must come after it or the compressed data
      // would be incomplete.
      gout.flush()
      gout.finish()
      val result: Array[Byte] = out.toByteArray
      gout.close()
      out.close()

      // Content-Length counts the compressed bytes, not the length of responseContent.
      sb.append(CRLF).append("Content-Length: ").append(result.length)
      sb.append(CRLF)
      sb.append(CRLF)
      buffer = ByteBuffer.allocate(sb.toString.getBytes.length + result.length)
      buffer.put(sb.toString.getBytes).put(result);buffer.flip()
    }else{
      sb.append(CRLF).append("Content-Length: ").append(responseContent.length)
      sb.append(CRLF)
      sb.append(CRLF)
      buffer = ByteBuffer.allocate(sb.toString.getBytes.length + responseContent.length)
      buffer.put(sb.toString.getBytes).put(responseContent);buffer.flip()
    }
    buffer
  }

  /**
   * Turns an Accept-Encoding that contains "gzip" into Content-Encoding: gzip. Connection,
   * Proxy-Connection and Keep-Alive are copied unchanged when present.
   */
  def transHeader(request: Request): Unit = {

    request.header.get("Accept-Encoding").filter(_.contains("gzip")).foreach((v)=>{ header.put("Content-Encoding",  "gzip") })
    request.header.get("Connection").foreach((v)=>{ header.put("Connection",  v) })
    request.header.get("Proxy-Connection").foreach((v)=>{ header.put("Proxy-Connection",  v) })
    request.header.get("Keep-Alive").foreach((v)=>{ header.put("Keep-Alive",  v) })
  }
}
