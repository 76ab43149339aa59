// Stand-in for the shop's property loader (the shop that loads the plug-ins can't be had here).
package com.pj.common

import java.io.FileInputStream
import java.util.Properties

object PropertyLoader {
  def getProperties(path: String): Properties = {
    val props = new Properties
    val in = new FileInputStream(path)
    try props.load(in) finally in.close()
    props
  }
}
