/*
 * Builds a small immutable tree of HTML elements and renders it to a string. Each Tag holds a
 * name, an attribute array and at most one body Tag; render writes the opening tag with each
 * attribute value passed through Esc.asHtmlParameter, then the body's render and a closing tag.
 * FixedStringTag is the leaf: it keeps raw text in name and renders it unchanged.
 */
package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.Str;

public class Tag {

  final String name;
  final Tag body;
  final Attr[] attributes;

  private Tag(String name, Tag body, Attr[] attributes) {
    this.name = name;
    this.body = body;
    this.attributes = attributes;
  }


  public String render() {
    StringBuilder render = new StringBuilder();
    render.append("<").append(name);

    for (Attr attribute : attributes)
      render.append(" ").append(attribute.name).append("=").append(Esc.asHtmlParameter(attribute.value));

    render.append(">");
    if (!isBodyLess(name)) {
      // Any other tag gets a closing tag; one made by html(name, attrs) has a null body and renders empty.
      if (body != null)
        render.append(body.render());
      render.append("</").append(name).append(">");
    }
    return render.toString();
  }


  /**
   * A br or p, matched by Str.isAnyIC, renders only its opening tag, and its body is never
   * rendered.
   */
  protected boolean isBodyLess(String name) {
    return Str.isAnyIC(name, "br", "p");

  }


  public static Tag html(String name, Tag body, Attr... attrs) {
    return new Tag(name, body, attrs);
  }

  /**
   * The body string becomes a preRendered leaf written without escaping, so html("b", "x") renders
   * <b>x</b>.
   */
  public static Tag html(String name, String body, Attr... attrs) {
    return new Tag(name, preRendered(body), attrs);
  }

  public static Tag html(String name, Attr... attrs) {
    return new Tag(name, null, attrs);
  }

  public static Tag preRendered(String s) {
    return new FixedStringTag(s);
  }

  public static Tag empty(){
    return preRendered("");
  }

  public static Attr attr(String name, String value) {
    return new Attr(name, value);
  }


  protected static class Attr {
    final String name;
    final String value;

    private Attr(String name, String value) {
      this.name = Str.s(name);
      this.value = Str.s(value);
    }
  }


  protected static class FixedStringTag extends Tag {
    private FixedStringTag(String name) {
      // The attribute array is null, but render is overridden and never iterates it.
      super(name, null, null);
    }
    @Override
    public String render() {
      return this.name;
    }
  }
}
