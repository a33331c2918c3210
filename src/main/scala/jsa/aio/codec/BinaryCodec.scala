/*
 * Frames messages as a 4-byte length, a 2-byte command length, the UTF-8 command and the payload.
 * decode flips the buffer it is given, prepends any tail saved in the session under
 * RemainBufferKey, then extracts frames one after another. A trailing incomplete frame is saved
 * back into the session for the next call. encode writes the same layout, or just the raw bytes of
 * a String payload when the command is null or empty.
 */
package jsa.aio.codec

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

import jsa.aio.utils.ByteBufferUtils
import jsa.io.codec.ICodec
import jsa.io.handle.CurrentHandler
import jsa.io.message.Message
import jsa.io.session.IoSession

class BinaryCodec extends ICodec {
  /**
    * 转换成message, 4个字节的包长度 + 2个字节的cmd长度 + cmd + 数据
    */
  override def decode[T](byteBuffer: ByteBuffer, session: IoSession): List[Message[T]] = {
    // 上次解码剩余的字节拼接在本次数据之前
    byteBuffer.flip()
    // removeAttribute both reads and clears the saved tail, so it is prepended only once; 3 saved
    // bytes plus 10 new ones give a 13-byte buffer.
    val buffer = session.removeAttribute(RemainBufferKey) match {
      case None => byteBuffer
      case Some(value) =>
        val tmp = value.asInstanceOf[Array[Byte]]
        val bytes = new Array[Byte](byteBuffer.remaining())
        byteBuffer.get(bytes)
        val remainBuf = ByteBuffer.allocate(tmp.length + bytes.length)
        remainBuf.put(tmp).put(bytes)
        // Position back to 0 so the combined bytes are read from their start.
        remainBuf.rewind()
        remainBuf
    }
    /**
      * 判断结果中 粘包策略
      */
    def loopMessage(byteBuffer:ByteBuffer, initMessage: List[Message[T]]): List[Message[T]] = {
      // As used here, Left ends decoding on an error, Right(false) keeps the bytes for later, and
      // Right(true) reads one frame.
      ByteBufferUtils.prefixedDataAvailable(byteBuffer, 4, getMaxDataSize()) match {
        case Left(e) =>
          byteBuffer.rewind()
          // The buffer is rewound before the handler sees it; the session closes only if the
          // handler returns true, and the call returns an empty list.
          if (CurrentHandler.codecExceptionClose(session, e, byteBuffer)) session.close(true)
          List.empty[Message[T]]
        case Right(false) =>
          // 数据积累
          /**
            * 当数据包不完整时, 把剩余字节存入 session,
            * 下一次解码时拼接在新数据之前
            */
          if (byteBuffer.hasRemaining) {
            val bytes: Array[Byte] = new Array[Byte](byteBuffer.remaining())
            byteBuffer.get(bytes)
            session.setAttribute(RemainBufferKey, bytes)
          }
          initMessage
        case Right(true) =>
          val length = byteBuffer.getInt
          // The length counts the 2-byte command length, the command and the data, but not its own
          // 4 bytes; below 2, cmdLen becomes -1 and the frame is rejected.
          val cmdLen: Short = if (length >= 2) byteBuffer.getShort else -1
          // With length 10 and cmdLen 3 the payload is 10 - 3 - 2 = 5 bytes; a cmdLen of 9 exceeds
          // 8 and closes the session.
          if (cmdLen < 0 || cmdLen > length - 2) {
            session.close(true)
            List.empty[Message[T]]
          } else {
            val cmdBytes = new Array[Byte](cmdLen.toInt)
            byteBuffer.get(cmdBytes)
            val cmd = new String(cmdBytes, "UTF-8")
            val bytes = new Array[Byte](length - cmdLen - 2)
            byteBuffer.get(bytes)
            // 长度=2+cmd长度+数据长度
            val msg = new Message(cmd, bytes).asInstanceOf[Message[T]]
            // Appending keeps messages in arrival order.
            val messages = initMessage ::: List(msg)
            // 如果没有剩余字节了, 返回已经组装的消息
            if (!byteBuffer.hasRemaining) messages else {
              // 重新封装剩余字节, 再次循环
              val tmp = new Array[Byte](byteBuffer.remaining())
              byteBuffer.get(tmp, 0, tmp.length)
              val buffer = ByteBuffer.wrap(tmp)
              loopMessage(buffer, messages)
            }
          }
      }
    }
    loopMessage(buffer, Nil)
  }

  /**
    * 协议⬇
    * 包总长度 + cmd长度 + cmd + 数据
    * 4个字节 + 2个字节 + 不定个字节 + ..
    */
  override def encode[T](msg: Message[T], session: IoSession): ByteBuffer = {
    // Without a command the data must be a String, encoded with the platform default charset and
    // sent with no header.
    if (msg.cmd == null || msg.cmd.equals("")){
      val bytes: Array[Byte] = msg.data.asInstanceOf[String].getBytes
      val buffer: ByteBuffer = ByteBuffer.allocate(bytes.length)
      buffer.put(bytes)
      buffer.flip
      buffer
    } else {
      // Null data encodes as an empty payload.
      val bytes = if (msg.data != null) msg.data.asInstanceOf[Array[Byte]] else new Array[Byte](0)
      val cmdBytes = try {
        msg.cmd.getBytes("UTF-8")
      } catch {
        case _: UnsupportedEncodingException =>
          new Array[Byte](0)
      }
      // For command "ab" and 3 data bytes, capacity is 4 + 3 + 2 + 2 = 11 and the length field
      // holds 7.
      val capacity = 4 + bytes.length + 2 + cmdBytes.length
      val buffer = ByteBuffer.allocate(capacity)
      buffer.putInt(capacity - 4).putShort(cmdBytes.length.toShort).put(cmdBytes).put(bytes)
      buffer.flip
      buffer
    }
  }

  /**
   * Frame size limit handed to prefixedDataAvailable; subclasses can override it.
   */
  protected def getMaxDataSize(): Int = 65536
}
