/*
 * Checks the prices the shipping plug-ins quote, and how rate tables are chosen and read. The
 * companion object parses order-file text into an order with one package and quotes that package's
 * items; LabelsTest reuses its order helper. withTables points the configuration folder at a
 * temporary copy holding given CSV tables. Tests quote inside it through a context started there
 * rather than through ctx.
 */
package com.elneren.dhl

import java.io.StringReader
import java.nio.file.{Files, Paths}
import java.util.Properties

import com.pj.bean.Order
import com.pj.model.ProductQuery
import com.pj.plugin.ShippingPluginAdapter
import example.ShippingHost
import org.junit.Assert._
import org.junit.Test
import org.springframework.context.support.GenericApplicationContext

object QuoteTest {
  val catalog = new ProductQuery(Seq(
    "1,Mug,1000,0.4 KG,true,,",
    "2,Skillet,4000,6 LB,true,USD 5.00,CA:USD 12.00;GB:USD 9.00",
    "3,Gift Card,2500,,false,USD 1.00,"))

  /** An order as the example reads it from its file. */
  def order(lines: String, catalog: ProductQuery = catalog): Order = {
    val props = new Properties
    props.load(new StringReader(lines))
    ShippingHost.order(props, catalog)
  }

  def plugin(ctx: GenericApplicationContext, id: String): ShippingPluginAdapter =
    // get throws if no plug-in has that id.
    ShippingHost.plugins(ctx).find(_.id == id).get

  /** The plug-in's price in pence, or None where it does not ship. */
  def quote(ctx: GenericApplicationContext, id: String, o: Order): Option[Int] = {
    // Only the first package's items are quoted.
    val (p, address, items) = (plugin(ctx, id), o.getShippingAddress, o.getPackages.get(0).getOrderItems)
    if (p.canShipTo(address, items)) Some(p.price(address, items).getPence) else None
  }

  /** Runs body with the configuration folder holding conf's files and these rate tables. */
  def withTables[T](tables: (String, String)*)(body: => T): T = {
    val dir = Files.createTempDirectory("conf")
    // The conf folder is read relative to the working directory.
    for (f <- Seq("max.properties", "sig.jpg")) Files.copy(Paths.get("conf", f), dir.resolve(f))
    for ((name, rows) <- tables) Files.write(dir.resolve(name), rows.getBytes)
    val key = "com.elneren.configuration.dir"
    val old = System.getProperty(key)
    // The property is restored after body, also when body throws, so later tests see the old
    // folder.
    System.setProperty(key, dir.toString)
    try body finally System.setProperty(key, old)
  }
}

class QuoteTest {
  import QuoteTest._

  private val ctx = ShippingHost.start(catalog)
  /**
   * us holds 2 Mugs, 1 Skillet and 3 Gift Cards, and canada holds 2 Skillets.
   */
  private val us = order("country.code=US\nregion.code=IL\nitems=1:2,2:1,3:3")
  private val canada = order("country.code=CA\nregion.code=QC\nitems=2:2")

  @Test def domesticPriceBased(): Unit = {
    // fixed 500 + 3 x 100, and the table's 1200 for the 6000 of items with shipping applied
    assertEquals(Some(2000), quote(ctx, "shipping.dhl.domestic.price-based", us))
    assertEquals(None, quote(ctx, "shipping.dhl.domestic.price-based", canada))
    // 20000 is past the last half-open range: 15% of it
    assertEquals(Some(3000), quote(ctx, "shipping.dhl.domestic.price-based", order("country.code=US\nitems=1:20")))
  }

  @Test def intlPriceBasedTakesTheCountryFeeAndTable(): Unit = {
    // The international plug-in does not quote the US order.
    assertEquals(None, quote(ctx, "shipping.dhl.intl.price-based", us))
    // 2 x 1200 by country instead of 2 x 500, and 1200 from the default table for 8000
    assertEquals(Some(3600), quote(ctx, "shipping.dhl.intl.price-based", canada))
    // With flat tables of 1 and 2 pence the CA one wins, giving 2 × 1200 + 2 = 2402.
    withTables("dhl-fixed-shipping.csv" -> "0,100000,1", "dhl-fixed-shipping.CA.csv" -> "0,100000,2") {
      assertEquals(Some(2402), quote(ShippingHost.start(catalog), "shipping.dhl.intl.price-based", canada))
    }
  }

  @Test def overnightIsFlatAndDomestic(): Unit = {
    assertEquals(Some(4000), quote(ctx, "shipping.dhl.domestic.overnight", us))
    // The UPS overnight rate is 5000 where DHL's is 4000.
    assertEquals(Some(5000), quote(ctx, "shipping.ups.domestic.overnight", us))
    assertEquals(None, quote(ctx, "shipping.dhl.domestic.overnight", canada))
    assertEquals(None, quote(ctx, "shipping.ups.domestic.overnight", canada))
  }

  @Test def tablesGoFromRegionToCountryToDefault(): Unit = {
    val cards = new ProductQuery(Seq("1,Gift Card,2500,,false,,"))
    def rate(address: String) = quote(ShippingHost.start(cards), "shipping.dhl.intl.price-based", order(address + "\nitems=1:1", cards))
    // The Gift Card has no shipping applied, so the tables see 0, which lies in 0 to 10.
    withTables("dhl-fixed-shipping.csv" -> "0,10,1", "dhl-fixed-shipping.CA.csv" -> "0,10,2", "dhl-fixed-shipping.CA.QC.csv" -> "0,10,3") {
      assertEquals(Some(3), rate("country.code=CA\nregion.code=QC"))
      assertEquals(Some(2), rate("country.code=CA\nregion.code=ON"))
      assertEquals(Some(2), rate("country.code=CA"))
      // GB has no table of its own, so QC does not select the CA.QC table and the default applies.
      assertEquals(Some(1), rate("country.code=GB\nregion.code=QC"))
    }
    withTables() {
      // With no tables at all, quoting must throw.
      try { rate("country.code=CA"); fail("no table") }
      catch { case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.startsWith("No matching rate table")) }
    }
  }

  @Test def rateTableSortsRowsAndHalfOpensRanges(): Unit = {
    val file = Files.createTempFile("rates", ".csv")
    // Rows are given out of order, and rates come back sorted by min.
    Files.write(file, "5,10,8\n0,5,6\n".getBytes)
    val table = RateTable(None, None, file.toString)
    assertEquals(Seq(0, 5), table.rates.map(_.min))
    // Ranges are half-open: 4 falls in [0,5) at 6, 5 and 9 fall in [5,10) at 8, and 10 lies past
    // the last range.
    assertEquals(Seq(Some(6), Some(8), Some(8), None), Seq(4, 5, 9, 10).map(table.rate))
  }
}
