package com.maven.mavenflip.model.neoflip

/** A page that holds the searched word; text marks each match with <em></em>. */
class LibrarySearchItem(val ed: String, val pageId: Int, val title: String, val text: String)
