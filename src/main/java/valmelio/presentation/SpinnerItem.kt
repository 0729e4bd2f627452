/*
 * Lets SpinnerBinder label an item and match it against observed values.
 */
package valmelio.presentation

interface SpinnerItem {
    fun asItemText() : String
    fun isEqual(other: Any) : Boolean
}
