// Stand-in type of a Flutter engine source object (a stand-in named in the README).
package K0;

/** Stand-in type of a Flutter engine source object; the files only hold a reference to it. */
public final class b_2 {
}
