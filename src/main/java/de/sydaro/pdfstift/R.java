package de.sydaro.pdfstift;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f050021;
    public static int navy = 0x7f05004d;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bg = 0x7f07006c;
    public static int ic_fg = 0x7f070073;
  }

  public static final class id {
    private id() {}

    public static int edge_done = 0x7f080053;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_PdfStift = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
