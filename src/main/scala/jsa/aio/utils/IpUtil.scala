package jsa.aio.utils

import java.net.SocketAddress

object IpUtil {

  def ipToString(ip: SocketAddress): String = {
    if (ip != null) {
      val temp = ip.toString
      val address = if (temp.startsWith("/")) temp.substring(1) else temp
      // the port follows the last colon; an IPv6 address stands in brackets before it
      val i = address.lastIndexOf(":")
      if (i > 0) address.substring(0, i).stripPrefix("[").stripSuffix("]") else address
    } else {
      ""
    }
  }

}
