package com.syvonix.lib.applet.game

/**
 * The surface a mini-game draws on; GameContainer adds it to the host's game layout as a View.
 */
interface GameView
