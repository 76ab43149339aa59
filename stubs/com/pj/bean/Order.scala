// Stand-in for the shop's order beans (the shop that loads the plug-ins can't be had here).
package com.pj.bean

import scala.beans.{BeanProperty, BooleanBeanProperty}

class OrderItemUnit(@BeanProperty val id: Long) {
  @BeanProperty var weight: Weight = _
}

class OrderItem(@BeanProperty val unit: OrderItemUnit, @BeanProperty val quantity: Int,
                @BeanProperty val pricePerUnit: CurrencyAmount) {
  def total(): Money = pricePerUnit.asMoney.times(quantity)
  /** The unit's weight times the quantity; the unit must carry a weight. */
  def weight(): Weight = new Weight(unit.getWeight.getAmount * quantity, unit.getWeight.getUnit)
  def totalQuantity(): Int = quantity
}

class Package(@BeanProperty val id: Long, @BeanProperty val orderItems: java.util.List[OrderItem]) {
  @BooleanBeanProperty var active: Boolean = true
  @BooleanBeanProperty var labelPrinted: Boolean = false
}

class Order(@BeanProperty val shippingAddress: Address, @BeanProperty val packages: java.util.List[Package]) {
  @BooleanBeanProperty var active: Boolean = true
}
