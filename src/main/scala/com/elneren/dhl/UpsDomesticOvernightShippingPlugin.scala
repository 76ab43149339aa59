/*
 * A Spring component for US-only overnight shipping that keeps the parent's label settings and
 * replaces the calculated price with a flat charge.
 */
package com.elneren.dhl

import java.io.OutputStream

import com.pj.bean.{Money, OrderItem, Address, Order}
import java.util
import com.elneren.Config
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class UpsDomesticOvernightShippingPlugin extends PriceBasedShippingPlugin("shipping.ups.domestic.overnight") {
  @Autowired private var pdfCreator: PdfCreator = null

  name = "UPS Domestic Overnight Shipping Plugin"

  /**
   * Only country code US qualifies; the region is not checked, and the items play no part in the
   * decision.
   */
  override def canShipTo(addr: Address, items: util.List[OrderItem]): Boolean = addr.getCountry.getCode == "US"

  override def labels(orders: util.List[Order], out: OutputStream) {
    pdfCreator.writeDhlLabels(orders, out, true)
  }

  // Flat fee of 5000 pence in the configured currency
  override def price(addr: Address, items: util.List[OrderItem]): Money = Money.fromPence(5000, Config.currency)
}
