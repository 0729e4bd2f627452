/*
 * Treats readings whose English sentence starts with "[c]" as conversation.
 */
package com.britedor.learningmaterial.ext

import com.britedor.learningmaterial.model.ReadingModel

fun ReadingModel.isConversation() = englishSentence.startsWith("[c]")

fun ReadingModel.isNotConversation() = !isConversation()
