/*
 * Keeps a process-wide concurrent map from peer address to session, so sessions can be looked up
 * by address and closed together.
 */
package jsa.udp.session

import scala.collection.JavaConverters._
import scala.collection.concurrent
import jsa.io.session.IoSession
import java.util.concurrent.ConcurrentHashMap
import java.net.SocketAddress

object UdpSessions {

  val sessions: concurrent.Map[SocketAddress, IoSession] = new ConcurrentHashMap[SocketAddress, IoSession]().asScala

  def getSession(key: SocketAddress) = sessions.get(key)

  def getSessions() = sessions.values.toList

  def putSession(key: SocketAddress, session: IoSession) {
    sessions += (key -> session)
  }

  def removeSession(key: SocketAddress) {
    sessions -= key
  }

  def closeAll() {
    // Takes fresh key snapshots until the map is empty, which also catches sessions added during
    // closing. Remove returns Some only to the caller that took the entry, so this loop closes
    // each entry it takes once.
    while (!sessions.isEmpty) {
      val keys = sessions.keySet.toList
      keys.foreach {
        key =>
          sessions.remove(key) match {
            case Some(s) => s.close(true)
            case _ =>
          }
      }
    }
  }
}
