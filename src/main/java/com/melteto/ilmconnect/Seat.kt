package com.melteto.ilmconnect

/** Who someone is in a seminar: its host, a speaker with the host code, or a listener. */
enum class Seat { HOST, SPEAKER, LISTENER }
