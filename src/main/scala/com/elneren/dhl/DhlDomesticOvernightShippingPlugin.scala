/*
 * A Spring component that offers a flat-priced shipping option for US addresses only, replacing
 * the parent's rate-table pricing with a fixed charge.
 */
package com.elneren.dhl

import java.io.OutputStream

import com.pj.bean.{Money, OrderItem, Address, Order}
import java.util
import com.elneren.Config
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class DhlDomesticOvernightShippingPlugin extends PriceBasedShippingPlugin("shipping.dhl.domestic.overnight") {
  @Autowired private var pdfCreator: PdfCreator = null

  name = "DHL Domestic Overnight Shipping Plugin"

  override def canShipTo(addr: Address, items: util.List[OrderItem]): Boolean = addr.getCountry.getCode == "US"

  override def labels(orders: util.List[Order], out: OutputStream) {
    pdfCreator.writeDhlLabels(orders, out, true)
  }

  /**
   * Returns 4000 pence in the configured currency for any address and items, so per-product fixed
   * shipping and rate tables are not applied.
   */
  override def price(addr: Address, items: util.List[OrderItem]): Money = Money.fromPence(4000, Config.currency)
}
