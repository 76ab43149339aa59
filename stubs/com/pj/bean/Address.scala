// Stand-in for the shop's address beans (the shop that loads the plug-ins can't be had here).
package com.pj.bean

import scala.beans.{BeanProperty, BooleanBeanProperty}

class Country(@BeanProperty val code: String, @BeanProperty val name: String)

class Region(@BeanProperty val abbreviation: String, @BeanProperty val name: String)

/** A discrete address has its parts in fields; any other has its whole text in addressText. */
class Address {
  @BeanProperty var firstName: String = _
  @BeanProperty var lastName: String = _
  @BeanProperty var addressLine1: String = _
  @BeanProperty var addressLine2: String = _
  @BeanProperty var city: String = _
  @BeanProperty var region: Region = _
  @BeanProperty var regionName: String = _
  @BeanProperty var postalCode: String = _
  @BeanProperty var country: Country = _
  @BooleanBeanProperty var discrete: Boolean = true
  @BeanProperty var addressText: String = _
}
