package dev.jalrilix.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2130968582;

    private drawable() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131427328;

    public static int debug_network_security = 2131427329;

    private xml() {
    }
  }
}
