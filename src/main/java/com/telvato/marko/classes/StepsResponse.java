package com.telvato.marko.classes;

/**
 * Answer of a steps request; declared by the AR screen, which keeps one but reads nothing from it.
 */
public class StepsResponse {
}
