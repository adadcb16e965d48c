package com.maven.mavenflip.model

import java.io.Serializable

/** A page of an edition; image is the server's URL, or the local file of a downloaded edition. */
class Page(val pageId: Int, val image: String) : Serializable
