// Stand-in for the shop's shipping plug-in base (the shop that loads the plug-ins can't be had here).
package com.pj.plugin

import java.io.OutputStream
import java.util

import com.pj.bean.{Address, Money, Order, OrderItem}

abstract class ShippingPluginAdapter(val id: String) {
  var name: String = id

  def canShipTo(addr: Address, items: util.List[OrderItem]): Boolean
  def price(addr: Address, items: util.List[OrderItem]): Money
  def labels(orders: util.List[Order], out: OutputStream): Unit
  def labelMimeType(): String
  def labelExtension(): String
}
