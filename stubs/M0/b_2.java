// Stand-in type of the open-helper callback that a DatabaseConfiguration carries (a stand-in named in the README).
package M0;

/** Stand-in type of the open-helper callback that a DatabaseConfiguration carries. */
public final class b_2 {
}
