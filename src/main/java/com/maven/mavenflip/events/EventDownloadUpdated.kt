package com.maven.mavenflip.events

/** Posted (sticky) as an edition's download progresses; 100 when it is stored. */
class EventDownloadUpdated(val percent: Int)
