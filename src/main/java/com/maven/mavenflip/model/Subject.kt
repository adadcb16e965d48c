package com.maven.mavenflip.model

import java.io.Serializable

/** A subject (article) of an edition, read in text mode. */
class Subject(val title: String, val text: String) : Serializable
