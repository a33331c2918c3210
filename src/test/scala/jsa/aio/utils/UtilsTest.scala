/*
 * Tests the length checks in ByteBufferUtils and the address formatting in IpUtil.ipToString.
 */
package jsa.aio.utils

import java.net.{InetSocketAddress, SocketAddress}
import java.nio.ByteBuffer

import org.junit.Assert._
import org.junit.Test

class UtilsTest {

  /**
   * Writes a 4-byte length prefix into a buffer with room for dataBytes more, then rewinds it so
   * the check reads from the prefix, with a maximum of 10.
   */
  private def available(length: Int, dataBytes: Int): Either[String, Boolean] = {
    val buffer = ByteBuffer.allocate(4 + dataBytes).putInt(length)
    buffer.rewind()
    ByteBufferUtils.prefixedDataAvailable(buffer, 4, 10)
  }

  @Test def prefixedDataAvailableTellsErrorsIncompleteAndComplete(): Unit = {
    // Three bytes cannot hold a 4-byte prefix, so the data is incomplete rather than an error.
    assertEquals(Right(false), ByteBufferUtils.prefixedDataAvailable(ByteBuffer.allocate(3), 4, 10))
    assertEquals(Right(false), available(5, 4))
    assertEquals(Right(true), available(5, 5))
    // A zero length is an error named after the prefix, while 11 exceeds the maximum of 10.
    assertEquals(Left("prefixLength: 4"), available(0, 5))
    assertEquals(Left("dataLength: 11"), available(11, 11))
  }

  @Test def httpDataAvailableRefusesOverMax(): Unit = {
    // Exactly the maximum passes and one byte more is refused.
    assertEquals(Right(true), ByteBufferUtils.httpDataAvailable(ByteBuffer.allocate(10), 10))
    assertTrue(ByteBufferUtils.httpDataAvailable(ByteBuffer.allocate(11), 10).isLeft)
  }

  @Test def ipToStringDropsSlashAndPort(): Unit = {
    assertEquals("127.0.0.1", IpUtil.ipToString(new InetSocketAddress("127.0.0.1", 80)))
    assertEquals("0:0:0:0:0:0:0:1", IpUtil.ipToString(new InetSocketAddress("::1", 80)))
    assertEquals("localhost", IpUtil.ipToString(new SocketAddress { override def toString = "/localhost" }))
    // A null address gives an empty string.
    assertEquals("", IpUtil.ipToString(null))
  }
}
