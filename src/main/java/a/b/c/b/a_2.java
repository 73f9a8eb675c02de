package a.b.c.b;

import android.content.Context;

/**
 * Colour resources.
 */
public class a_2 {

    /**
     * Returns the colour of the colour resource id.
     */
    public static int a(Context context, int id) {
        return context.getColor(id);
    }
}
