/*
 * Callback interface for session lifecycle, message traffic and errors; read and write exceptions
 * default to doing nothing, and every other callback must be implemented.
 */
package jsa.io.handle

import jsa.io.session.IoSession
import jsa.io.message.Message
import java.nio.ByteBuffer

/**
 * 等同于MINA的IoHandler
 */
trait IActionHandler {

  def sessionCreated(session : IoSession)

  def sessionIdle(session : IoSession)

  def sessionClosed(session : IoSession)

  def messageReceived[T](session : IoSession, msg : Message[T])

  def messageSent[T](session : IoSession, msg : Message[T])

  def readException(session : IoSession){}

  def writeException(session : IoSession){}

  def exceptionCaught[T](session : IoSession, msg : Option[Message[T]], cause: Throwable)

  /**
   * Returns true by default, whatever the error text or buffer.
   */
  def codecExceptionClose(session : IoSession, errorMessage : String, byteBuffer : ByteBuffer) = true
}
