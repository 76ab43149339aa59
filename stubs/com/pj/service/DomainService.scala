// Stand-in for the shop's domain service (the shop that loads the plug-ins can't be had here).
package com.pj.service

import com.pj.bean.Weight
import com.pj.bean.Weight.WeightUnit

class DomainService {
  def convertWeight(weight: Weight, unit: WeightUnit): Weight = new Weight(0, unit).add(weight)
}
