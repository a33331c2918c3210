/*
 * Tests TcpActionHandler.execute. When an actor is supplied, the task runs on that actor and the
 * task's exception reaches exceptionCaught. When no actor is supplied, the exception propagates to
 * the caller.
 */
package jsa.aio.handler

import org.junit.Assert._
import org.junit.Test

import jsa.RecordingHandler
import jsa.core.actor.IActor
import jsa.io.message.Message
import jsa.io.session.IoSession
import jsa.udp.session.UdpSession

class TcpActionHandlerTest {

  /**
   * The session is only passed through to the handlers, so no real channel is needed.
   */
  private val session = new UdpSession(null)
  private val msg = new Message("cmd", "data".getBytes)
  private val fail = (_: IoSession, _: Message[Array[Byte]]) => throw new IllegalStateException("boom")

  private val handler = new RecordingHandler with TcpActionHandler {
    // The first function chooses the actor for a session and message; fail is the handler that
    // runs.
    def handle(actor: Option[IActor]): Unit = execute[Array[Byte]]((_, _) => actor, fail)(session, msg)
  }

  @Test def actorRunsTheTaskAndReportsItsException(): Unit = {
    var ran = false
    handler.handle(Some(new IActor {
      override def execute(task: Runnable): Unit = { ran = true; task.run() }
    }))
    assertTrue(ran)
    // The session is not in SessionManager, so the recording handler labels it "client".
    handler.await("client exception java.lang.IllegalStateException: boom")
  }

  @Test(expected = classOf[IllegalStateException])
  def withoutActorTheExceptionReachesTheCaller(): Unit = handler.handle(None)
}
