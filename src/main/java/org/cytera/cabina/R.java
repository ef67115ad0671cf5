package org.cytera.cabina;

public final class R {
  private R() {
    // non-instantiable
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {
      // non-instantiable
    }
  }

  public static final class style {
    public static int Theme_CyteRa = 0x7f0f0227;

    private style() {
      // non-instantiable
    }
  }

  public static final class xml {
    public static int network_security_config = 0x7f110000;

    private xml() {
      // non-instantiable
    }
  }
}
