package jsa.io.codec

import java.nio.ByteBuffer
import jsa.io.session.IoSession
import jsa.io.message.Message

/**
 * 消息解码、编码
 */
trait ICodec {

  /**
   * 解码
   * @param buffer
   * @param session
   * @tparam T
   * @return
   */
  def decode[T](buffer : ByteBuffer, session : IoSession) : List[Message[T]]

  /**
   * 编码
   * @param msg
   * @param session
   * @tparam T
   * @return
   */
  def encode[T](msg : Message[T], session : IoSession) : ByteBuffer
}
