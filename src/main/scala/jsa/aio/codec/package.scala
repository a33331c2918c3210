/*
 * Session attribute keys and the CRLF line ending shared by codecs.
 */
package jsa.aio

package object codec {
  /**
    * 沾包时用此key存储剩余字节, 只存储粘包剩余的字节
    */
  val RemainBufferKey = "_@#_Remain_buf_key_#@_"

  val RequestKey = "_@#_Request_Byte_key_#@_"
  val CRLF: String = "\r\n"
}
