package studio.quarilix.shared;

public final class R {
  private R() {}
}
