package dev.tomer.visceral.platform;

/** Which logical side, the client's or the server's, an event or a packet runs on. */
public enum LogicalSide {
  CLIENT,
  SERVER;

  public boolean isServer() {
    return this == SERVER;
  }
}
