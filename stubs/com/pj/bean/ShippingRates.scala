// Stand-in for the shop's shipping rate beans, which the plug-ins only name as types.
package com.pj.bean

class FixedShippingRate

class PercentageShippingRate
