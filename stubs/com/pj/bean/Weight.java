// Stand-in for the shop's weight bean (the shop that loads the plug-ins can't be had here).
// Java, since callers import the nested enum Weight.WeightUnit.
package com.pj.bean;

public class Weight {

    public enum WeightUnit {
        KG(1.0), G(0.001), LB(0.45359237), OZ(0.028349523125);

        private final double kilograms;

        WeightUnit(double kilograms) {
            this.kilograms = kilograms;
        }
    }

    private final double amount;
    private final WeightUnit unit;

    public Weight(double amount, WeightUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    public double getAmount() {
        return amount;
    }

    public WeightUnit getUnit() {
        return unit;
    }

    /** The sum in this weight's unit. */
    public Weight add(Weight other) {
        return new Weight(amount + other.amount * other.unit.kilograms / unit.kilograms, unit);
    }
}
