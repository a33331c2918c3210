/*
 * Holds a pending write's buffer and message plus two counters. Reading attempt or slowly
 * increments and returns that count, while unblock and unSlowly decrement it, stopping at zero.
 */
package jsa.aio.io.write

import java.nio.ByteBuffer

import jsa.io.message.Message
import jsa.io.session.IoSession

class WriteObject(val session:IoSession, val data:ByteBuffer, val msg:Message[_]) {
  private var _attempt = 0
  def attempt = {
    _attempt += 1
    _attempt
  }
  def unblock = if(_attempt > 0) _attempt -= 1
  
  private var _slowlyTimes = 0
  def slowly = {
    _slowlyTimes += 1
    _slowlyTimes
  }
  def unSlowly = if(_slowlyTimes > 0) _slowlyTimes -= 1
  
}
