/*
 * Base class for shipping plugins that price an order in two parts. After Spring injection, init
 * loads one RateTable for each dhl-fixed-shipping CSV file in the config directory, keyed by codes
 * taken from the file name. price then adds per-product fixed charges from product attributes to a
 * band charge from the table that best matches the address, with the band picked by the value of
 * shipping-applied items.
 */
package com.elneren.dhl

import java.io.{File, FilenameFilter}

import com.elneren.Config
import com.elneren.util.Logger
import com.pj.attribute.CountryCurrency
import com.pj.bean._
import com.pj.model.ProductQuery
import com.pj.plugin.ShippingPluginAdapter
import java.util
import java.util.regex.Pattern
import javax.annotation.PostConstruct
import org.springframework.beans.factory.annotation.Autowired

import scala.collection.JavaConversions._

abstract class PriceBasedShippingPlugin(id: String) extends ShippingPluginAdapter(id) with Logger {

  @Autowired private var productQuery: ProductQuery = null
  private var tables: Seq[RateTable] = Nil

  @PostConstruct
  def init(): Unit = {
    // Matches dhl-fixed-shipping.csv, dhl-fixed-shipping.US.csv or dhl-fixed-shipping.US.CA.csv;
    // groups 2 and 4 hold the first and second two-letter codes.
    val pattern = Pattern.compile("^dhl-fixed-shipping(\\.(\\p{Alpha}{2}))?(\\.(\\p{Alpha}{2}))?\\.csv$")
    val dir = new File(Config.configDir)
    tables = dir.list(new FilenameFilter {
      def accept(file: File, name: String): Boolean = pattern.matcher(name).matches()
    }).map((n: String) => {
      val m = pattern.matcher(n)
      if (m.matches()) {
        var country: Option[String] = None
        var region: Option[String] = None
        // With one code, the first group takes it, so group 4 is set only together with group 2:
        // .US gives country US, .US.CA adds region CA, and no code gives the default table.
        if (m.group(4) == null) {
          if (m.group(2) != null) country = Some(m.group(2))
        }
        else {
          country = Some(m.group(2))
          region = Some(m.group(4))
        }
        val f = new File(dir, n)
        RateTable(country, region, f.getAbsolutePath)
      }
      else {
        error("Unexpected result")
      }
    })
  }

  override def price(addr: Address, items: util.List[OrderItem]): Money = {
    // First calculate shipping for fixed shipping items
    var fixedAmount = Money.zero
    for (i <- items) {
      val p = productQuery.findProductByUnit(i.getUnit.getId)
      var foundFixedShippingForCountry = false
      // First look for country specific shipping
      for (v <- p.attributes("fixed_shipping_price_by_country")) {
        val cc = CountryCurrency.fromString(v.getValue)
        if (cc.getCountryCode == addr.getCountry.getCode) {
          val m = cc.getAmount.asMoney.times(i.getQuantity)
          fixedAmount = fixedAmount.plus(m)
          foundFixedShippingForCountry = true
        }
      }
      // If no country specific price was found, use the generic fixed shipping price
      if (!foundFixedShippingForCountry && p.hasAttribute("fixed_shipping_price")) {
        val v = p.attribute("fixed_shipping_price")
        val cae = new CurrencyAmountEditor()
        cae.setAsText(v.getValue)
        var m = new Money(cae.getValue.asInstanceOf[CurrencyAmount])
        m = m.times(i.getQuantity)
        fixedAmount = fixedAmount.plus(m)
      }
    }

    // The band charge is added on top, e.g. 2 units at a 300-pence country price plus a 700-pence
    // band give 1300 pence.
    val amount = calculateFixedShipping(items, addr, 1)
    fixedAmount.plus(amount)
  }

  override def labelMimeType(): String = "application/pdf"
  override def labelExtension(): String = "pdf"

  /**
   * Tries a table for the exact country and region, then the country-only table, then the default
   * with neither code; matching is exact, so file-name codes must have the same case that getCode
   * returns.
   */
  private def findTable(country: String, region: Option[String]): RateTable = {
    for (t <- tables) {
      if (t.country == Some(country) && t.region == region) return t
    }
    for (t <- tables) {
      if (t.country == Some(country) && t.region == None) return t
    }
    for (t<- tables) {
      if (t.country == None && t.region == None) return t
    }
    error(String.format("No matching rate table for %s %s", country, region))
  }

  private def calculateFixedShipping(items: util.List[OrderItem], shipAddr: Address, warehouseId: Int): Money = {
    val country: Country = shipAddr.country
    val region: Region = shipAddr.region
    val t = if (region == null) findTable(country.getCode, None) else findTable(country.getCode, Some(region.getAbbreviation))
    log.debug("Found rate table: " + t)
    // Total value of the items that shipping applies to
    val shippingTotal: Money = getShippingTotal(items)
    val amt = shippingTotal.getPence
    // The first band with min <= total < max wins; with a band 0,5000,700, a total of 4999 pence
    // gives 700, while 5000 falls outside that band.
    for (r <- t.rates) {
      if (r.min <= amt && amt < r.max) return Money.fromPence(r.rate, Config.currency)
    }
    val regionName: String = if (region == null) "null" else region.getName
    log.warn(String.format("Could not find a valid shipping price for order: [shipping total=%s] [country=%s] [region=%s]", shippingTotal, country.getName, regionName))
    log.warn("Reverting to flat 15% shipping price")
    // If no band matches, the charge falls back to 15% of the shipping total.
    shippingTotal.times("0.15")
  }

  private def getShippingTotal(items: util.List[OrderItem]): Money = {
    var total: Money = Money.zero
    for (i <- items) {
      val p: Product = productQuery.findProductByUnit(i.getUnit.getId)
      if (p.isShippingApplied) {
        total = total.plus(i.getPricePerUnit.asMoney.times(i.getQuantity))
      }
    }
    return total
  }
}
