/**
 * An Actor whose constructor sets actorType 4, holding a title, a subtitle, a page count, flags, a
 * category and visibility fields, with visible starting true.
 */
public final class EntryInfo extends Actor implements Tables {
  public boolean visible = true;
  public String title;
  public String subtitle;
  public int pageCount;
  public byte infoFlags;
  public byte category;
  public boolean hidden;
  
  public EntryInfo() {
    actorType = 4;
  }
}
