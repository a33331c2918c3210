/*
 * Implicit conversions let an IoChannel stand in for an AsynchronousSocketChannel or a
 * DatagramChannel by returning its channel or udpChannel field.
 */
package jsa.io.utils

import java.nio.channels.{AsynchronousSocketChannel, DatagramChannel}

import jsa.io.session.IoChannel

object ChannelUtils {

  implicit def channelToSocketChannel(jsaChannel: IoChannel): AsynchronousSocketChannel = jsaChannel.channel

  implicit def channelToDatagramChannel(jsaChannel: IoChannel): DatagramChannel = jsaChannel.udpChannel

}
