package com.elneren

import java.util.Currency

import com.pj.common.PropertyLoader

/**
 * The plug-ins' configuration: the folder named by the system property
 * com.elneren.configuration.dir, and the currency that max.properties in it names.
 */
object Config {
  def configDir: String = System.getProperty("com.elneren.configuration.dir")

  lazy val currency: Currency =
    Currency.getInstance(PropertyLoader.getProperties(configDir + "/max.properties").getProperty("com.elneren.currency"))
}
