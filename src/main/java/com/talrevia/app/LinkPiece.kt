package com.talrevia.app

/** One slice of a message: ordinary text, or a tappable link. */
data class LinkPiece(val text: String, val href: String?)
