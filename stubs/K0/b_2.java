package K0;

/** Stand-in type of a Flutter engine source object; the files only hold a reference to it. */
public final class b_2 {
}
