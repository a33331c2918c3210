/*
 * Sends each event's message as a UDP datagram to its session's remote address.
 */
package jsa.io.event

import jsa.core.event.{Event, EventListener}
import jsa.io.utils.ChannelUtils
import jsa.io.codec.CurrentCodec

/**
 * 消息监听器（异步发送消息）
 */
class MessageListener[T] extends EventListener[Source[T]]{

  override def onEvent(event: Event[Source[T]]) {
    val channel = event.data.channel
    val message = event.data.msg
    val session = event.data.session
    // CurrentCodec.register must have run first; until then its codec field is null.
    ChannelUtils.channelToDatagramChannel(channel).send(CurrentCodec.encode(message, session) , session.remoteAddress)
  }
}
