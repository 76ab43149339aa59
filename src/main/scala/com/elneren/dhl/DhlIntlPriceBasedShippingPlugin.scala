/*
 * A Spring component for shipping outside the US, priced by the parent's per-product fixed
 * shipping plus a rate-table lookup.
 */
package com.elneren.dhl

import java.io.OutputStream

import com.pj.bean.{OrderItem, Address, Order}
import java.util
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class DhlIntlPriceBasedShippingPlugin extends PriceBasedShippingPlugin("shipping.dhl.intl.price-based") {
  @Autowired private var pdfCreator: PdfCreator = null

  name = "DHL Int'l Price Based Shipping Plugin"

  /**
   * This is the opposite of the domestic plugins' test: any country code other than exactly US
   * passes.
   */
  override def canShipTo(addr: Address, items: util.List[OrderItem]): Boolean = addr.getCountry.getCode != "US"

  override def labels(orders: util.List[Order], out: OutputStream) {
    pdfCreator.writeDhlLabels(orders, out, true)
  }
}
