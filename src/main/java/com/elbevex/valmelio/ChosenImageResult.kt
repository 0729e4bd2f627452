/*
 * Pairs a ChosenImage from the multipicker library with an Int source value.
 */
package com.elbevex.valmelio

import com.kbeanie.multipicker.api.entity.ChosenImage

data class ChosenImageResult(
    val source: Int,
    val chosenImage: ChosenImage
)
