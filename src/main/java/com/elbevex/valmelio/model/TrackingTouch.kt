/*
 * Tags a progress value as the Start, Change or Stop of a touch.
 */
package com.elbevex.valmelio.model

sealed class TrackingTouch (val progress: Int) {
    class Start(progress: Int): TrackingTouch(progress)
    class Change(progress: Int): TrackingTouch(progress)
    class Stop(progress: Int): TrackingTouch(progress)
}
