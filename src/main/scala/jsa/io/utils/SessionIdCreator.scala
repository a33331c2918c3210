/*
 * Hands out session ids from one atomic counter, starting at 0.
 */
package jsa.io.utils

import java.util.concurrent.atomic.AtomicLong

object SessionIdCreator {

  private val idCreator = new AtomicLong()

  def createId(): Long = idCreator.getAndIncrement

}
