// Stand-in for the shop's money beans (the shop that loads the plug-ins can't be had here).
package com.pj.bean

import java.beans.PropertyEditorSupport
import java.util.Currency

/** An amount in pence (the currency's smallest unit). Money.zero has no currency until added to. */
class Money(pence: Int, currency: Currency) {
  def this(amount: CurrencyAmount) = this(amount.pence, amount.currency)

  def plus(other: Money): Money = new Money(pence + other.getPence, if (currency == null) other.getCurrency else currency)
  def times(quantity: Int): Money = new Money(pence * quantity, currency)
  /** Multiplies by a decimal factor such as "0.15", rounded half up to the pence. */
  def times(factor: String): Money =
    new Money((BigDecimal(pence) * BigDecimal(factor)).setScale(0, BigDecimal.RoundingMode.HALF_UP).toInt, currency)

  def getPence: Int = pence
  def getAmount: Int = pence
  def getCurrency: Currency = currency

  override def toString: String = new CurrencyAmount(currency, pence).toString
}

object Money {
  val zero = new Money(0, null)
  def fromPence(pence: Int, currency: Currency): Money = new Money(pence, currency)
}

/** A written amount such as "USD 2.50". */
class CurrencyAmount(val currency: Currency, val pence: Int) {
  def asMoney: Money = new Money(this)

  override def toString: String =
    (if (currency == null) "" else currency.getCurrencyCode + " ") +
      BigDecimal(pence, if (currency == null) 2 else currency.getDefaultFractionDigits)
}

object CurrencyAmount {
  def parse(text: String): CurrencyAmount = {
    val Array(code, amount) = text.trim.split("\\s+")
    val currency = Currency.getInstance(code)
    new CurrencyAmount(currency, (BigDecimal(amount) * BigDecimal(10).pow(currency.getDefaultFractionDigits)).toIntExact)
  }
}

class CurrencyAmountEditor extends PropertyEditorSupport {
  override def setAsText(text: String): Unit = setValue(CurrencyAmount.parse(text))
}
