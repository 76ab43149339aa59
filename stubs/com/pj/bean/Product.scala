// Stand-in for the shop's product beans (the shop that loads the plug-ins can't be had here).
package com.pj.bean

import scala.beans.{BeanProperty, BooleanBeanProperty}

/** weight is null where the unit has none. */
class ProductUnit(@BeanProperty val id: Long, @BeanProperty val displayName: String,
                  @BeanProperty val pricePence: Int, @BeanProperty val weight: Weight)

class ProductAttribute(@BeanProperty val name: String, @BeanProperty val value: String)

class Product(units: Seq[ProductUnit], @BooleanBeanProperty val shippingApplied: Boolean,
              attributeList: Seq[ProductAttribute]) {
  def unit(id: Long): ProductUnit = units.find(_.id == id).orNull
  def displayName(id: Long): String = unit(id).displayName
  def attributes(name: String): Seq[ProductAttribute] = attributeList.filter(_.name == name)
  def hasAttribute(name: String): Boolean = attributes(name).nonEmpty
  def attribute(name: String): ProductAttribute = attributes(name).head
}
