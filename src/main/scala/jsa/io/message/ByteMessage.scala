/*
 * Binary message: a short command code plus payload bytes, kept as a Message whose cmd is the
 * code's decimal text.
 */
package jsa.io.message

import java.nio.ByteBuffer

object ByteMessage {

  def apply(cmd: Short, bytes: Array[Byte]) = new ByteMessage(cmd, bytes)

  /**
   * 在模式匹配中接收“ByteBuffer”并将其转换为“ByteMessage”
   */
  def unapply(bb: ByteBuffer): Option[(Short, Array[Byte])] = {
    // Reads two bytes as the command and the rest as payload, leaving the buffer empty.
    val cmd = bb.getShort
    val bytes = new Array[Byte](bb.remaining)
    bb.get(bytes)
    Some(cmd, bytes)
  }
}

/**
 * 字节消息
 * @param cmd
 * @param data
 */
class ByteMessage(cmd: Short, override val data: Array[Byte]) extends Message[Array[Byte]](cmd.toString, data)
