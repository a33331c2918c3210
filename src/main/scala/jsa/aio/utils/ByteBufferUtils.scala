/*
 * Checks whether a buffer holds a whole frame before decoding: prefixedDataAvailable reads a 1, 2
 * or 4 byte length prefix and compares it with the bytes held, while httpDataAvailable only caps
 * total size. Errors come back as Left and completeness as Right.
 */
package jsa.aio.utils

import java.nio.ByteBuffer

object ByteBufferUtils {

  /**
    *
    * @param prefixLength 前缀长度
    * @return Left(错误信息) 或 Right(数据是否完整)
    */
  def prefixedDataAvailable(byteBuffer: ByteBuffer, prefixLength: Int, maxDataLength: Int): Either[String, Boolean] = {
    // Too few bytes for the prefix means waiting for more, not an error.
    if (byteBuffer.remaining < prefixLength) return Right(false)

    // Any other prefix length throws a MatchError.
    val dataLength: Int = prefixLength match {
      case 1 => getUnsigned(byteBuffer)
      case 2 => getUnsignedShort(byteBuffer)
      case 4 => byteBuffer.getInt()
    }

    if (dataLength == 0) return Left("prefixLength: " + prefixLength)

    if (dataLength < 0 || dataLength > maxDataLength) return Left("dataLength: " + dataLength)

    // Sets the position back to zero, undoing the prefix read.
    byteBuffer.rewind()

    // Prefix 2 holding 10 with 12 bytes gives 12 - 2 >= 10, so true.
    Right(byteBuffer.remaining - prefixLength >= dataLength)
  }

  def httpDataAvailable(byteBuffer: ByteBuffer, maxDataLength: Int): Either[String, Boolean] = {
    if (byteBuffer.remaining()>maxDataLength) return Left("dataLength: " + byteBuffer.remaining()+",over "+maxDataLength)
    byteBuffer.rewind()
    Right(true)
  }

  private def getUnsigned(byteBuffer: ByteBuffer): Short = (byteBuffer.get & 0xff).toShort

  private def getUnsignedShort(byteBuffer: ByteBuffer): Int = byteBuffer.getShort() & 0xffff

}
