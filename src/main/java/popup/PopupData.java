package popup;

import java.io.Serializable;

/**
 * Contents of a custom push popup, passed to its window as an intent extra.
 */
public class PopupData implements Serializable {
    public String title;
    public String message;
    public String ctaButton;
    public String cancelButton;
    public String ctaUrl;
}
