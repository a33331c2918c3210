/*
 * Writes one message to a single session, a list of sessions, or every session SessionManager
 * returns, skipping null sessions.
 */
package jsa.aio.utils

import jsa.io.message._
import jsa.io.session._

object MessageUtil {

  def send2one[T](session:IoSession,message:Message[T]): Unit ={
    if (session!=null) session.write(message)
  }

  def send2many[T](sessions:List[IoSession],message:Message[T]): Unit ={
    sessions.foreach(session=>send2one(session,message))
  }

  def send2all[T](message:Message[T])={
    send2many(SessionManager.getSessions,message)
  }

}
