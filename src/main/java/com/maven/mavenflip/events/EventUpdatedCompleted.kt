package com.maven.mavenflip.events

/** Posted (sticky) once the app's start has loaded the publications and their editions. */
class EventUpdatedCompleted
