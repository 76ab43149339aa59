/*
 * A Spring component for US-only shipping that keeps the parent's pricing: per-product fixed
 * shipping plus a rate-table charge based on order value.
 */
package com.elneren.dhl

import java.io.OutputStream

import com.pj.bean.{OrderItem, Address, Order}
import java.util
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class DhlDomesticPriceBasedShippingPlugin extends PriceBasedShippingPlugin("shipping.dhl.domestic.price-based") {
  @Autowired private var pdfCreator: PdfCreator = null

  name = "DHL Domestic Price Based Shipping Plugin"

  /**
   * Only addresses whose country code is exactly US qualify; the region is not checked.
   */
  override def canShipTo(addr: Address, items: util.List[OrderItem]): Boolean = addr.getCountry.getCode == "US"

  override def labels(orders: util.List[Order], out: OutputStream) {
    pdfCreator.writeDhlLabels(orders, out, true)
  }
}
