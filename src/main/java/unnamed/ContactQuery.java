package unnamed;

/**
 * Finds the InternalContact that holds a number. p holds the contact's numbers joined with ",";
 * the one argument, a number without its country prefix (NumberFormatter.toQueryArgument), fills
 * both placeholders: it matches the end of the last number or of one followed by a comma.
 */
public class ContactQuery {

    private static final String[] PROJECTION = {"n", "c_p", "c_c"};

    private static final String SELECTION = "p LIKE '%' || ? OR p LIKE '%' || ? || ',%'";

    public String[] getProjection() {
        return PROJECTION;
    }

    public String getSelection() {
        return SELECTION;
    }
}
