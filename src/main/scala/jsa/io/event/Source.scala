/*
 * Bundles the channel, session and message that MessageListener reads to send one message, with a
 * factory apply.
 */
package jsa.io.event

import jsa.io.session.IoChannel
import jsa.io.session.IoSession
import jsa.io.message.Message

object Source {
  def apply[T](channel : IoChannel, session: IoSession, msg: Message[T]) = new Source(channel, session, msg)
}

class Source[T](val channel : IoChannel, val session: IoSession, val msg: Message[T])
