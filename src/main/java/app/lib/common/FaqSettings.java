package app.lib.common;

/**
 * What a FaqActivity shows: questions with their answers at the same index, an optional title for
 * the action bar and optional text colors. The defaults show an empty list, unanimated, with the
 * activity's own title and the layouts' colors.
 */
public class FaqSettings {
    public String[] questions = new String[0];
    public String[] answers = new String[0];
    /** Whether answers grow open and shrink shut instead of appearing at once. */
    public boolean animateGroups = false;
    /** Action bar title; null keeps the activity's label. */
    public String title = null;
    /** Question text color; 0 keeps the layout's color. */
    public int questionColor = 0;
    /** Answer text color; 0 keeps the layout's color. */
    public int answerColor = 0;
}
