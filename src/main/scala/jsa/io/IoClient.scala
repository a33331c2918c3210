package jsa.io

import jsa.io.codec.{CurrentCodec, ICodec}
import jsa.io.handle.{CurrentHandler, IActionHandler}
import jsa.io.session.{IoChannel, IoSession}

/**
 * 客户端: the codec and handler it creates are registered globally when the client is created.
 */
trait IoClient {

  CurrentCodec.register(createCodec())
  CurrentHandler.register(createActionHandler)

  def createCodec(): ICodec

  def createActionHandler: IActionHandler

  def createSession(channel: IoChannel): IoSession
}
