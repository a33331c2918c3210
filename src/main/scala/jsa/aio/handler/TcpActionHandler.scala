/*
 * Wraps message callbacks so each runs on an actor picked per session and message, or inline when
 * none is picked.
 */
package jsa.aio.handler

import jsa.core.actor.IActor
import jsa.io.handle.IActionHandler
import jsa.io.message.Message
import jsa.io.session.IoSession

trait TcpActionHandler extends IActionHandler {
  
  /**
   * Only the actor path catches exceptions from p and passes them to exceptionCaught; inline, they
   * reach the caller.
   */
  protected def execute[T](f:(IoSession, Message[T]) => Option[IActor], p:(IoSession, Message[T]) => Unit):(IoSession, Message[T]) => Unit = {
    (session:IoSession, msg:Message[T]) => {
      f(session, msg) match {
        case Some(actor) =>
          actor.execute(new Runnable { //run p on the selected actor
            override def run() {
              try {
                p(session, msg)
              } catch {
                case e:Exception =>
                  exceptionCaught(session, Some(msg), e)
              } 
            }
          })
        case None => p(session, msg)
      }
    }
  }
  
}
