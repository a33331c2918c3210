package jsa.aio.io

import java.nio.channels._

import jsa.aio.io.write.PendingWriter
import jsa.aio.session.TcpSession
import jsa.io.handle.CurrentHandler
import jsa.io.session.IoSession

class WriteCompletionHandler extends CompletionHandler[Integer, IoSession]{

  override def completed(result:Integer, session:IoSession) {
    val tcpSession = session.asInstanceOf[TcpSession]
    // Sessions without keepAlive close once the head write has no remaining bytes or the queue is
    // empty, and write the rest of the head until then.
    if(!tcpSession.keepAlive) {
      if(tcpSession.writeQueue.size > 0) {
        val wo = tcpSession.writeQueue.peek
        if(wo eq null) {
          session.close(true)
        } else if(!wo.data.hasRemaining) {
          session.close(true)
        } else {
          PendingWriter.pendingWrite(wo)
        }
      } else {
        session.close(true)
      }
    } else if (result < 0) {
      CurrentHandler.writeException(session)
      session.close(true)
    } else {
      val writeQueue = tcpSession.writeQueue
      // The head stays queued until its buffer is drained, then is polled and reported as sent.
      val wo = writeQueue.peek()
      if(wo eq null) {
        tcpSession.pendingWrite()
      } else if (!wo.data.hasRemaining) {//the message has send
        try {
          writeQueue.poll()
          wo.unblock
          CurrentHandler.messageSent(session, wo.msg)
        } finally {
          tcpSession.pendingWrite()
        }
      } else {
        // Writes under 10 bytes raise the attempt count, larger ones lower it; the sixth net short
        // write closes the session.
        if(result < 10){
          if(wo.attempt > 5){
            CurrentHandler.writeException(session)
            session.close(true)
            return
          }
        } else {
          wo.unblock
        }
        //the message is not fully sent yet, write the rest
        PendingWriter.pendingWrite(wo)
      }
    }
  }
  
  override def failed(exc:Throwable, session:IoSession) {
    CurrentHandler.writeException(session)
    session.close(true)
  }
  
  
}
