/*
 * Loads a banded rate table from a CSV file and looks up the rate for an amount.
 */
package com.elneren.dhl

import java.io.{FileReader, BufferedReader}

case class RateTable(country: Option[String], region: Option[String], rates: Seq[Rate]) {
  def rate(amount: Int): Option[Int] = {
    for (r <- rates) {
      // Upper bound is exclusive, so adjacent ranges like Rate(2, 5, 6) and Rate(5, 10, 8) don't overlap
      if (r.min <= amount && amount < r.max) return Some(r.rate)
    }
    return None
  }
}

object RateTable {
  /**
   * Each line must hold three comma-separated integers, min,max,rate; a header or blank line makes
   * toInt fail. Bands are sorted by min, and the reader is closed even when parsing fails.
   */
  def apply(country: Option[String], region: Option[String], filename: String): RateTable = {
    val rates = scala.collection.mutable.Buffer[Rate]()
    val reader = new BufferedReader(new FileReader(filename))
    try {
      var l = reader.readLine
      while (l != null) {
        val vals = l.split(",")
        val min = vals(0).toInt
        val max = vals(1).toInt
        val rate = vals(2).toInt
        rates += new Rate(min, max, rate)
        l = reader.readLine
      }
    } finally {
      reader.close()
    }
    return new RateTable(country, region, rates.sortWith((f1, f2) => f1.min < f2.min))
  }
}
