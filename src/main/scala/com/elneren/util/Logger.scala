/*
 * Gives mixers a commons-logging log named after their runtime class.
 */
package com.elneren.util

import org.apache.commons.logging.{Log, LogFactory}

trait Logger {
  protected lazy val log: Log = LogFactory.getLog(getClass)
}
