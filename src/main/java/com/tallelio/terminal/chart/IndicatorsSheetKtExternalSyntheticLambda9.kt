package com.tallelio.terminal.chart

// Function0 that forwards its captured arguments to indicatorsSheetLambda when invoked.
class IndicatorsSheetKtExternalSyntheticLambda9(
    val onValueChange: Function1<Double, Unit>,
    val value: Double,
    val step: Double,
    val range: ClosedFloatingPointRange<Double>,
) : () -> Any? {
    /**
     * Arguments are fixed at construction, so every call passes the same four values.
     */
    override fun invoke(): Any? {
        return indicatorsSheetLambda(onValueChange, value, step, range)
    }
}
