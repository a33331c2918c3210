/*
 * Starts the next asynchronous write of a WriteObject's remaining bytes. One shared
 * WriteCompletionHandler receives every completion, and nothing is written once the session is
 * closed or the channel is shut.
 */
package jsa.aio.io.write

import java.util.concurrent.TimeUnit

import jsa.aio.io.WriteCompletionHandler
import jsa.aio.session.TcpSession

object PendingWriter {
  private val writer = new WriteCompletionHandler
  
  def pendingWrite(wo:WriteObject) {
    val session = wo.session.asInstanceOf[TcpSession]
    val channel = session.channel.channel
    if(!session.isClosed && channel.isOpen) {
      if(session.writeTimeout > 0) {
        channel.write(wo.data, session.writeTimeout, TimeUnit.SECONDS, session, writer)
      } else {
        channel.write(wo.data, session, writer)
      }
    }
  }
}
