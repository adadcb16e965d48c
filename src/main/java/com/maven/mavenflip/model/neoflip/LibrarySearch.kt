package com.maven.mavenflip.model.neoflip

/** The result of a search: the pages that hold the word. */
class LibrarySearch(val listIssue: List<LibrarySearchItem>)
