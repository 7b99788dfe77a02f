package expo.modules.mutesecurity;

/** Application resources (gen). */
public final class R {

  private R() {}
}
