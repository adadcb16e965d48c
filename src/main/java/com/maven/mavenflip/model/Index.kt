package com.maven.mavenflip.model

import java.io.Serializable

/** An entry of an edition's index: the page it starts on and its title. */
class Index(val numberPage: Int, val title: String) : Serializable
