// Stand-in type of the Flutter engine's cached dispatcher (a stand-in named in the README).
package K0;

/** Stand-in type of the Flutter engine's cached dispatcher; the files only hold a reference to it. */
public final class a_2 {
}
