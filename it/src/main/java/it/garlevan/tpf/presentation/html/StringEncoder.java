package it.garlevan.tpf.presentation.html;

public abstract class StringEncoder {

  /**
   * Indexed by char value up to the highest char in the set; chars past its end use otherChars
   * instead, which equals !flag, as those chars cannot be in the set.
   */
  final boolean[] callMeBackFor;
  final boolean otherChars;

  String prefix = "", postfix = "";

  public StringEncoder(String s, boolean flag) {
    callMeBackFor = setup(s, flag);
    otherChars = !flag;
  }

  private boolean[] setup(String s, boolean flag) {
    int max_cp = getMaxChar(s) + 1;
    boolean ab[] = new boolean[max_cp];
    for (int i = 0; i < max_cp; i++)
      ab[i] = !flag;

    for (int i = 0; i < s.length(); i++)
      ab[s.charAt(i)] = flag;
    return ab;
  }

  /**
   * Changes this encoder and returns it so the factories can chain it; both prefix and postfix
   * default to empty.
   */
  public StringEncoder withPattern(String prefix, String postfix) {
    this.prefix = prefix;
    this.postfix = postfix;
    return this;
  }

  private int getMaxChar(String s) {
    char maxC = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c > maxC)
        maxC = c;
    }
    return maxC;
  }

  public String process(String original) {

    StringBuilder buffer = new StringBuilder(original.length() + 1);
    buffer.append(prefix);
    int maxcp = callMeBackFor.length;

    for (int i = 0; i < original.length(); i++) {
      char c = original.charAt(i);
      boolean flag4 = otherChars;
      if (c < maxcp)
        flag4 = callMeBackFor[c];
      if (flag4)
        encodeChar(buffer, c);
      else
        buffer.append(c);
    }

    buffer.append(postfix);
    return buffer.toString();
  }

  public abstract void encodeChar(StringBuilder buffer, char c) ;

  /**
   * Keeps only the characters in s; encodeChar appends nothing, so every other character is
   * dropped.
   */
  public static StringEncoder removeNotIncluded(String s) {

    return new StringEncoder(s, false) {
      @Override
      public void encodeChar(StringBuilder buffer, char c){

      }
    };
  }

  /**
   * Drops the characters in s and copies the rest.
   */
  public static StringEncoder removeIncluded(String s) {

    return new StringEncoder(s, true) {
      @Override
      public void encodeChar(StringBuilder builder1, char c) {

      }
    };
  }


  public static StringEncoder toPropertyEntry() {
    return toUnicodeEntry(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~");
  }



  public static StringEncoder toUnicodeEntry(String s) {

    return new StringEncoder(s, false) {
      @Override
      public void encodeChar(StringBuilder buffer, char c) {
        String hex = Integer.toHexString(c);
        buffer.append("\\u");
        switch (hex.length()){
          case 1:
            buffer.append("000");
            break;
          case 2:
            buffer.append("00");
            break;
          case 3:
            buffer.append("0");
            break;
          case 4:
            break;
          default:throw new IllegalArgumentException("Error encoding cp " + (int)c);
        }
        buffer.append(hex.toUpperCase());
      }
    };
  }


  public static StringEncoder asJavascriptParm() {
    return toUnicodeEntry(
        " !#$%()*+,-./0123456789:;=@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_`abcdefghijklmnopqrstuvwxyz{|}~").
      withPattern("'","'");
  }


  /**
   * Removes U+2028 and U+2029, which JavaScript source treats as line terminators, and keeps
   * everything else.
   */
  public static StringEncoder removeJavascriptEOL() {
    return removeIncluded("\u2028\u2029");
  }


  /**
   * Quote, ampersand, angle brackets, slash, backslash and similar characters become numeric
   * entities such as &#34;, so the value cannot break out of its double quotes.
   */
  public static StringEncoder quotedHtmlParameter() {
    return new StringEncoder(" !#$%()*+,-.0123456789:;@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_abcdefghijklmnopqrstuvwxyz{}~",
                             false
      ) {
      @Override
      public void encodeChar(StringBuilder buffer, char c) {
        // Writes the decimal code, so < (60) becomes &#60;.
        buffer
          .append("&#")
          .append((int)c)
          .append(";");
      }
    }.withPattern("\"", "\"");
  }

}
