// Stand-in for the shop's country price attribute (the shop that loads the plug-ins can't be had here).
package com.pj.attribute

import com.pj.bean.CurrencyAmount

import scala.beans.BeanProperty

class CountryCurrency(@BeanProperty val countryCode: String, @BeanProperty val amount: CurrencyAmount)

object CountryCurrency {
  /** Reads a value such as "CA:USD 6.00". */
  def fromString(value: String): CountryCurrency = {
    val Array(country, amount) = value.split(":", 2)
    new CountryCurrency(country.trim, CurrencyAmount.parse(amount))
  }
}
