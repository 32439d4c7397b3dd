package unnamed;

/**
 * The MIDlet that BitmapFont writes for: it puts the bound key names in place of the &-markers.
 */
public interface KeyNames {
	String expandKeys(String text);
}
