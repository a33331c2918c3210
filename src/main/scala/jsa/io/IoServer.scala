package jsa.io

import jsa.io.codec.{CurrentCodec, ICodec}
import jsa.io.handle.{CurrentHandler, IActionHandler}
import jsa.io.session.{IoChannel, IoSession, SessionManager}

/**
 * 服务器端: the codec and handler it creates are registered globally when the server is created.
 */
trait IoServer {

  @volatile private var _shutdown = false

  CurrentCodec.register(createCodec())
  CurrentHandler.register(createActionHandler)

  def createCodec(): ICodec

  def createActionHandler: IActionHandler

  def createSession(channel: IoChannel): IoSession

  def isShutdown: Boolean = _shutdown

  /**
   * The address the server binds to; the default takes every interface.
   */
  protected def getHost(): String = "0.0.0.0"

  /**
   * Marks the server shut down and closes every session in SessionManager.
   */
  def shutdown(): Unit = {
    _shutdown = true
    SessionManager.closeAll()
  }
}
