package dev.tomer.visceral.platform.net;

import dev.tomer.visceral.platform.LogicalSide;

/** Which way a packet travels, and so which side receives it. */
public enum NetworkDirection {
  PLAY_TO_SERVER(LogicalSide.SERVER),
  PLAY_TO_CLIENT(LogicalSide.CLIENT);

  private final LogicalSide receptionSide;

  NetworkDirection(LogicalSide receptionSide) {
    this.receptionSide = receptionSide;
  }

  public LogicalSide getReceptionSide() {
    return receptionSide;
  }
}
