package jsa.io.codec

import java.nio.ByteBuffer
import jsa.io.session.IoSession
import jsa.io.message.Message

/**
 * 全局的Codec实现
 */
object CurrentCodec {

  /**
   * Null until register is called, so decode or encode before that throws NullPointerException.
   */
  private var _codec : ICodec = _

  def register(codec : ICodec){
    _codec = codec
  }

  /**
   * 解码
   * @param buffer
   * @param session
   * @tparam T
   * @return
   */
  def decode[T](buffer : ByteBuffer, session : IoSession) : List[Message[T]] = {
    _codec.decode(buffer, session)
  }

  /**
   * 编码
   * @param msg
   * @param session
   * @tparam T
   * @return
   */
  def encode[T](msg : Message[T], session : IoSession) : ByteBuffer = {
    _codec.encode(msg, session)
  }
}
