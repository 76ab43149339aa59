// Stand-in for the shop's product catalog (the shop that loads the plug-ins can't be had here):
// an in-memory catalog read from CSV lines, one product unit a line:
// unit id, display name, price in pence, weight ("0.5 KG", may be empty), shipping applied,
// fixed_shipping_price (may be empty), fixed_shipping_price_by_country values split by ';' (may be empty).
package com.pj.model

import com.pj.bean.{Product, ProductAttribute, ProductUnit, Weight}

class ProductQuery(csvLines: Seq[String]) {
  private val products: Map[Long, Product] = csvLines.filter(_.trim.nonEmpty).map { line =>
    val Array(id, displayName, price, weight, shippingApplied, fixedPrice, byCountry) = line.split(",", -1).map(_.trim)
    val unitWeight = if (weight.isEmpty) null else {
      val Array(amount, unit) = weight.split("\\s+")
      new Weight(amount.toDouble, Weight.WeightUnit.valueOf(unit))
    }
    val attributes = Seq(fixedPrice).filter(_.nonEmpty).map(new ProductAttribute("fixed_shipping_price", _)) ++
      byCountry.split(";").map(_.trim).filter(_.nonEmpty).map(new ProductAttribute("fixed_shipping_price_by_country", _))
    val unit = new ProductUnit(id.toLong, displayName, price.toInt, unitWeight)
    unit.id -> new Product(Seq(unit), shippingApplied.toBoolean, attributes)
  }.toMap

  def findProductByUnit(unitId: Long): Product =
    products.getOrElse(unitId, throw new NoSuchElementException("No product unit " + unitId))
}
