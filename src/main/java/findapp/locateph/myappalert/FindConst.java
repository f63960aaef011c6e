package findapp.locateph.myappalert;

/**
 * App-wide switches.
 */
public class FindConst {
    // The screens load their Facebook native ads only while this is true.
    public static boolean isShow = true;
}
