package com.solvino.famille;

public final class R {
  private R() {}

  public static final class color {
    public static int corail = 2131034155;

    public static int fond = 2131034162;

    public static int soleil = 2131034195;

    public static int vert = 2131034204;

    private color() {}
  }

  public static final class drawable {
    public static int ic_stat = 2131165277;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class raw {
    public static int sonnerie = 2131558400;

    private raw() {}
  }

  public static final class style {
    public static int Theme_Ensemble = 2131689738;

    public static int Theme_Ensemble_Call = 2131689739;

    private style() {}
  }
}
