/*
 * Bundles three read-only integers, min, max and rate, set once at construction.
 */
package com.elneren.dhl

class Rate (val min: Int, val max:Int, val rate: Int){

}
