// Stand-in for the Flutter engine's API 33 text-input setup of a view (a stand-in named in the README).
package L0;

import android.view.View;

/**
 * Stand-in for the Flutter engine's API 33 text-input setup of a view; the engine's own view work
 * is not rebuilt here, so it leaves the view as it is.
 */
public final class a_2 {
    public static void m(View view) {
    }
}
