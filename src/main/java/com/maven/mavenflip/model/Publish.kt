package com.maven.mavenflip.model

/** A publication (newspaper or magazine), known to the server by its code cd. */
class Publish(val id: Int, val cd: String, val titulo: String, val sobre: String)
