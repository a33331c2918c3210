/*
 * Routes session lifecycle, message and error events to one process-wide IActionHandler, so
 * callers need no handler reference of their own. Each method hands its arguments unchanged to the
 * same-named method of whichever handler register stored last.
 */
package jsa.io.handle

import jsa.io.session.IoSession
import jsa.io.message.Message
import java.nio.ByteBuffer

/**
 * 系统中只允许有一个IActionHandler，通过CurrentHandler.register进行注册，默认会发送给注册的IActionHandler对象
 */
object CurrentHandler {

  /**
   * Null until register runs, so every forwarding method below throws NullPointerException before
   * that; a later register replaces the earlier handler.
   */
  private var _handler : IActionHandler = _

  /**
   * 注册一个IActionHandler实例
   * @param handler
   */
  def register(handler : IActionHandler){
    _handler = handler
  }

  def sessionCreated(session : IoSession) {
    _handler.sessionCreated(session)
  }

  def sessionIdle(session : IoSession) {
    _handler.sessionIdle(session)
  }

  def sessionClosed(session : IoSession) {
    _handler.sessionClosed(session)
  }

  /**
   * The type parameter T only carries the message's payload type through; nothing here constrains
   * or inspects it.
   */
  def messageReceived[T](session : IoSession, msg : Message[T]) {
    _handler.messageReceived(session, msg)
  }

  def messageSent[T](session : IoSession, msg : Message[T]) {
    _handler.messageSent(session, msg)
  }

  def readException(session : IoSession) {
    _handler.readException(session)
  }

  def writeException(session : IoSession) {
    _handler.writeException(session)
  }

  /**
   * The Option lets callers report an error with or without a message.
   */
  def exceptionCaught[T](session : IoSession, msg : Option[Message[T]], cause: Throwable){
    _handler.exceptionCaught(session, msg, cause)
  }

  /**
   * This is the only method declared with "=", so it returns whatever the handler's
   * codecExceptionClose returns instead of Unit.
   */
  def codecExceptionClose(session : IoSession, errorMessage : String, byteBuffer : ByteBuffer) = {
    _handler.codecExceptionClose(session, errorMessage, byteBuffer)
  }
}
