import java.util.ResourceBundle;

/**
 * Accessor for the externalized strings in messages.properties.
 */
public class Messages {
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("messages"); //$NON-NLS-1$

  private Messages() {
  }

  /**
   * Throws MissingResourceException for an unknown key instead of returning a fallback.
   */
  public static String getString(String key) {
    return RESOURCE_BUNDLE.getString(key);
  }
}
